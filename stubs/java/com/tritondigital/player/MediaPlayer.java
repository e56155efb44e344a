// Stand-in for the Triton Digital player SDK's com.tritondigital.player.MediaPlayer (the Triton
// SDK is not served): the player type that MediaService's listeners receive. Only what MediaService
// calls on it and the two listener interfaces. States as MediaService reads them: 201 connecting
// or buffering, 202 error, 203 playing, 204 released, 205 stopped.
package com.tritondigital.player;

import android.os.Bundle;

public abstract class MediaPlayer {
    static final int STATE_CONNECTING = 201;
    static final int STATE_ERROR = 202;
    static final int STATE_PLAYING = 203;
    static final int STATE_RELEASED = 204;
    static final int STATE_STOPPED = 205;

    private OnCuePointReceivedListener _onCuePointReceivedListener;
    private OnStateChangedListener _onStateChangedListener;
    private int _state = STATE_STOPPED;
    private int _errorCode;

    public interface OnCuePointReceivedListener {
        void onCuePointReceived(MediaPlayer mediaPlayer, Bundle cuePoint);
    }

    public interface OnStateChangedListener {
        void onStateChanged(MediaPlayer mediaPlayer, int state);
    }

    public abstract void play();

    public abstract void stop();

    public abstract void release();

    public abstract void setVolume(float volume);

    public abstract Bundle getSettings();

    public void setOnCuePointReceivedListener(OnCuePointReceivedListener listener) {
        _onCuePointReceivedListener = listener;
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        _onStateChangedListener = listener;
    }

    public int getState() {
        return _state;
    }

    public int getErrorCode() {
        return _errorCode;
    }

    void setState(int state, int errorCode) {
        _state = state;
        _errorCode = errorCode;
        if (_onStateChangedListener != null) {
            _onStateChangedListener.onStateChanged(this, state);
        }
    }
}
