package com.quavaren.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

/**
 * A receiver to pickup media button key events and send them to the media service for processing.
 */
public class MediaButtonReceiver extends BroadcastReceiver {
    /**
     * Static, so every receiver instance uses the last service set. Once set, the reference lasts
     * until it is replaced or cleared with null.
     */
    private static MediaService sMediaService;

    /**
     * Sets the media service to send the key events to.
     *
     * @param mediaService A reference to the media service.
     */
    public static void setMediaService(MediaService mediaService) {
        sMediaService = mediaService;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(MediaButtonReceiver.class.getSimpleName(), "onReceive "+Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()));
        // Events are dropped silently when no service is set or the action is not a media button
        // press.
        if (sMediaService != null && Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            sMediaService.handleMediaKey((KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT));
        }
    }
}
