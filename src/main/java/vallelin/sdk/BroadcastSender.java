/*
 * Turns each AdFlow event into one intent on a LocalBroadcastManager, so only receivers in the
 * same process see it. The action names and extra keys match those BroadcastDispatcher reads, so a
 * rename here must be made there as well.
 */
package vallelin.sdk;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import vallelin.sdk.events.AdFlow;
import vallelin.sdk.model.AdAction;

/**
 * A BroadcastSender forwards {@link vallelin.sdk.events.AdFlow} events as local broadcasts
 * through a {@link LocalBroadcastManager}.
 */
final class BroadcastSender implements AdFlow.Listener {
    private final LocalBroadcastManager broadcastManager;

    public BroadcastSender(LocalBroadcastManager broadcastManager) {
        this.broadcastManager = broadcastManager;
    }

    @Override
    public final void onProgress(int rms, float voiceCommandProgress) {
        Intent intent = new Intent("vol_change");
        intent.putExtra("rmsd", rms);
        intent.putExtra("adjustVol", voiceCommandProgress);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public final void onSpeech(String id, int percentComplete) {
        Intent intent = new Intent("play_progress");
        intent.putExtra("uri", id);
        intent.putExtra("progress", percentComplete);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public final void onAction(AdAction action) {
        Intent intent = new Intent("action_caught");
        // Sent as a parcelable extra; the dispatcher reads it back with getParcelableExtra and
        // casts it to AdAction.
        intent.putExtra("adAction", action);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public final void onState(Advertisement2 advertisement, int state) {
        Intent intent = new Intent("state_change");
        intent.putExtra("ad", advertisement);
        // The dispatcher falls back to -1 when this extra is absent.
        intent.putExtra("state", state);
        broadcastManager.sendBroadcast(intent);
    }
}
