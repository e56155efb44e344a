/*
 * Builds its view in code rather than from a layout: a black FrameLayout with the VideoView
 * centered at its natural size, so any space around the video is black. The activity is itself the
 * completion and error listener, and both paths finish it; playback is paused in onPause and
 * stopped in onDestroy.
 */
package com.talvetix.activity;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the video whose URI is the intent's data, full screen with the platform's media
 * controls, and closes when it ends or cannot be played.
 */
public class VideoPlayerActivity extends Activity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String TAG = VideoPlayerActivity.class.getSimpleName();

    private VideoView _videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        _videoView = new VideoView(this);
        root.addView(_videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);

        _videoView.setMediaController(new MediaController(this));
        _videoView.setOnCompletionListener(this);
        _videoView.setOnErrorListener(this);
        _videoView.setVideoURI(getIntent().getData());
        _videoView.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        _videoView.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops playback and releases the player when the activity goes away.
        _videoView.stopPlayback();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        finish();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.w(TAG, "Unable to play " + getIntent().getData() + ": " + what + ", " + extra);
        finish();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and finish twice.
        return true;
    }
}
