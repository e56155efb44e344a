/*
 * Keeps a media-style notification in step with the service's media session and turns taps on its
 * buttons back into transport commands. startNotification reads the current metadata and playback
 * state from a controller on the session, builds the notification and puts the service in the
 * foreground. From then on the controller callback rebuilds the notification whenever either value
 * changes and, when both are present, reposts it under id 1. The buttons fire package-scoped
 * broadcasts that this object receives itself while started and maps to the session's transport
 * controls. Cover art comes from a resource, the shared image cache, or a deferred load that
 * reposts the notification when the image arrives.
 */
package com.quavaren.media;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.NotificationCompat;
import android.util.Log;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.quavaren.newmedialibrary.R;
import com.quavaren.volley.QuavaRenVolley;

public class MediaNotificationManager extends BroadcastReceiver {
    private static final String TAG = MediaNotificationManager.class.getSimpleName();

    private final MediaService _mediaService;
    /**
     * Token the controller below was built from; updateSessionToken compares it with the service's
     * current token to detect a replaced session.
     */
    private MediaSessionCompat.Token _sessionToken;
    private MediaControllerCompat _mediaController;
    private MediaControllerCompat.TransportControls _transportControls;

    private MediaMetadataCompat _mediaMetadata;
    private PlaybackStateCompat _playbackState;

    private NotificationManagerCompat mNotificationManager;

    private int _notificationColor;

    /**
     * Each button intent is limited to this app's package and distinguished by its action, so
     * sharing request code 112 still yields six separate PendingIntents; FLAG_CANCEL_CURRENT
     * replaces any existing one with the same action.
     */
    private final PendingIntent _playIntent;
    private final PendingIntent _pauseIntent;
    private final PendingIntent _stopIntent;
    private final PendingIntent _closeIntent;
    private final PendingIntent _nextIntent;
    private final PendingIntent _previousIntent;

    private final int _smallIconResource;

    private ImageLoader.ImageContainer _imageContainer;

    /**
     * _started is true between a successful startNotification and the next stopNotification.
     * _didStop is set by stopNotification and makes the next startNotification call only clear it,
     * so it takes a second call to start again.
     */
    private boolean _started = false;
    private boolean _didStop = false;

