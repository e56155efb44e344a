/*
 * Runs the live radio screen for one feature. It picks a stream from saved state, the last-played
 * preference or the first in the list. In onStart it binds to MediaService and listens to the
 * service's local broadcasts, mirroring playing, buffering and the current song into the views and
 * the now-playing broadcast. Pressing play sets _isPrerollRunning and hands the stream's preroll
 * to PrerollManager, whose callbacks play audio, video or ad-service prerolls. Most paths end in
 * onPrerollFinished, which confirms the impression and sends the play intent; ad-service prerolls
 * instead give that intent to the ad service. Every callback checks _isPrerollRunning, so after a
 * stop or a finished preroll later callbacks do nothing.
 */
package com.quavaren.wallaby;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.net.ConnectivityManagerCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.media.MediaService;
import com.quavaren.media.Song;
import com.quavaren.media.SongManager;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.EventTrackerInterface.EventType;
import com.quavaren.wallaby.data.Preroll;
import com.quavaren.wallaby.data.SimpleShareable;
import com.quavaren.wallaby.data.Stream;
import com.quavaren.wallaby.feature.AudioPlayer;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.util.NowPlayingBroadcast;
import com.quavaren.wallaby.xapp.AdService;
import com.talvetix.activity.VideoPlayerActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The live radio player: plays one of the feature's streams through MediaService after the
 * stream's preroll, and shows the song now playing with its art, favorite and share.
 */
