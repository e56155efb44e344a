// Stand-in for ExoPlayer 2.0/2.1's com.google.android.exoplayer2.SimpleExoPlayer. It really reads
// the media: prepare starts a loading thread that reads the source through the app's data sources
// (so the Icy, playlist and HLS paths run) and drops the audio, as the speaker is a device. It
// reports to its listeners, on the thread that created it, as a player does: buffering once
// prepared, ready when the first bytes arrive, ended at the end of the media, and an error (then
// idle) when reading fails. Changing playWhenReady is reported at once, as ExoPlayer does.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;

public final class SimpleExoPlayer implements ExoPlayer {
    private static final String TAG = SimpleExoPlayer.class.getSimpleName();

    private final Handler _eventHandler;
    private final CopyOnWriteArraySet<EventListener> _listeners = new CopyOnWriteArraySet<>();
    private boolean _playWhenReady;
    private int _playbackState = STATE_IDLE;
    private long _positionMs;
    private long _playingSinceMs = -1;
    private MediaSource _mediaSource;
    private Thread _loadThread;
    // Events of an earlier prepare, or of a released player, are dropped.
    private int _generation;

    SimpleExoPlayer() {
        Looper looper = Looper.myLooper();
        _eventHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    @Override
    public void addListener(EventListener listener) {
        _listeners.add(listener);
    }

    @Override
    public void prepare(final MediaSource mediaSource) {
        stopLoading();
        _positionMs = 0;
        _mediaSource = mediaSource;
        final int generation = ++_generation;
        postState(generation, STATE_BUFFERING);
        _loadThread = new Thread("SimpleExoPlayer:Loader") {
            @Override
            public void run() {
                try {
                    mediaSource.load(new MediaSource.LoadListener() {
                        private boolean _isReady = false;

                        @Override
                        public void onDataLoaded(byte[] data, int offset, int length) {
                            // The audio is dropped; the first bytes make the player ready.
                            if (!_isReady) {
                                _isReady = true;
                                postState(generation, STATE_READY);
                            }
                        }
                    });
                    if (!isInterrupted()) {
                        postState(generation, STATE_ENDED);
                    }
                } catch (final IOException e) {
                    if (!isInterrupted()) {
                        Log.w(TAG, "Error reading the media: " + e.getMessage());
                        post(generation, new Runnable() {
                            @Override
                            public void run() {
                                ExoPlaybackException error = ExoPlaybackException.createForSource(e);
                                for (EventListener listener : _listeners) {
                                    listener.onPlayerError(error);
                                }
                                setState(STATE_IDLE);
                            }
                        });
                    }
                } catch (InterruptedException e) {
                    // Stopped.
                }
            }
        };
        _loadThread.start();
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (_playWhenReady != playWhenReady) {
            updatePosition(playWhenReady, _playbackState);
            _playWhenReady = playWhenReady;
            for (EventListener listener : _listeners) {
                listener.onPlayerStateChanged(_playWhenReady, _playbackState);
            }
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        return _playWhenReady;
    }

    @Override
    public int getPlaybackState() {
        return _playbackState;
    }

    @Override
    public void seekTo(long positionMs) {
        // Unlike ExoPlayer, a seek neither reloads the stream nor reports buffering; only the
        // position clock moves.
        _positionMs = positionMs;
        if (_playingSinceMs >= 0) {
            _playingSinceMs = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void stop() {
        stopLoading();
        postState(++_generation, STATE_IDLE);
    }

    @Override
    public void release() {
        stopLoading();
        ++_generation;
        _eventHandler.removeCallbacksAndMessages(null);
        _listeners.clear();
    }

    /**
     * A live stream has no known duration.
     */
    @Override
    public long getDuration() {
        return C.TIME_UNSET;
    }

    /**
     * The time played since prepare or the last seek.
     */
    @Override
    public long getCurrentPosition() {
        // This is wall-clock time, not audio rendered. For example, 1000 ms held, playing since
        // 5000 and now 5300 gives 1300.
        return _playingSinceMs >= 0
                ? _positionMs + SystemClock.elapsedRealtime() - _playingSinceMs : _positionMs;
    }

    public void setVolume(float volume) {
        // The audio goes to no speaker.
        Log.d(TAG, "setVolume " + volume);
    }

    private void stopLoading() {
        if (_loadThread != null) {
            _loadThread.interrupt();
            _loadThread = null;
        }
        if (_mediaSource != null) {
            _mediaSource.cancelLoad();
            _mediaSource = null;
        }
    }

    private void postState(int generation, final int state) {
        post(generation, new Runnable() {
            @Override
            public void run() {
                setState(state);
            }
        });
    }

    private void post(final int generation, final Runnable event) {
        _eventHandler.post(new Runnable() {
            @Override
            public void run() {
                if (generation == _generation) {
                    event.run();
                }
            }
        });
    }

    private void setState(int state) {
        if (_playbackState != state) {
            updatePosition(_playWhenReady, state);
            _playbackState = state;
            for (EventListener listener : _listeners) {
                listener.onPlayerStateChanged(_playWhenReady, _playbackState);
            }
        }
    }

    private void updatePosition(boolean playWhenReady, int state) {
        long now = SystemClock.elapsedRealtime();
        if (_playingSinceMs >= 0) {
            _positionMs += now - _playingSinceMs;
        }
        // The clock runs only while playWhenReady is set and the state is ready; any other change
        // banks the elapsed time into _positionMs.
        _playingSinceMs = playWhenReady && state == STATE_READY ? now : -1;
    }
}
