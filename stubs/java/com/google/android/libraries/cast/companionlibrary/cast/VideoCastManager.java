// Stand-in for the Cast Companion Library's
// com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager (the library and the
// Cast SDK are not served), with one stand-in Cast receiver, a device: the route button handed to
// addMediaRouterButton connects it, and a second tap disconnects it. While connected it keeps the
// media it is given (URL, metadata and custom data, handed back by getRemoteMediaInformation), its
// player state (playing, paused, idle) and its position (which runs while playing). It plays no
// sound. Consumers hear of the connection and of each state change on the main thread, as from a
// device; during onDisconnected the receiver still reports its media and position. It logs its
// connection, the media it is given and its disconnection to System.out, as the stand-in server
// logs its requests.
package com.google.android.libraries.cast.companionlibrary.cast;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.MediaRouteButton;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumer;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.CastException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;

import java.util.concurrent.CopyOnWriteArraySet;

public class VideoCastManager {
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArraySet<VideoCastConsumer> _consumers = new CopyOnWriteArraySet<>();
    private boolean _isConnected;
    private int _sessionCount;
    private MediaInfo _mediaInfo;
    private int _playerState = MediaStatus.PLAYER_STATE_IDLE;
    private int _idleReason = MediaStatus.IDLE_REASON_NONE;
    private long _positionMs;
    private long _playingSinceMs = -1;

    protected VideoCastManager() {
    }

    public void addVideoCastConsumer(VideoCastConsumer consumer) {
        _consumers.add(consumer);
    }

    public void removeVideoCastConsumer(VideoCastConsumer consumer) {
        _consumers.remove(consumer);
    }

    /**
     * Hooks up the route button of the menu item whose action provider is a
     * MediaRouteActionProvider.
     */
    public MenuItem addMediaRouterButton(Menu menu, int menuResourceId) {
        MenuItem item = menu.findItem(menuResourceId);
        View button = MenuItemCompat.getActionView(item);
        if (button instanceof MediaRouteButton) {
            addMediaRouterButton((MediaRouteButton) button);
        }
        return item;
    }

    /**
     * A tap on the button stands for choosing the stand-in receiver in the route dialog, or for
     * disconnecting from it when it is connected.
     */
    public MediaRouteButton addMediaRouterButton(MediaRouteButton button) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_isConnected) {
                    disconnect();
                } else {
                    connect();
                }
            }
        });
        return button;
    }

    public boolean isConnected() {
        return _isConnected;
    }

    public void disconnect() {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (_isConnected) {
                    System.out.println("cast receiver: disconnected");
                    for (VideoCastConsumer consumer : _consumers) {
                        consumer.onDisconnected();
                    }
                    _isConnected = false;
                    _mediaInfo = null;
                    setPlayerState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_NONE);
                    _positionMs = 0;
                }
            }
        });
    }

    /**
     * Never calls onMediaLoadResult, unlike the library, which tells consumers the load's status
     * code once the receiver answers.
     */
    public void loadMedia(MediaInfo media, boolean autoPlay, int position)
            throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        MediaMetadata metadata = media.getMetadata();
        System.out.println("cast receiver: load \"" + (metadata != null ? metadata.getString(MediaMetadata.KEY_TITLE) : null)
                + "\" " + media.getContentId() + " custom data " + media.getCustomData()
                + (autoPlay ? ", playing" : ", paused") + " at " + position + " ms");
        _mediaInfo = media;
        _positionMs = position;
        setPlayerState(autoPlay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED,
                MediaStatus.IDLE_REASON_NONE);
        notifyStatusUpdated();
    }

    public void play() throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        if (_mediaInfo != null) {
            setPlayerState(MediaStatus.PLAYER_STATE_PLAYING, MediaStatus.IDLE_REASON_NONE);
            notifyStatusUpdated();
        }
    }

    public void pause() throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        if (_playerState == MediaStatus.PLAYER_STATE_PLAYING) {
            setPlayerState(MediaStatus.PLAYER_STATE_PAUSED, MediaStatus.IDLE_REASON_NONE);
            notifyStatusUpdated();
        }
    }

    /**
     * The receiver goes idle (cancelled) and keeps the media it was given.
     */
    public void stop() throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        setPlayerState(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_CANCELED);
        notifyStatusUpdated();
    }

    public void seek(int position) throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        _positionMs = position;
        if (_playingSinceMs >= 0) {
            _playingSinceMs = SystemClock.elapsedRealtime();
        }
        notifyStatusUpdated();
    }

    public boolean isRemoteMediaLoaded() throws TransientNetworkDisconnectionException, NoConnectionException {
        return isRemoteMediaPaused() || isRemoteMediaPlaying();
    }

    public boolean isRemoteMediaPlaying() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return _playerState == MediaStatus.PLAYER_STATE_PLAYING
                || _playerState == MediaStatus.PLAYER_STATE_BUFFERING;
    }

    public boolean isRemoteMediaPaused() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return _playerState == MediaStatus.PLAYER_STATE_PAUSED;
    }

    public long getCurrentMediaPosition() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return _playingSinceMs >= 0
                ? _positionMs + SystemClock.elapsedRealtime() - _playingSinceMs : _positionMs;
    }

    /**
     * The media are given without a duration.
     */
    public long getMediaDuration() throws TransientNetworkDisconnectionException, NoConnectionException {
        // Always 0 in this stub, unlike the library, which returns the loaded stream's duration
        // from the remote player.
        checkConnectivity();
        return 0;
    }

    public MediaInfo getRemoteMediaInformation() throws TransientNetworkDisconnectionException,
            NoConnectionException {
        checkConnectivity();
        return _mediaInfo;
    }

    public int getPlaybackStatus() {
        return _playerState;
    }

    public int getIdleReason() {
        return _idleReason;
    }

    private void connect() {
        System.out.println("cast receiver: connected");
        _isConnected = true;
        final String sessionId = "stand-in-session-" + (++_sessionCount);
        _handler.post(new Runnable() {
            @Override
            public void run() {
                for (VideoCastConsumer consumer : _consumers) {
                    consumer.onConnected();
                }
                for (VideoCastConsumer consumer : _consumers) {
                    consumer.onApplicationConnected(new ApplicationMetadata(), sessionId, true);
                }
            }
        });
    }

    private void checkConnectivity() throws NoConnectionException {
        // Only NoConnectionException is thrown here, unlike the library, which throws
        // TransientNetworkDisconnectionException while it is reconnecting.
        if (!_isConnected) {
            throw new NoConnectionException();
        }
    }

    private void setPlayerState(int playerState, int idleReason) {
        long now = SystemClock.elapsedRealtime();
        if (_playingSinceMs >= 0) {
            _positionMs += now - _playingSinceMs;
        }
        _playingSinceMs = playerState == MediaStatus.PLAYER_STATE_PLAYING ? now : -1;
        _playerState = playerState;
        _idleReason = idleReason;
    }

    private void notifyStatusUpdated() {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                for (VideoCastConsumer consumer : _consumers) {
                    consumer.onRemoteMediaPlayerStatusUpdated();
                }
            }
        });
    }
}