public class AudioPlayerFragment extends Fragment implements View.OnClickListener,
        AdapterView.OnItemSelectedListener, PrerollManager.PrerollListener,
        PrerollDialogFragment.PrerollDialogListener {

    /**
     * onActivityResult treats any result for this code, including a cancelled video, as the end of
     * the preroll.
     */
    private static final int REQUEST_VIDEO_PREROLL = 1;

    /**
     * Autostart means starting the stream when the app opens, so it happens once per process.
     */
    private static boolean __isAutostartChecked;

    private AudioPlayer _feature;
    private Stream _stream;
    private Song _song;
    /**
     * True from the play press through the preroll and the stream itself, so the button shows stop
     * and a second press cancels the preroll too.
     */
    private boolean _isPlaying;
    private boolean _isBuffering;
    /**
     * Set only by the first instance in the process; checkMediaStatus consumes it once the service
     * is bound.
     */
    private boolean _autostart;
    /**
     * True from startStream until the preroll finishes or is stopped. While it is true, player
     * broadcasts are ignored except the end of the preroll audio.
     */
    private boolean _isPrerollRunning;
    /**
     * Non-null while a preroll's audio plays through MediaService. It is matched against STOPPED
     * broadcasts and, on rebinding, used to detect that the audio ended while unbound.
     */
    private String _prerollAudioLink;
    /**
     * Sent once by onPrerollFinished and cleared there and by stopStream.
     */
    private String _confirmationLink;
    private SharedPreferences _sharedPreferences;
    private ShareProvider _shareProvider;
    private VolleyProvider _volleyProvider;
    private EventTrackerInterface _eventTracker;
    private SongManager _songManager;
    /**
     * Null until the connection comes up and again after onStop, so every use checks it first.
     */
    private MediaService _mediaService;

    /**
     * These view fields are null between onDestroyView and the next onCreateView; updateViews uses
     * _playButton to tell.
     */
    private NetworkImageView _image;
    private TextView _title;
    private TextView _artist;
    private ColorableImageButton _playButton;
    private View _progress;
    private ColorableImageButton _favoriteButton;
    private ColorableImageButton _infoButton;

    /**
     * On connection, checkMediaStatus brings the screen in line with whatever the service is
     * already doing.
     */
    private final ServiceConnection _mediaServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            _mediaService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            _mediaService = ((MediaService.LocalBinder) service).getService();
            checkMediaStatus();
        }
    };

    /**
     * Null until the first ad-service preroll binds the service through the application context;
     * it is unbound in onDestroy.
     */
    private AdService.XappBinder _adBinder;
    private final ServiceConnection _adServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            _adBinder = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            _adBinder = (AdService.XappBinder) service;
            // Re-enters the preroll now that the binder is set; playXappPreroll does not read its
            // argument.
            playXappPreroll(null);
        }
    };

    private final BroadcastReceiver _playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcasts carry the URL the service was told to play, so it can be compared
            // with the preroll link or the current stream.
            String streamUrl = intent.getStringExtra("com.quavaren.media.STREAM_URL");
            String action = intent.getAction();
            if (_isPrerollRunning) {
                // While the preroll runs, only the end of its audio matters: it starts the stream.
                if (_prerollAudioLink != null && _prerollAudioLink.equals(streamUrl)
                        && "com.quavaren.media.STOPPED".equals(action)) {
                    onPrerollFinished();
                }
            } else if (!isStreamUrl(_stream, streamUrl)) {
                // Another stream or a podcast took the service over; its player announces it.
                _isPlaying = _isBuffering = false;
                _song = null;
                // Each of the other branches also updates the views, but only they send a
                // now-playing broadcast, which this branch skips because the service is no longer
                // on this screen's stream.
                updateViews();
            } else if ("com.quavaren.media.NEW_SONG".equals(action)) {
                // A new song on this stream replaces the title, artist, art and favorite state.
                _song = intent.getParcelableExtra("com.quavaren.media.SONG");
                showState();
            } else if ("com.quavaren.media.BUFFERING".equals(action) || "com.quavaren.media.PLAYING".equals(action)) {
                _isPlaying = true;
                // Buffering and playing both count as playing; only buffering shows the progress
                // spinner.
                _isBuffering = "com.quavaren.media.BUFFERING".equals(action);
                showState();
            } else {
                // PAUSED and STOPPED both reset the screen to its stopped state.
                _isPlaying = _isBuffering = false;
                _song = null;
                showState();
            }
        }
    };

    private final BroadcastReceiver _favoritesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Favorites can change on other screens, so the favorite button's selected state is
            // refreshed.
            updateViews();
        }
    };

    /**
     * The feature travels in the arguments so onCreate can read it again after the fragment is
     * recreated.
     */
    public static AudioPlayerFragment newInstance(AudioPlayer feature) {
        AudioPlayerFragment fragment = new AudioPlayerFragment();
        Bundle arguments = new Bundle(1);
        arguments.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The hosting activity must implement all three interfaces; otherwise the
            // ClassCastException is rethrown naming them.
            _shareProvider = (ShareProvider) context;
            _volleyProvider = (VolleyProvider) context;
            _eventTracker = (EventTrackerInterface) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement "
                    + ShareProvider.class.getSimpleName() + ", "
                    + VolleyProvider.class.getSimpleName() + " and "
                    + EventTrackerInterface.class.getSimpleName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getActivity();
        // Reads the feature placed there by newInstance; the fragment assumes it is present.
        _feature = getArguments().getParcelable("com.quavaren.wallaby.FEATURE");
        _sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        _songManager = SongManager.getInstance(context);

        // The stream last listened to is kept per feature, by stream id.
        ArrayList<Stream> streams = _feature.getStreams();
        // The saved id wins after recreation; otherwise the stored last stream is used when the
        // feature remembers it, else 0.
        int streamId = savedInstanceState != null
                ? savedInstanceState.getInt("com.quavaren.wallaby.STREAM_ID")
                : AudioPlayer.isRememberLastStreamEnabled(_sharedPreferences)
                        ? _sharedPreferences.getInt(getLastStreamKey(), 0) : 0;
        // The first stream is the default and a later one with the wanted id replaces it. With ids
        // 3, 5, 7 and streamId 5, the loop picks 3, then 5. An empty list leaves _stream null,
        // which disables play and makes updateViews return early.
        for (Stream stream : streams) {
            if (_stream == null || stream.getId() == streamId) {
                _stream = stream;
            }
        }

        // The flag is set even when autoplay is off, so a recreated or later instance never
        // autostarts.
        if (!__isAutostartChecked) {
            __isAutostartChecked = true;
            _autostart = _feature.isAutoplay() && AudioPlayer.isAutostartAllowed(_sharedPreferences);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_audio_player, container, false);
        FeatureColors colors = _feature.getColors();
        // Falls back to black text on a white background when the feature has no colors.
        int foreground = FeatureColors.getColorOrDefault(colors.getForeground(), Color.BLACK);
        view.setBackgroundColor(FeatureColors.getColorOrDefault(colors.getBackground(), Color.WHITE));

        _image = (NetworkImageView) view.findViewById(R.id.audioPlayerImage);
        _title = (TextView) view.findViewById(R.id.audioPlayerTitle);
        _artist = (TextView) view.findViewById(R.id.audioPlayerArtist);
        _playButton = (ColorableImageButton) view.findViewById(R.id.audioPlayerPlayButton);
        _progress = view.findViewById(R.id.audioPlayerProgress);
        _favoriteButton = (ColorableImageButton) view.findViewById(R.id.audioPlayerFavoriteButton);
        ColorableImageButton shareButton = (ColorableImageButton) view.findViewById(R.id.audioPlayerShareButton);
        _infoButton = (ColorableImageButton) view.findViewById(R.id.audioPlayerInfoButton);

        _title.setTextColor(foreground);
        _artist.setTextColor(foreground);
        _playButton.setColors(colors);
        _playButton.setOnClickListener(this);
        // Without a stream there is nothing to play.
        _playButton.setEnabled(_stream != null);
        _infoButton.setColors(colors);
        _infoButton.setOnClickListener(this);
        if (_feature.hasFavorite()) {
            _favoriteButton.setColors(colors);
            _favoriteButton.setOnClickListener(this);
        } else {
            _favoriteButton.setVisibility(View.GONE);
        }
        if (_feature.hasShare()) {
            shareButton.setColors(colors);
            shareButton.setOnClickListener(this);
        } else {
            shareButton.setVisibility(View.GONE);
        }

        AudioPlayer.PlayerSize size = _feature.getPlayerSize();
        // These four sizes have no album art, so the image view is removed from the layout.
        if (size == AudioPlayer.PlayerSize.SMALL || size == AudioPlayer.PlayerSize.SMALL_WITH_BUTTONS
                || size == AudioPlayer.PlayerSize.MEDIUM_NO_ALBUM_ART || size == AudioPlayer.PlayerSize.LARGE_NO_ALBUM_ART) {
            _image.setVisibility(View.GONE);
        } else {
            _image.setBackgroundColor(_feature.getAlbumArtBackgroundColor());
            // Shown until a network image loads and when none is available.
            _image.setDefaultImageResId(R.drawable.audio_player_art);
        }

        // The stream picker shows only when there is a choice.
        Spinner streamSpinner = (Spinner) view.findViewById(R.id.audioPlayerStreamSpinner);
        List<Stream> streams = _feature.getStreams();
        // With a single stream the picker is hidden.
        if (streams.size() > 1) {
            List<String> names = new ArrayList<>(streams.size());
            for (Stream stream : streams) {
                names.add(stream.getName());
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, names);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            streamSpinner.setAdapter(adapter);
            // The spinner's names are in stream order, so the index of _stream is its row. The
            // listener is added after the selection so that index is not handled as a user choice.
            streamSpinner.setSelection(streams.indexOf(_stream));
            streamSpinner.setOnItemSelectedListener(this);
        } else {
            streamSpinner.setVisibility(View.GONE);
        }

        // Fills in the state already known, such as after recreation.
        updateViews();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Context context = getActivity();

        // Started as well as bound, so the stream keeps playing after this fragment unbinds.
        Intent intent = new Intent(context, MediaService.class);
        // Started as well as bound, so the stream keeps playing after this fragment unbinds.
        context.startService(intent);
        context.bindService(intent, _mediaServiceConnection, Context.BIND_AUTO_CREATE);

        // These are the player states the receiver maps onto the screen.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.quavaren.media.BUFFERING");
        filter.addAction("com.quavaren.media.PLAYING");
        filter.addAction("com.quavaren.media.PAUSED");
        filter.addAction("com.quavaren.media.STOPPED");
        filter.addAction("com.quavaren.media.NEW_SONG");
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        localBroadcastManager.registerReceiver(_playerReceiver, filter);
        localBroadcastManager.registerReceiver(_favoritesReceiver, new IntentFilter("com.quavaren.wallaby.ACTION_SONG_FAVORITES_CHANGED"));
    }

    @Override
    public void onStop() {
        super.onStop();
        Context context = getActivity();
        // Unbinds only once connected. Clearing _mediaService stops onPrerollFinished from reading
        // a service this screen no longer holds.
        if (_mediaService != null) {
            context.unbindService(_mediaServiceConnection);
            _mediaService = null;
        }
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        localBroadcastManager.unregisterReceiver(_playerReceiver);
        localBroadcastManager.unregisterReceiver(_favoritesReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreate ahead of the stored preference.
        if (_stream != null) {
            outState.putInt("com.quavaren.wallaby.STREAM_ID", _stream.getId());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops view references so updateViews does nothing until a new view exists.
        _image = null;
        _title = null;
        _artist = null;
        _playButton = null;
        _progress = null;
        _favoriteButton = null;
        _infoButton = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any preroll requests still queued for this screen.
        PrerollManager.cancelAll(_volleyProvider.getRequestQueue());
        // Set only once the ad service is connected, so the service is unbound only when a
        // connection exists.
        if (_adBinder != null) {
            getActivity().getApplicationContext().unbindService(_adServiceConnection);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The video preroll is finished whatever result the player returns.
        if (requestCode == REQUEST_VIDEO_PREROLL) {
            onPrerollFinished();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.audioPlayerPlayButton:
                // The button stops while playing or in preroll, else starts.
                if (_isPlaying) {
                    stopStream();
                } else {
                    startStream();
                }
                break;
            case R.id.audioPlayerFavoriteButton:
                // Selected mirrors the current song's favorite state set in updateViews. The
                // button is only enabled when a song exists.
                if (v.isSelected()) {
                    _songManager.removeFavorite(_song);
                } else {
                    _songManager.addFavorite(_song);
                }
                break;
            case R.id.audioPlayerShareButton:
                share();
                break;
            case R.id.audioPlayerInfoButton:
                // The info button is shown only when the song has an info link, so _song is set
                // here.
                _eventTracker.logEvent(EventType.PLAYER_INFO_BUTTON);
                FeatureColors colors = _feature.getColors();
                startActivity(FragmentContainerActivity.createIntent(getActivity(), WebLinkFragment.class.getName(),
                        WebLinkFragment.createArguments(_song.getInfoLink(), colors.getBackground(), colors.getForeground())));
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the feature's streams, which share the spinner's order.
        Stream stream = _feature.getStreams().get(position);
        // The spinner also reports the selection it was given, which changes nothing.
        if (stream != _stream) {
            // A switch while playing stops the old stream and starts the new one through its own
            // preroll.
            boolean wasPlaying = _isPlaying;
            if (wasPlaying) {
                stopStream();
            }
            _stream = stream;
            // Remembered per feature for the next onCreate.
            _sharedPreferences.edit().putInt(getLastStreamKey(), stream.getId()).apply();
            updateViews();
            if (wasPlaying) {
                startStream();
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {/*unused*/}

    /*******************************
     * INTERFACE PrerollListener
     *******************************/

    @Override
    public void playNoPreroll() {
        // With no preroll, the stream starts straight away.
        onPrerollFinished();
    }

    /**
     * The audio plays through MediaService and its end starts the stream. A companion shows in
     * the preroll dialog; without audio, closing that dialog starts the stream.
     */
    @Override
    public void playAudioPreroll(String audioLink, String companionLink, String impressionConfirmationLink, boolean companionIsImage) {
        // Ignores answers that arrive after a stop or once the fragment is detached.
        if (!_isPrerollRunning || !isAdded()) {
            return;
        }
        _confirmationLink = impressionConfirmationLink;
        // The audio's end is reported by a STOPPED broadcast carrying this link, which starts the
        // stream.
        if (!TextUtils.isEmpty(audioLink)) {
            _prerollAudioLink = audioLink;
            MediaService.playPodcast(getActivity(), Uri.parse(audioLink), _stream.getName(), _stream.getImageLink());
        }
        if (!TextUtils.isEmpty(companionLink)) {
            FeatureColors colors = _feature.getColors();
            PrerollDialogFragment dialog = PrerollDialogFragment.newInstance(companionLink, companionIsImage,
                    FeatureColors.getColorOrDefault(colors.getBackground(), Color.WHITE),
                    FeatureColors.getColorOrDefault(colors.getForeground(), Color.BLACK));
            // Only without audio does closing the dialog start the stream; with audio, the end of
            // the audio does.
            if (_prerollAudioLink == null) {
                dialog.setListener(this);
            }
            dialog.show(getChildFragmentManager(), "preroll");
        } else if (_prerollAudioLink == null) {
            onPrerollFinished();
        }
    }

    @Override
    public void playVideoPreroll(String videoLink, String impressionConfirmationLink) {
        if (!_isPrerollRunning || !isAdded()) {
            return;
        }
        _confirmationLink = impressionConfirmationLink;
        // When the video player returns, onActivityResult finishes the preroll.
        startActivityForResult(new Intent(getActivity(), VideoPlayerActivity.class).setData(Uri.parse(videoLink)),
                REQUEST_VIDEO_PREROLL);
    }

    @Override
    public void playVideoWithLinkPreroll(String videoLink, String webLink, String webLinkText, boolean webLinkExternal) {
        // Only the video is played; the web link is not shown and no impression link is kept.
        playVideoPreroll(videoLink, null);
    }

    /**
     * Xapp prerolls play through xapp.AdService, which is handed the stream's play intent
     * (createPlayIntent) and starts it when the ad ends. The service is bound on first use.
     */
    @Override
    public void playXappPreroll(String dfpAdUnit) {
        if (!_isPrerollRunning || !isAdded()) {
            return;
        }
        // Binding is asynchronous, so this returns; the connection callback calls this method
        // again.
        if (_adBinder == null) {
            getActivity().getApplicationContext().bindService(new Intent(getActivity(), AdService.class),
                    _adServiceConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        // Cleared first so later preroll callbacks are no-ops; the ad service, not
        // onPrerollFinished, starts the stream here.
        _isPrerollRunning = false;
        _adBinder.getService(_stream.getPreroll().getXappSettings()).playAd(createPlayIntent(isNetworkMetered()));
    }

    @Override
    public void playDfpVideoPreroll(String dfpTagUrl) {
        // Played like any video preroll, with no confirmation link.
        playVideoPreroll(dfpTagUrl, null);
    }

    @Override
    public void onPrerollDialogClosed() {
        // Reached only for a companion shown without audio.
        onPrerollFinished();
    }

    /*******************************
     * PRIVATE HELPERS
     *******************************/

    /**
     * Runs the stream's preroll (unless it is for WiFi only and the network is metered), then
     * plays the stream.
     */
    private void startStream() {
        // Clears the song and shows stop with the spinner for as long as the preroll runs.
        _isPlaying = _isBuffering = _isPrerollRunning = true;
        _song = null;
        updateViews();
        Preroll preroll = _stream.getPreroll();
        // A preroll marked WiFi only is skipped on a metered network and the stream starts
        // directly.
        if (preroll != null && !(preroll.isWifiOnly() && isNetworkMetered())) {
            PrerollManager.doPreroll(preroll, _volleyProvider.getRequestQueue(), this);
        } else {
            onPrerollFinished();
        }
    }

    private void onPrerollFinished() {
        // Guards against a second finish, such as the audio end and a dialog close, or a finish
        // after detach.
        if (!_isPrerollRunning || !isAdded()) {
            return;
        }
        _isPrerollRunning = false;
        _prerollAudioLink = null;
        PrerollManager.confirm(_confirmationLink, _volleyProvider.getRequestQueue());
        _confirmationLink = null;

        // Playing again the stream the service last played is a restart.
        boolean isRestart = _mediaService != null && isStreamUrl(_stream, _mediaService.getOriginalStreamUrl());
        boolean isMetered = isNetworkMetered();
        _eventTracker.logEvent(isRestart ? EventType.STREAM_RESTART : EventType.STREAM_START,
                _stream.getName(), isMetered ? "Mobile Data" : "WiFi");
        getActivity().startService(createPlayIntent(isMetered));
        // Announces the stream as soon as it is requested, before the service reports buffering.
        sendNowPlaying();
    }

    private void stopStream() {
        // Cleared before MediaService.stop, so the preroll audio's STOPPED broadcast is treated as
        // another stream stopping, not the end of a preroll.
        _isPrerollRunning = false;
        _prerollAudioLink = null;
        _confirmationLink = null;
        PrerollManager.cancelAll(_volleyProvider.getRequestQueue());
        MediaService.stop(getActivity());
        _eventTracker.logEvent(EventType.STREAM_STOP, _stream.getName(), isNetworkMetered() ? "Mobile Data" : "WiFi");
        _isPlaying = _isBuffering = false;
        _song = null;
        showState();
    }

    /**
     * Low bandwidth URLs are used when the quality setting asks for them, or by default on a
     * metered network; a stream without them uses its normal URLs.
     */
    private Intent createPlayIntent(boolean isMetered) {
        Context context = getActivity();
        // Streams of this type are described by ids rather than URLs, and the quality setting does
        // not apply to them.
        if (_stream.isTritonStream()) {
            Stream.TritonValues values = _stream.getTritonValues();
            return MediaService.createTritonPlayIntent(context, values.broadcasterId, values.appId, values.stationId,
                    values.callSign, _stream.getId(), _stream.getName(), _stream.getImageLink(), null);
        }
        AudioPlayer.StreamQuality quality = AudioPlayer.getStreamQuality(_sharedPreferences);
        // LOW always uses low bandwidth; DEFAULT uses it only on a metered network. So DEFAULT on
        // WiFi picks the normal URL.
        boolean isLow = quality == AudioPlayer.StreamQuality.LOW
                || (quality == AudioPlayer.StreamQuality.DEFAULT && isMetered);
        // A stream without a low-bandwidth URL keeps its normal one even when low is chosen.
        String url = isLow && !TextUtils.isEmpty(_stream.getUrlLowBandwidth()) ? _stream.getUrlLowBandwidth() : _stream.getUrl();
        String adts = isLow && !TextUtils.isEmpty(_stream.getAacUrlLowBandwidth()) ? _stream.getAacUrlLowBandwidth() : _stream.getAacUrl();
        MediaService.PlayStreamCommandBuilder builder = new MediaService.PlayStreamCommandBuilder(
                context, Uri.parse(url), _stream.getName())
                .setStreamId(_stream.getId())
                .setImageLink(_stream.getImageLink())
                .setMetadataDelimiter(_stream.getMetadataDelimiter(), _stream.isArtistFirst())
                .setLoadAlbumArt(_stream.isHasAlbumArt())
                .setTuneGenieLink(_stream.getTuneGenieLink())
                .setCaptureMetadata(!"*NOMETADATA*".equals(_stream.getMetadataDelimiter()));
        // The ADTS stream is optional and only added when the stream has an AAC URL.
        if (!TextUtils.isEmpty(adts)) {
            builder.setAdtsStream(adts);
        }
        return builder.build();
    }

    /**
     * Shows what the service is doing when this screen binds to it: playing one of the feature's
     * streams, or ready for the autostart.
     */
    private void checkMediaStatus() {
        // Called on each connection, so it also runs when returning to the screen.
        String streamUrl = _mediaService.getOriginalStreamUrl();
        if (_prerollAudioLink != null) {
            // The preroll ended while this screen was away.
            if (!_mediaService.isPlaying() || !_prerollAudioLink.equals(streamUrl)) {
                onPrerollFinished();
            }
            return;
        }
        // A preroll is still running without audio (request, dialog or video), so the service's
        // state does not apply yet.
        if (_isPrerollRunning) {
            return;
        }
        // If the service is playing one of this feature's streams, the screen adopts it and
        // cancels autostart.
        for (Stream stream : _feature.getStreams()) {
            if (isStreamUrl(stream, streamUrl) && _mediaService.isPlaying()) {
                _stream = stream;
                View view = getView();
                if (view != null) {
                    ((Spinner) view.findViewById(R.id.audioPlayerStreamSpinner))
                            .setSelection(_feature.getStreams().indexOf(stream));
                }
                _isPlaying = true;
                _isBuffering = _mediaService.isBuffering();
                _song = _mediaService.getSong();
                _autostart = false;
                showState();
                return;
            }
        }
        // Autostart only when the service is idle, so it never replaces something the user already
        // hears.
        if (_autostart && _stream != null && !_mediaService.isPlaying()) {
            startStream();
        }
        // Consumed whether or not it fired, so rebinding later never autostarts.
        _autostart = false;
    }

    /**
     * Matches any of the stream's four URLs, so the stream is recognised whichever quality was
     * chosen. A null stream or URL never matches.
     */
    private static boolean isStreamUrl(Stream stream, String url) {
        if (url == null || stream == null) {
            return false;
        }
        if (stream.isTritonStream()) {
            Stream.TritonValues values = stream.getTritonValues();
            return url.equals(MediaService.buildTritonUri(values.broadcasterId, values.appId, values.stationId,
                    values.callSign, null).toString());
        }
        return url.equals(stream.getUrl()) || url.equals(stream.getUrlLowBandwidth())
                || url.equals(stream.getAacUrl()) || url.equals(stream.getAacUrlLowBandwidth());
    }

    private void showState() {
        updateViews();
        sendNowPlaying();
    }

    private void updateViews() {
        // Does nothing without views or without a stream.
        if (_playButton == null || _stream == null) {
            return;
        }
        _playButton.setSelected(_isPlaying);
        _progress.setVisibility(_isBuffering ? View.VISIBLE : View.INVISIBLE);
        if (_song != null) {
            _title.setText(_song.getTitle());
            _artist.setText(_song.getArtistName());
        } else {
            _title.setText(getDisplayText(_isPlaying));
            _artist.setText(null);
        }
        // Called on every update; shows the song's art when it has some, else the stream's image.
        _image.setImageUrl(getImageLink(), _volleyProvider.getImageLoader());
        // The stream chooses between filling the frame and showing the whole image.
        _image.setScaleType(_stream.isImageScaleFill() ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
        _favoriteButton.setEnabled(_song != null);
        // A favorite can only be marked while a song is known.
        _favoriteButton.setSelected(_song != null && _songManager.isFavorite(_song));
        // Shown only for a song with an info link, which onClick relies on.
        _infoButton.setVisibility(_song != null && !TextUtils.isEmpty(_song.getInfoLink()) ? View.VISIBLE : View.GONE);
    }

    private void sendNowPlaying() {
        // getActivity is null once the fragment is detached, and the broadcast needs a context.
        if (_stream == null || getActivity() == null) {
            return;
        }
        // A known song gives its by-line; otherwise the stream's playing text.
        String playingText = _song != null
                ? _song.getByLine(Locale.getDefault(), getString(R.string.feature_audio_player_song_name_format))
                : getDisplayText(true);
        // Sends a copy of the arguments, holding the feature, so the receiver can recreate this
        // fragment.
        NowPlayingBroadcast.sendNowPlayingBroadcast(getActivity(), _feature, AudioPlayerFragment.class.getName(),
                new Bundle(getArguments()), playingText, getDisplayText(false), getImageLink());
    }

    /**
     * The stream's own playing or stopped text, or its name when it has none.
     */
    private String getDisplayText(boolean isPlaying) {
        // With display texts "On air" and "" and the name "Radio One", playing shows "On air" and
        // stopped shows "Radio One".
        String text = isPlaying ? _stream.getPlayingDisplayText() : _stream.getStoppedDisplayText();
        return TextUtils.isEmpty(text) ? _stream.getName() : text;
    }

    private String getImageLink() {
        // Falls back to the stream image when there is no song or the song has no art.
        return _song != null && !TextUtils.isEmpty(_song.getImageLink()) ? _song.getImageLink() : _stream.getImageLink();
    }

    private void share() {
        // The stream's own share link, else the store URL from the host.
        String link = _stream.getAlternateShareLink();
        if (TextUtils.isEmpty(link)) {
            link = _shareProvider.getStoreUrl();
        }
        String message = _song != null
                ? getString(R.string.feature_audio_player_share_song_format,
                        _song.getByLine(Locale.getDefault(), getString(R.string.feature_audio_player_song_name_format)),
                        _stream.getName())
                : getString(R.string.audio_player_share_stream_format, _stream.getName());
        _shareProvider.shareItem(new SimpleShareable(message, link, false));
    }

    /**
     * Reads the active network on each call, so the result follows network changes.
     */
    private boolean isNetworkMetered() {
        return ConnectivityManagerCompat.isActiveNetworkMetered(
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    /**
     * One stored stream per feature, keyed by the feature's id.
     */
    private String getLastStreamKey() {
        return "com.quavaren.wallaby.LAST_STREAM_" + _feature.getId();
    }
}