    public MediaNotificationManager(MediaService mediaService) {
        _mediaService = mediaService;
        // Must run before anything uses _mediaController or _transportControls, which it creates
        // from the service's current session token.
        updateSessionToken();

        _notificationColor = Color.DKGRAY;

        mNotificationManager = NotificationManagerCompat.from(_mediaService);

        String pkg = _mediaService.getPackageName();
        _pauseIntent = PendingIntent.getBroadcast(_mediaService, 112,
                new Intent("com.quavaren.media.PAUSE").setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        _playIntent = PendingIntent.getBroadcast(_mediaService, 112,
                new Intent("com.quavaren.media.PLAY").setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        _stopIntent = PendingIntent.getBroadcast(_mediaService, 112,
                new Intent("com.quavaren.media.STOP").setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        _closeIntent = PendingIntent.getBroadcast(_mediaService, 112,
                new Intent("com.quavaren.media.CLOSE").setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        _nextIntent = PendingIntent.getBroadcast(_mediaService, 112,
                new Intent("com.quavaren.media.NEXT").setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);
        _previousIntent = PendingIntent.getBroadcast(_mediaService, 112,
                new Intent("com.quavaren.media.PREVIOUS").setPackage(pkg),
                PendingIntent.FLAG_CANCEL_CURRENT);

        _smallIconResource = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
            R.drawable.ic_notification_playing : R.drawable.ic_launcher;
        // Removes every notification this app has posted before the first one is built here.
        mNotificationManager.cancelAll();
    }

    /**
     * Posts the notification and starts tracking the session to keep it
     * updated.
     */
    public void startNotification() {
        if (!_started && !_didStop) {
            // Read straight from the controller because the callback is not registered yet, so
            // nothing has filled these fields.
            _mediaMetadata = _mediaController.getMetadata();
            _playbackState = _mediaController.getPlaybackState();

            Notification notification = createNotification();
            // With no metadata or playback state yet nothing is registered and _started stays
            // false, so a later call can try again.
            if (notification != null) {
                _mediaController.registerCallback(_mediaControllerCallback);
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.quavaren.media.PAUSE");
                filter.addAction("com.quavaren.media.PLAY");
                filter.addAction("com.quavaren.media.STOP");
                filter.addAction("com.quavaren.media.CLOSE");
                filter.addAction("com.quavaren.media.NEXT");
                filter.addAction("com.quavaren.media.PREVIOUS");
                // The filter lists exactly the six actions of the button intents; the receiver is
                // unregistered again in stopNotification.
                _mediaService.registerReceiver(this, filter);

                Log.d(TAG, "**** START FOREGROUND ****");
                // Id 1 is the id every later notify and cancel uses, so updates replace this
                // notification.
                _mediaService.startForeground(1, notification);

                _started = true;
            }
        }
        // Cleared even when nothing was started: after stopNotification, one call here only resets
        // the flag and the next call posts the notification again.
        _didStop = false;
    }

    /**
     * Removes the notification and stops tracking the session. If the
     * notification was not started this has no effect.
     */
    public void stopNotification() {
        if (_started) {
            _started = false;
            _didStop = true;

            _mediaController.unregisterCallback(_mediaControllerCallback);
            // A pending art request would otherwise repost the notification from its listener
            // after it has been removed.
            if (_imageContainer != null) {
                _imageContainer.cancelRequest();
                _imageContainer = null;
            }
            // unregisterReceiver throws IllegalArgumentException when this receiver is not
            // registered; cancel runs first, so the notification is removed even then.
            try {
                mNotificationManager.cancel(1);
                _mediaService.unregisterReceiver(this);
            } catch (IllegalArgumentException ex) {
                // ignore if the receiver is not registered.
            }

            Log.d(TAG, "**** STOP FOREGROUND ****");
            // Passing true also removes the notification posted with startForeground.
            _mediaService.stopForeground(true);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        Log.d(TAG, "onReceive: "+action);
        // Each button broadcast becomes one transport command on the current session; CLOSE also
        // stops playback before tearing the notification down.
        switch(action) {
            case "com.quavaren.media.PAUSE":
                _transportControls.pause();
                break;
            case "com.quavaren.media.PLAY":
                _transportControls.play();
                break;
            case "com.quavaren.media.STOP":
                _transportControls.stop();
                break;
            case "com.quavaren.media.CLOSE":
                _transportControls.stop();
                stopNotification();
                break;
            case "com.quavaren.media.NEXT":
                _transportControls.skipToNext();
                break;
            case "com.quavaren.media.PREVIOUS":
                _transportControls.skipToPrevious();
                break;
            default:
                Log.w(TAG, "Unknown action ignored: "+action);
                break;
        }
    }

    /**
     * Update the state based on a change on the session token. Called either when
     * we are running for the first time or when the media session owner has destroyed the session
     * (see {@link android.media.session.MediaController.Callback#onSessionDestroyed()})
     */
    private void updateSessionToken() {
        MediaSessionCompat.Token freshToken = _mediaService.getSessionToken();
        // The controller is rebuilt only when there is no token yet or the token differs, so
        // repeated calls with an unchanged session do nothing.
        if (_sessionToken == null || !_sessionToken.equals(freshToken)) {
            if (_mediaController != null) {
                // Detach from the old controller first so its session no longer drives this
                // notification.
                _mediaController.unregisterCallback(_mediaControllerCallback);
            }
            _sessionToken = freshToken;
            try {
                _mediaController = new MediaControllerCompat(_mediaService, _sessionToken);
                _transportControls = _mediaController.getTransportControls();
                // When not started, registration is left to startNotification, which registers the
                // callback itself.
                if (_started) {
                    _mediaController.registerCallback(_mediaControllerCallback);
                }
            } catch (RemoteException ex) {
                Log.e(TAG, "Exception getting media controller: " + ex.getMessage(), ex);
            }
        }
    }

    /**
     * Creates the intent that opens the app's launch activity when the notification is clicked.
     * @return The pending intent, or null if the package has no launch intent
     */
    private PendingIntent createContentIntent() {
        PendingIntent pendingIntent = null;
        final Intent openUI = _mediaService.getPackageManager()
            .getLaunchIntentForPackage(_mediaService.getPackageName());
        if (openUI != null) {
            // NEW_TASK is needed to start an activity from a non-activity context; CLEAR_TOP
            // brings an existing instance of the launch activity forward instead of stacking
            // another.
            openUI.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
            pendingIntent = PendingIntent.getActivity(_mediaService.getApplicationContext(), 112,
                openUI, PendingIntent.FLAG_CANCEL_CURRENT);
        }
        return pendingIntent;
    }

    /**
     * Creates Notification object from the current metadata and playback state.
     * @return A Notification object to show the media controls, or null if metadata or playback state is missing
     */
    private Notification createNotification() {
        // Both values are needed: the action choice reads the playback state, while the text and
        // art come from the metadata's description.
        if(_mediaMetadata == null || _playbackState == null) {

            return null;

        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(_mediaService);

        // Added first so it sits at index 0, the one action setShowActionsInCompactView(0) keeps
        // in the collapsed view.
        addPlayPauseStopAction(notificationBuilder);
        // The close button is added only below Lollipop.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) notificationBuilder.addAction(
            R.drawable.ic_mediaservice_action_cancel,
            _mediaService.getString(R.string.mediaplayer_notification_label_close),
            _closeIntent
        );

        MediaDescriptionCompat description = _mediaMetadata.getDescription();
        String artUrl = null;
        String fetchArtUrl = null;
        Bitmap art = null;

        // Drop any image request still pending for a previous notification
        if (_imageContainer != null) {
            _imageContainer.cancelRequest();
            _imageContainer = null;
        }

        if (description.getIconUri() != null) {
            Uri iconUri = description.getIconUri();
            if("android.resource".equals(iconUri.getScheme())) {
                try {
                    int idx = Integer.parseInt(iconUri.getLastPathSegment());
                    art = BitmapFactory.decodeResource(_mediaService.getResources(), idx);
                } catch(NumberFormatException e) {
                    Log.w(TAG, "NumberFormatException with android resource URI: "+iconUri.toString());
                }

            } else {
                fetchArtUrl = iconUri.toString();
                // Use cache synchronously -- defaulting to placeholder if not available
                art = QuavaRenVolley.getSharedImageCache().getBitmap(QuavaRenVolley.getCacheKey(fetchArtUrl, 0, 0, ImageView.ScaleType.CENTER_INSIDE));
            }
            // On a cache miss the launcher icon stands in for now, and artUrl schedules the
            // download below.
            if (art == null) {
                // Defer fetching of image, if possible
                artUrl = fetchArtUrl;
                art = BitmapFactory.decodeResource(_mediaService.getResources(),
                    R.drawable.ic_launcher);
            }
        } else {
            art = BitmapFactory.decodeResource(_mediaService.getResources(),
                R.drawable.ic_launcher);
        }

        notificationBuilder.setStyle(new NotificationCompat.MediaStyle()
                .setShowActionsInCompactView(0)
                .setMediaSession(_sessionToken))
            .setColor(_notificationColor)
            .setSmallIcon(_smallIconResource)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setUsesChronometer(false)
            .setShowWhen(false)
            // Pending intent that is fired when user clicks on notification.
            .setContentIntent(createContentIntent())
            // Title - Usually Song name.
            .setContentTitle(description.getTitle())
            // Subtitle - Usually Artist name.
            .setContentText(description.getSubtitle())
            .setLargeIcon(art)
            .extend(new NotificationCompat.WearableExtender().setBackground(art));

        // Runs before build so that setOngoing takes effect; when not started, it instead takes
        // the service out of the foreground.
        setNotificationPlaybackState(notificationBuilder);
        if (artUrl != null) {
            // Started last because the listener rebuilds from this same builder, changing only the
            // art.
            loadImageUrl(artUrl, notificationBuilder);
        }
        // The service gets the art shown now, placeholder included; a finished download sends it
        // again.
        _mediaService.newMetadataBitmap(art);

        return notificationBuilder.build();
    }

    private void addPlayPauseStopAction(NotificationCompat.Builder builder) {

        String label;
        int icon;
        PendingIntent intent;
        // Only STATE_PLAYING counts here, so paused or buffering states get Play. While playing,
        // Pause is offered if ACTION_PAUSE is among the session's supported actions and Stop
        // otherwise; for example, an actions mask of ACTION_PLAY | ACTION_STOP gives Stop.
        if (_playbackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            final long pauseFlag = _playbackState.getActions() & PlaybackStateCompat.ACTION_PAUSE;
            if (pauseFlag != 0) {
                label = _mediaService.getString(R.string.mediaplayer_notification_label_pause);
                icon = R.drawable.ic_mediaservice_action_pause;
                intent = _pauseIntent;
            } else {
                label = _mediaService.getString(R.string.mediaplayer_notification_label_stop);
                icon = R.drawable.ic_mediaservice_action_stop;
                intent = _stopIntent;
            }
        } else {
            label = _mediaService.getString(R.string.mediaplayer_notification_label_play);
            icon = R.drawable.ic_mediaservice_action_play;
            intent = _playIntent;
        }
        builder.addAction(icon, label, intent);
    }

    private void setNotificationPlaybackState(NotificationCompat.Builder builder) {
        // When started, the notification is made ongoing, so it cannot be swiped away, only while
        // playing; otherwise the service leaves the foreground and its foreground notification is
        // removed.
        if (_playbackState != null && _started) {

            boolean isPlaying = _playbackState.getState() == PlaybackStateCompat.STATE_PLAYING;
            builder.setOngoing(isPlaying);
        } else {
            Log.d(TAG, "**** STOP FOREGROUND ****");
            _mediaService.stopForeground(true);
        }
    }

    private void loadImageUrl(final String imageUrl, final NotificationCompat.Builder builder) {

        // Volley can call onResponse at once with a cached bitmap, or with a null bitmap followed
        // by a second call once the download completes; null bitmaps are skipped. The container is
        // kept so stopNotification and the next createNotification can cancel it.
        _imageContainer = _mediaService.getImageLoader().get(imageUrl,
            new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response,
                                       boolean isImmediate) {
                    Bitmap lastBmp = response.getBitmap();
                    if (lastBmp != null) {
                        // The art is posted only if the current metadata still points at this URL,
                        // so a late download for an earlier track cannot replace a newer track's
                        // art.
                        if (_mediaMetadata != null &&
                            _mediaMetadata.getDescription() != null &&
                            _mediaMetadata.getDescription().getIconUri() != null &&
                            imageUrl.equals(_mediaMetadata.getDescription().getIconUri().toString())) {
                            builder.setLargeIcon(lastBmp);
                            builder.extend(new NotificationCompat.WearableExtender().setBackground(lastBmp));
                            // Reposts under id 1, replacing the notification built earlier from
                            // this builder.
                            mNotificationManager.notify(1, builder.build());
                            _mediaService.newMetadataBitmap(lastBmp);
                        }
                    }
                }

                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    Log.e(TAG, "Error loading image bitmap for " + imageUrl
                        + ":" + volleyError.getMessage(), volleyError);
                }
            }
        );
    }

    private final MediaControllerCompat.Callback _mediaControllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onSessionDestroyed() {
            super.onSessionDestroyed();
            // updateSessionToken fetches the service's current token and moves the callback to a
            // new controller if the token changed.
            updateSessionToken();
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            Log.d(TAG, "onPlaybackStateChanged");
            _playbackState = state;

            // A null state counts as 0 and therefore as not playing.
            int stateInt = 0;
            if (state != null) {
                stateInt = state.getState();
            }
            // Buffering and connecting also count as playing, so the service stays in the
            // foreground while a stream starts.
            boolean isPlaying = stateInt == PlaybackStateCompat.STATE_PLAYING ||
                stateInt == PlaybackStateCompat.STATE_BUFFERING ||
                stateInt == PlaybackStateCompat.STATE_CONNECTING;

            if (!isPlaying) {
                Log.d(TAG, "**** STOP FOREGROUND ****");
                // Passing false leaves the notification visible; it is then updated below with
                // notify instead of startForeground.
                _mediaService.stopForeground(false);
            }

            Notification notification = createNotification();
            if (notification != null) {
                if (isPlaying) {
                    Log.d(TAG, "**** START FOREGROUND ****");
                    _mediaService.startForeground(1, notification);
                } else {
                    mNotificationManager.notify(1, notification);
                }
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            Log.d(TAG, "onMetadataChanged");
            _mediaMetadata = metadata;
            // Metadata changes only repost; the foreground state stays as the last playback change
            // left it.
            Notification notification = createNotification();
            if (notification != null) {
                mNotificationManager.notify(1, notification);
            }
        }
    };
}
