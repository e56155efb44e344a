// Stand-in for the Triton Digital player SDK's com.tritondigital.player.TritonPlayer (the Triton
// SDK is not served; Triton's stream servers are played by the stand-in server). Only what
// MediaService calls: the (Context, settings Bundle) constructor, play, stop, release, setVolume,
// getSettings and debugErrorToStr. It plays the station's mount (settings "station_mount", and
// "transport" "hls" for HLS) from the stand-in server's static files,
// http://localhost/files/triton/<mount> (or <mount>.m3u8), through the platform's MediaPlayer,
// and reports its states to the OnStateChangedListener (stop and release at once). No cue points come with such a
// stream, so the cue point listener is never called.
package com.tritondigital.player;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;

public class TritonPlayer extends MediaPlayer {
    private static final String TAG = "TritonPlayer";
    private static final String STREAM_LINK_PREFIX = "http://localhost/files/triton/";
    private static final int ERROR_NO_STREAM = -1;

    private final Context _context;
    private final Bundle _settings;
    private android.media.MediaPlayer _player;
    private float _volume = 1f;
    private boolean _isPrepared;

    public TritonPlayer(Context context, Bundle settings) {
        _context = context;
        _settings = settings;
    }

    public static String debugErrorToStr(int errorCode) {
        return errorCode == ERROR_NO_STREAM ? "stream not available" : "media player error " + errorCode;
    }

    @Override
    public Bundle getSettings() {
        return _settings;
    }

    @Override
    public void play() {
        if (getState() == STATE_CONNECTING || getState() == STATE_PLAYING || getState() == STATE_RELEASED) {
            return;
        }
        String link = STREAM_LINK_PREFIX + _settings.getString("station_mount")
                + ("hls".equals(_settings.getString("transport")) ? ".m3u8" : "");
        Log.d(TAG, "play " + link);
        _player = new android.media.MediaPlayer();
        _isPrepared = false;
        _player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        _player.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(android.media.MediaPlayer mp) {
                _isPrepared = true;
                mp.setVolume(_volume, _volume);
                mp.start();
                setState(STATE_PLAYING, 0);
            }
        });
        _player.setOnErrorListener(new android.media.MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
                releasePlayer();
                setState(STATE_ERROR, what);
                return true;
            }
        });
        _player.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(android.media.MediaPlayer mp) {
                releasePlayer();
                setState(STATE_STOPPED, 0);
            }
        });
        setState(STATE_CONNECTING, 0);
        try {
            _player.setDataSource(_context, android.net.Uri.parse(link));
            _player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            Log.e(TAG, "Unable to play " + link + ": " + e.getMessage());
            releasePlayer();
            // Told later, as a failed connection would be, unless stopped or released first.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (getState() == STATE_CONNECTING) {
                        setState(STATE_ERROR, ERROR_NO_STREAM);
                    }
                }
            });
        }
    }

    @Override
    public void stop() {
        if (getState() == STATE_RELEASED) {
            return;
        }
        releasePlayer();
        setState(STATE_STOPPED, 0);
    }

    @Override
    public void release() {
        if (getState() == STATE_RELEASED) {
            return;
        }
        releasePlayer();
        setState(STATE_RELEASED, 0);
    }

    @Override
    public void setVolume(float volume) {
        _volume = volume;
        if (_player != null && _isPrepared) {
            _player.setVolume(volume, volume);
        }
    }

    private void releasePlayer() {
        if (_player != null) {
            _player.release();
            _player = null;
        }
        _isPrepared = false;
    }
}
