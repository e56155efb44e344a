/*
 * Shares state between a session and the controllers of its token. A Session enters itself in
 * SESSIONS under its token when it is built. A Controller built later for that token looks it up,
 * joins its list and copies its last metadata and playback state. From then on, each setMetadata
 * or setPlaybackState on the session is pushed to every listed controller and fires that
 * controller's callbacks. The Controls reach the session through their controller and post the
 * named callback method on the session's handler. A controller built before its session, or for a
 * session not shadowed here, stays unlinked.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's media session service. Robolectric keeps a session and the controllers of its token
 * apart; with these shadows (given in a test's @Config) the controllers get the session's metadata
 * and playback state, with their callbacks, and their transport controls reach the session's
 * callback, as the media notification's buttons do on a device.
 */
public final class HostMediaSession {
    /**
     * Keyed by identity, so a controller finds its session only with the same token instance that
     * getSessionToken() returned; entries are added as sessions are built.
     */
    private static final Map<MediaSession.Token, Session> SESSIONS = new IdentityHashMap<>();

    private HostMediaSession() {
    }

    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        /**
         * The shadowed MediaSession, whose token keys this shadow in SESSIONS.
         */
        @RealObject
        private MediaSession _session;
        /**
         * The controllers built on this session's token, in the order they were built; each setter
         * walks them.
         */
        private final List<MediaController> _controllers = new ArrayList<>();
        /**
         * The last metadata, kept so a controller built later starts with it; null until
         * setMetadata runs.
         */
        private MediaMetadata _metadata;
        private PlaybackState _state;
        private MediaSession.Callback _callback;
        private Handler _handler;

        /**
         * Registers only after super.__constructor__, so the session and its token exist by then.
         */
        @Implementation
        @Override
        protected void __constructor__(Context context, String tag) {
            super.__constructor__(context, tag);
            SESSIONS.put(_session.getSessionToken(), this);
        }

        @Implementation
        protected void setCallback(MediaSession.Callback callback, Handler handler) {
            _callback = callback;
            // With no handler given, a Handler on the calling thread's looper is used, so
            // callbacks run when that looper runs, not inside the transport call.
            _handler = handler != null ? handler : new Handler();
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            _metadata = metadata;
            // Sets the metadata and then fires onMetadataChanged, so a controller callback that
            // reads getMetadata() sees the new value.
            for (MediaController controller : _controllers) {
                ShadowMediaController shadow = Shadow.extract(controller);
                shadow.setMetadata(metadata);
                shadow.executeOnMetadataChanged(metadata);
            }
        }

        @Implementation
        protected void setPlaybackState(PlaybackState state) {
            _state = state;
            for (MediaController controller : _controllers) {
                ShadowMediaController shadow = Shadow.extract(controller);
                shadow.setPlaybackState(state);
                shadow.executeOnPlaybackStateChanged(state);
            }
        }

        private void call(final String method) {
            // Reads the callback when the call is made; with none set, the call is dropped and
            // nothing is posted.
            final MediaSession.Callback callback = _callback;
            if (callback != null) {
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Calls the no-argument callback method by name, for example "onPlay" for
                        // play().
                        ReflectionHelpers.callInstanceMethod(callback, method);
                    }
                });
            }
        }
    }

    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        @RealObject
        private MediaController _controller;
        private Session _session;

        @Implementation
        @Override
        protected void __constructor__(Context context, MediaSession.Token token) {
            super.__constructor__(context, token);
            // Null when no Session shadow registered this token; the controller then works as
            // Robolectric's alone.
            _session = SESSIONS.get(token);
            if (_session != null) {
                _session._controllers.add(_controller);
                // Only sets the current values, which may still be null; no callbacks fire at
                // construction.
                setMetadata(_session._metadata);
                setPlaybackState(_session._state);
            }
        }
    }

    /**
     * Each transport call maps to the same-named on-method of the session's callback, e.g.
     * skipToNext to onSkipToNext.
     */
    @Implements(MediaController.TransportControls.class)
    public static class Controls {
        @RealObject
        private MediaController.TransportControls _controls;

        @Implementation
        protected void play() {
            call("onPlay");
        }

        @Implementation
        protected void pause() {
            call("onPause");
        }

        @Implementation
        protected void stop() {
            call("onStop");
        }

        @Implementation
        protected void skipToNext() {
            call("onSkipToNext");
        }

        @Implementation
        protected void skipToPrevious() {
            call("onSkipToPrevious");
        }

        private void call(String method) {
            // TransportControls is an inner class of MediaController, so its this$0 field holds
            // the enclosing controller. The cast holds only while the Controller shadow is active
            // too.
            Controller controller = Shadow.extract(ReflectionHelpers.getField(_controls, "this$0"));
            if (controller._session != null) {
                controller._session.call(method);
            }
        }
    }
}
