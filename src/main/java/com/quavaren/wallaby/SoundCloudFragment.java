/*
 * Shows a SoundCloud feature's track list with a player bar that drives a separately bound
 * MediaService. When the fragment sits in a scroller, it creates no views and hands the filled
 * adapter to a ready listener instead. onAttach reads the arguments, the stored OAuth token and
 * the autoplay setting. onActivityCreated builds the adapter and issues the first Volley request
 * through update; onResponse or onErrorResponse fills the adapter, then checkMediaStatus matches
 * the list against whatever the service is already playing. onStart binds the service and
 * registers a local receiver for playback broadcasts, and onStop cancels pending requests and
 * undoes both, so the play-state fields are shared by click handlers, the service connection and
 * that receiver. Sharing a track can add it as a favorite, which may first pass through a connect
 * activity or a token refresh.
 */
package com.quavaren.wallaby;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.quavaren.media.MediaService;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.volley.VolleyErrorWithCachedResponse;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.Shareable;
import com.quavaren.wallaby.data.SoundCloudToken;
import com.quavaren.wallaby.data.SoundCloudTrack;
import com.quavaren.wallaby.feature.AppSettings;
import com.quavaren.wallaby.feature.AudioRssFeed;
import com.quavaren.wallaby.feature.DateAdapterInterface;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.ListFeatureInterface;
import com.quavaren.wallaby.feature.SoundCloud;
import com.quavaren.wallaby.util.NowPlayingBroadcast;
import com.quavaren.wallaby.util.ShareUtil;
import com.quavaren.wallaby.util.SoundCloudUtil;
import com.talvetix.app.ListWithProgressFragment;
import com.talvetix.util.Formats;
import com.talvetix.util.RichTextUtils;
import com.talvetix.view.AlertDialogFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Displays a list of SoundCloud tracks
 */
public class SoundCloudFragment extends ListWithProgressFragment
        implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener, SeekBar.OnSeekBarChangeListener,
        Response.ErrorListener, Response.Listener<List<SoundCloudTrack>>,
        ListFeatureInterface {

    private static final String TAG = SoundCloudFragment.class.getSimpleName();

    /**
     * Row date format of day, abbreviated month and two-digit year, using the default locale read
     * when the class loads. SimpleDateFormat is not thread-safe, and here it is used only from
     * TrackAdapter.getView.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd MMM yy", Locale.getDefault());

    private SoundCloud _feature;
    /**
     * Built once in onAttach from a string resource filled with the feature's permalink and client
     * id; every track list request uses it.
     */
    private String _trackListUrl;
    private ShareProvider _shareProvider;
    private VolleyProvider _volleyProvider;
    private FeatureSupportInterface _featureSupport;
    /**
     * When true, onCreateView returns null, so each method that touches views checks this flag (or
     * a null view) first.
     */
    private boolean _isInScroller;
    /**
     * True only inside a scroller with a negative feature limit; TrackAdapter.setData then keeps
     * just the first track.
     */
    private boolean _isSingleViewMode;
    private SwipeRefreshLayout _swipeRefreshLayout;
    private ListFeatureInterface.OnListFeatureReadyListener _readyListener;

    private TrackAdapter _adapter;
    /**
     * The track list request in flight. update issues no new request while this is non-null and
     * undelivered, and onStop cancels it and sets it to null.
     */
    private Request<?> _trackRequest;
    /**
     * Set in onStop when the pending list request was cancelled before delivering, so that onStart
     * repeats the load.
     */
    private boolean _reloadOnStart;
    /**
     * Stays -1 until selectTrack runs; the STOPPED broadcast adds one to it to autoplay the next
     * row.
     */
    private int _selectedIndex = -1;
    private View _progress;
    private ColorableImageButton _playButton;
    private SeekBar _seekBar;
    private TextView _info;
    private TextView _title;
    private TextView _time;
    private Button _autoplayButton;

    /**
     * Non-null only between onServiceConnected and either onStop or onServiceDisconnected; every
     * playback call checks it first.
     */
    private MediaService _mediaService;
    /**
     * Whether the service has been handed _linkUri. onPlayClick uses it to choose between
     * playPodcast and resume, and onProgressChanged refuses to seek without it.
     */
    private boolean _isMediaInitialized = false;
    /**
     * Stream URL of the selected track. It is compared with the service's stream URL and with each
     * broadcast's extra to decide whether an event concerns this fragment.
     */
    private String _linkUri;
    private int _restartPosition = 0;
    /**
     * Set by selectTrack when no service is bound yet, so that checkMediaStatus starts playback
     * once the connection arrives; cleared whenever playback is started.
     */
    private boolean _autostart = false;
    /**
     * Copy of the stored autoplay setting; when true, a track that completes advances to the next
     * row.
     */
    private boolean _autoplay;

    /**
     * Loaded in onAttach from the private "soundcloudtoken" preferences; null when it is absent,
     * unparsable or invalid.
     */
    private SoundCloudToken _soundCloudToken;
    /**
     * Track waiting to be favorited while the user connects. onActivityResult retries it after the
     * code is exchanged for a token, and any other result clears it.
     */
    private SoundCloudTrack _sharingTrack;
    private SharedPreferences _preferences;
    private SharedPreferences _mainSharedPreferences;

    private SoundCloudTrack _track;
    /**
     * Player bar, null in scroller mode and hidden until selectTrack shows it.
     */
    private View _playerView;

    /**
     * The feature and mode travel in the arguments bundle, so a recreated fragment reads them
     * again in onAttach.
     */
    public static SoundCloudFragment newInstance(SoundCloud feature, boolean isInScroller) {
        final SoundCloudFragment fragment = new SoundCloudFragment();
        fragment.setArguments(makeArguments(feature, isInScroller));
        return fragment;
    }

    /**
     * selectTrack reuses this to pass the now-playing broadcast enough to rebuild the same
     * fragment.
     */
    private static Bundle makeArguments(SoundCloud feature, boolean isInScroller) {
        final Bundle args = new Bundle(2);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        args.putBoolean("com.quavaren.wallaby.IS_IN_SCROLLER", isInScroller);
        return args;
    }

    public SoundCloudFragment() {
        super(R.layout.fragment_soundcloud);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement all three interfaces; any failed cast is rethrown with a message
        // that names every one of them.
        try {
            _shareProvider = (ShareProvider)context;
            _volleyProvider = (VolleyProvider)context;
            _featureSupport = (FeatureSupportInterface)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement " + ShareProvider.class.getSimpleName() + ", "
                    + VolleyProvider.class.getSimpleName()
                    + ", and " + FeatureSupportInterface.class.getSimpleName());
        }

        final Bundle args = getArguments();
        _isInScroller = args.getBoolean("com.quavaren.wallaby.IS_IN_SCROLLER");
        _feature = args.getParcelable("com.quavaren.wallaby.FEATURE");
        // A missing feature is fatal because nearly every later step reads it.
        if (_feature == null) {
            throw new RuntimeException("Missing data");
        }

        _trackListUrl = getString(R.string.feature_soundcloud_playlist_uri_format,
                _feature.getPermalink(), _feature.getClientId());
        // For example, limit -1 inside a scroller gives true, while limit 5, or any limit outside
        // a scroller, gives false; update still asks for Math.abs(limit) tracks.
        _isSingleViewMode = _isInScroller && _feature.getLimit() < 0;

        _preferences = context.getSharedPreferences("soundcloudtoken", Context.MODE_PRIVATE);

        // A stored token that fails to parse or is not valid is deleted, so the next favorite
        // attempt starts a fresh connect flow.
        if (_preferences.contains("soundcloudtoken")) {
            try {
                final JSONObject object = new JSONObject(_preferences.getString("soundcloudtoken", null));
                _soundCloudToken = new SoundCloudToken(object);
            } catch (JSONException e) {
                Log.w(TAG, "Exception parsing SoundCloud token: " + e.getMessage(), e);
            }

            if (_soundCloudToken == null || !_soundCloudToken.isValid()) {
                _soundCloudToken = null;
                _preferences.edit().remove("soundcloudtoken").apply();
            }
        }

        _mainSharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Read once here; setAutoplay writes any later change back to the same preferences.
        _autoplay = AudioRssFeed.isAudioAutoPlayEnabled(_mainSharedPreferences);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // In scroller mode no views exist, and onResponse only notifies the ready listener.
        if (_isInScroller) {
            return null; // Views not needed
        }

        ViewGroup listFragmentView = (ViewGroup)super.onCreateView(inflater, container, savedInstanceState);
        if (listFragmentView == null) {
            return null;
        }

        // Prevent events from passing through view
        listFragmentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every touch so nothing below receives it; calling
                // performClick on release keeps the view's own click handling working.
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    v.performClick();
                }
                return true;
            }
        });

        final FeatureColors colors = _feature.getColors();
        final int foregroundColor = colors.getForeground();
        final Resources resources = getResources();

        final ListView listView = (ListView)listFragmentView.findViewById(android.R.id.list);
        // Dividers are tinted with the feature's foreground color and given a fixed height from
        // resources.
        final Drawable dividerDrawable = FeatureColors.createDividerDrawable(resources, foregroundColor, FeatureColors.ImagePosition.NONE);
        listView.setDivider(dividerDrawable);
        listView.setDividerHeight(resources.getDimensionPixelSize(R.dimen.list_divider_height));

        final TextView title = (TextView)listFragmentView.findViewById(R.id.soundCloudTitle);
        _info = (TextView)listFragmentView.findViewById(R.id.soundCloudInfo);
        // The title and the set info obey the feature flags; onResponse fills the info text later
        // with the track count and total time.
        if (_feature.showTitle()) {
            title.setText(_feature.getName());
            title.setTextColor(foregroundColor);
        } else {
            title.setVisibility(View.GONE);
        }

        if (_feature.hasSetInfo()) {
            _info.setTextColor(foregroundColor);
        } else {
            _info.setVisibility(View.GONE);
        }

        // Inflated without attaching and kept hidden until a track is selected; it is inserted
        // into the list layout below.
        _playerView = inflater.inflate(R.layout.soundcloud_player, container, false);
        _playerView.setVisibility(View.GONE);
        _progress = _playerView.findViewById(R.id.soundCloudPlayerProgress);
        _playButton = (ColorableImageButton) _playerView.findViewById(R.id.soundCloudPlayerPlayButton);
        // The play button's selected state, set by showPlaying and showStopped, tells onPlayClick
        // whether to pause.
        _playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPlayClick();
            }
        });

        _seekBar = (SeekBar) _playerView.findViewById(R.id.soundCloudPlayerSeekBar);
        _title = (TextView) _playerView.findViewById(R.id.soundCloudPlayerTitle);
        _time = (TextView) _playerView.findViewById(R.id.soundCloudPlayerTime);

        final ColorableImageButton soundCloudButton = (ColorableImageButton) _playerView.findViewById(R.id.soundCloudPlayerSoundCloudButton);
        soundCloudButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSoundCloudClick();
            }
        });

        final ColorableImageButton shareButton = (ColorableImageButton) _playerView.findViewById(R.id.soundCloudPlayerShareButton);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShareClick();
            }
        });

        _autoplayButton = (Button) _playerView.findViewById(R.id.soundCloudPlayerAutoplayButton);
        _autoplayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAutoplayClick();
            }
        });

        final View playerTop = _playerView.findViewById(R.id.soundCloudPlayerDividerTop);
        final View playerBottom = _playerView.findViewById(R.id.soundCloudPlayerDividerBottom);

        _title.setTextColor(foregroundColor);
        _time.setTextColor(foregroundColor);

        _playButton.setColors(colors);

        soundCloudButton.setColorFilter(_feature.getLogoColor(), PorterDuff.Mode.MULTIPLY);

        if (_feature.hasShare()) {
            shareButton.setColors(colors);
        } else {
            shareButton.setVisibility(View.INVISIBLE);
        }

        _seekBar.setOnSeekBarChangeListener(this);
        // The seek bar works in thousandths of the duration; onProgressChanged and updateTime both
        // convert with this 1000 scale.
        _seekBar.setMax(1000);
        // On API 16 and above the current thumb is tinted in place; older versions load a
        // replacement thumb drawable, tint it and install it.
        if (Build.VERSION.SDK_INT >= 16) {
            _seekBar.getThumb().setColorFilter(foregroundColor, PorterDuff.Mode.MULTIPLY);
        } else {
            final Drawable thumb = getResources().getDrawable(R.drawable.player_thumb);
            if (thumb != null) {
                thumb.setColorFilter(foregroundColor, PorterDuff.Mode.MULTIPLY);
                _seekBar.setThumb(thumb);
            }
        }

        _seekBar.getProgressDrawable().setColorFilter(foregroundColor, PorterDuff.Mode.MULTIPLY);

        final int dividerColor = colors.getButtonNormal();
        playerTop.setBackgroundColor(dividerColor);
        playerBottom.setBackgroundColor(dividerColor);

        _autoplayButton.setTextColor(colors.getButtonText());
        setBackground(_autoplayButton, colors.getButtonBackgroundDrawable());

        // Only syncs the button's selected state, because the value equals _autoplay and so
        // nothing is written back.
        setAutoplay(_autoplay);

        final ViewGroup autoplayHolder = (ViewGroup)_autoplayButton.getParent();
        autoplayHolder.getChildAt(1).setVisibility(View.GONE);

        // With three children, for example, a BOTTOM player goes at index 3 after all of them, and
        // any other type at index 2, just before the last child.
        final int playerIndex = _feature.getPlayerType() == SoundCloud.PlayerType.BOTTOM ? listFragmentView.getChildCount() : listFragmentView.getChildCount() - 1;
        listFragmentView.addView(_playerView, playerIndex, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The whole list layout is wrapped in a swipe-refresh layout that becomes the fragment's
        // root. Its canChildScrollUp override means a pull refreshes only when the list is at its
        // top.
        _swipeRefreshLayout = new ListFragmentSwipeRefreshLayout(container.getContext());
        // -1 is MATCH_PARENT for both width and height.
        _swipeRefreshLayout.addView(listFragmentView, -1, -1);
        _swipeRefreshLayout.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        _swipeRefreshLayout.setOnRefreshListener(this);
        _swipeRefreshLayout.setBackgroundColor(colors.getBackground());
        // The refresh spinner cycles through these four feature colors.
        _swipeRefreshLayout.setColorSchemeColors(
                colors.getHeader(),
                colors.getButtonSelected(),
                colors.getButtonPressed(),
                foregroundColor);

        return _swipeRefreshLayout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Created here rather than in onAttach because the TrackAdapter constructor needs
        // getActivity() and getString.
        _adapter = new TrackAdapter();
        setListAdapter(_adapter);
        setEmptyText(RichTextUtils.stringWithColor(getString(R.string.feature_feed_empty), _feature.getColors().getForeground()));

        // The first load hides the list behind the progress view and disables swipe refresh until
        // onResponse runs.
        update(true);
    }

    @Override
    public void onStart() {
        super.onStart();

        final Context context = getActivity();
        // Starting the service as well as binding it keeps it running after onStop unbinds, so
        // playback can continue while this fragment is stopped.
        final Intent mediaServiceIntent = new Intent(context, MediaService.class);
        context.startService(mediaServiceIntent);
        context.bindService(mediaServiceIntent, _mediaServiceConnection, Context.BIND_AUTO_CREATE);

        final IntentFilter playerFilter = new IntentFilter();
        playerFilter.addAction("com.quavaren.media.BUFFERING");
        playerFilter.addAction("com.quavaren.media.PLAYING");
        playerFilter.addAction("com.quavaren.media.PAUSED");
        playerFilter.addAction("com.quavaren.media.STOPPED");
        // The receiver filters events further by stream URL, so broadcasts about other streams
        // only reset the player display.
        LocalBroadcastManager.getInstance(context).registerReceiver(_playerReceiver, playerFilter);

        // A load that onStop cancelled before its response arrived is issued again.
        if (_reloadOnStart) {
            _reloadOnStart = false;
            update(false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stops the once-a-second time updates so nothing touches the player views while stopped.
        _handler.removeCallbacks(_playerUpdater);

        if (_trackRequest != null) {
            // Evaluated before cancel so that a request still waiting for its response is
            // remembered and repeated by onStart.
            _reloadOnStart = !_trackRequest.hasHadResponseDelivered();
            _trackRequest.cancel();
            _trackRequest = null;
        }

        // Token and favorite requests are tagged with this fragment, so this cancels them as a
        // group.
        _volleyProvider.getRequestQueue().cancelAll(this);

        final Context context = getActivity();
        // Unbinds only when a connection has been delivered; setting the field to null makes later
        // playback calls return early.
        if (_mediaService != null) {
            context.unbindService(_mediaServiceConnection);
            _mediaService = null;
        }

        LocalBroadcastManager.getInstance(context).unregisterReceiver(_playerReceiver);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 7372 is the request code addFavorite uses to start the connect activity; only an OK
        // result that carries the connect extra goes on to the token exchange.
        if (requestCode == 7372 && resultCode == Activity.RESULT_OK
                && data != null && data.hasExtra("com.quavaren.wallaby.SOUNDCLOUD_CONNNECT_RESULT")) {
            final String code = SoundCloudUtil.getCodeFromConnectResponse(data.getStringExtra("com.quavaren.wallaby.SOUNDCLOUD_CONNNECT_RESULT"));
            if (!TextUtils.isEmpty(code)) {
                // Exchanges the connect code for a token, stores its JSON, and retries the
                // favorite for the pending track; a failure shows an alert instead.
                final Request<?> request = new SoundCloudToken.SoundCloudTokenRequest(_feature.getClientId(), _feature.getClientSecret(), code,
                        new Response.Listener<SoundCloudToken>() {
                            @Override
                            public void onResponse(SoundCloudToken token) {
                                _soundCloudToken = token;
                                _preferences.edit().putString("soundcloudtoken",
                                        token.getJsonObject().toString()).apply();
                                if (_sharingTrack != null) {
                                    addFavorite(_sharingTrack);
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        AlertDialogFragment.newInstance(R.string.feature_soundcloud_unable_to_authenticate, false)
                                .show(getChildFragmentManager(), "alert");
                    }
                });

                request.setTag(this);
                _volleyProvider.getRequestQueue().add(request);
            }
        } else {
            // Any other result, such as a cancelled connect, drops the pending favorite.
            _sharingTrack = null;
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Selecting a row shows the player and, when the service is bound, starts the track at
        // once.
        selectTrack(position);
    }

    @Override
    public void onRefresh() {
        // Reloads without the progress view, so the list stays visible while the refresh spinner
        // runs.
        update(false);
    }

    @Override
    public void onClick(View v) {
        // Both row buttons share this listener and carry their track in the tag that getView sets;
        // any view other than the SoundCloud button is treated as share.
        if (v.getId() == R.id.soundCloudSoundCloudButton) {
            final SoundCloudTrack track = (SoundCloudTrack)v.getTag();
            showWebsite(track.getPermalinkUrl());
        } else {
            doShare((SoundCloudTrack)v.getTag());
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Reacts only to user drags once media is loaded. For example, progress 250 with a
        // duration of 200000 ms seeks to 250*200000/1000 = 50000 ms; the product is computed as a
        // long because duration is long.
        if (fromUser && _mediaService != null && _isMediaInitialized) {
            final long duration = _mediaService.getDuration();
            final long newposition = progress * duration / 1000L;
            _mediaService.seekTo((int)newposition);
            updateTime();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        // A failure that carries cached data shows that data as a normal response; if the cache
        // holds the wrong type, the underlying cause is logged instead.
        if (volleyError instanceof VolleyErrorWithCachedResponse) {
            final VolleyErrorWithCachedResponse errorResponse =
                    (VolleyErrorWithCachedResponse)volleyError;

            try {
                onResponse((List<SoundCloudTrack>)errorResponse.response);
                return;
            } catch (ClassCastException e) {
                Log.e(TAG, "Cached data was not of correct type: " + e.getMessage(), e);
                volleyError = (VolleyError)errorResponse.getCause();
            }
        }

        Log.e(TAG, "Error loading tracks: " + volleyError.getMessage(), volleyError);
        // On a real failure an empty list still goes through onResponse, so the progress view is
        // hidden and the empty text is shown.
        onResponse(new ArrayList<SoundCloudTrack>(0));
    }

    @Override
    public void onResponse(List<SoundCloudTrack> response) {
        // Fills the adapter, stops the refresh spinner, re-enables swipe, and shows the list,
        // animated only when the fragment is resumed.
        _adapter.setData(response);
        if (!_isInScroller) {
            _swipeRefreshLayout.setRefreshing(false);
            _swipeRefreshLayout.setEnabled(true);
            if (isResumed()) {
                setListShown(true);
            } else {
                setListShownNoAnimation(true);
            }

            // The total covers the whole response, not only the rows kept after the limit. For
            // example, tracks of 3600000 and 1500000 ms add up to 5100000 ms, shown as 1h 25m.
            if (_feature.hasSetInfo()) {
                long duration = 0;
                for (SoundCloudTrack track : response) {
                    duration += track.getDuration();
                }
                _info.setText(getString(R.string.feature_soundcloud_info_format, response.size(), formatInfoTime(duration)));
            }

            // Make sure view created
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    // Play if not already playing
                    checkMediaStatus();
                }
            });
        } else if (_readyListener != null) {
            _readyListener.onListFeatureReady(this, _feature, _adapter);
        }
    }

    @Override
    public void setOnListFeatureReadyListener(OnListFeatureReadyListener listener) {
        _readyListener = listener;
    }

    public void onPlayClick() {
        // Does nothing until the service is bound and a track has been selected.
        if (_mediaService == null || _linkUri == null) {
            return;
        }

        // A selected button means the track is playing, so the click pauses; otherwise the click
        // loads the stream the first time, or resumes it.
        if (_playButton.isSelected()) {
            MediaService.pause(getActivity());
        } else if (!_isMediaInitialized) {
            _isMediaInitialized = true;
            MediaService.playPodcast(getActivity(), Uri.parse(_linkUri), _track.getTitle());
        } else {
            MediaService.resume(getActivity());
        }
    }

    public void onAutoplayClick() {
        // setAutoplay stores the new value, and the broadcast lets other screens learn of the
        // setting change.
        setAutoplay(!_autoplay);
        AppSettings.broadcastSettingChange(getActivity(), AppSettings.SettingType.AUTOPLAY_AUDIO, _autoplay);
    }

    public void onSoundCloudClick() {
        if (_track != null) {
            showWebsite(_track.getPermalinkUrl());
        }
    }

    public void onShareClick() {
        if (_track != null) {
            doShare(_track);
        }
    }

    private void doShare(SoundCloudTrack item) {
        // Opens the share chooser with an extra SoundCloud option, whose handler adds the track as
        // a favorite.
        _shareProvider.shareItem(item, getString(R.string.feature_soundcloud_share_on_soundcloud), new ShareUtil.CustomShareHandler() {
            @Override
            public void onShareItem(Shareable item) {
                addFavorite((SoundCloudTrack)item);
            }
        });
    }

    /**
     * Takes one of three paths. Without a valid token it starts the connect activity; with an
     * expired token it refreshes the token and calls itself again; otherwise it sends the favorite
     * request. Because a failed refresh or a 401 clears the token, the retry falls into the
     * connect path instead of looping.
     */
    private void addFavorite(final SoundCloudTrack track) {
        Request<?> request;
        if (_soundCloudToken == null || !_soundCloudToken.isValid()) {
            _sharingTrack = track;
            final String uri = SoundCloudUtil.getConnectUrl(_feature.getClientId());
            final FeatureColors colors = _feature.getColors();
            final Bundle args = WebLinkFragment.createArguments(uri, colors.getBackground(),
                    colors.getForeground(), "quavaren://oauth/soundcloud", "com.quavaren.wallaby.SOUNDCLOUD_CONNNECT_RESULT");

            // When nested, the parent fragment starts the activity; otherwise this fragment does.
            // Both use request code 7372, which onActivityResult checks.
            Fragment parent = getParentFragment();
            if (parent != null) {
                parent.startActivityForResult(FragmentContainerActivity.createIntent(
                        getActivity(), WebLinkFragment.class.getName(), args),
                        7372);
            } else {
                startActivityForResult(FragmentContainerActivity.createIntent(
                        getActivity(), WebLinkFragment.class.getName(), args),
                        7372);
            }
        } else if (_soundCloudToken.isExpired()) {
            request = new SoundCloudToken.SoundCloudTokenRequest(_feature.getClientId(), _feature.getClientSecret(), _soundCloudToken,
                    new Response.Listener<SoundCloudToken>() {
                        @Override
                        public void onResponse(SoundCloudToken token) {
                            _soundCloudToken = token;
                            _preferences.edit().putString("soundcloudtoken",
                                    token.getJsonObject().toString()).apply();
                            addFavorite(track);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    Log.e(TAG, "Error while refreshing SoundCloud token: " + volleyError.getMessage(), volleyError);
                    clearSoundCloudToken();
                    addFavorite(track);
                }
            });

            request.setTag(this);
            _volleyProvider.getRequestQueue().add(request);
        } else {
            request = new SoundCloudUtil.SoundCloudAddFavoriteRequest(_soundCloudToken, track.getId(),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Toast.makeText(getActivity(), R.string.feature_soundcloud_favorite_added, Toast.LENGTH_LONG).show();
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // A 401 means the stored token was rejected, so it is cleared and the retry
                    // goes through the connect flow; any other error shows an alert.
                    if (volleyError.networkResponse != null && volleyError.networkResponse.statusCode == 401) {
                        Log.w(TAG, "Unexpected authorization error while adding favorite to SoundCloud: " + volleyError.getMessage(), volleyError);
                        clearSoundCloudToken();
                        addFavorite(track);
                    } else {
                        Log.e(TAG, "Error adding favorite to SoundCloud: " + volleyError.getMessage(), volleyError);
                        AlertDialogFragment.newInstance(R.string.feature_soundcloud_unable_to_favorite, false)
                                .show(getChildFragmentManager(), "alert");
                    }
                }
            });

            request.setTag(this);
            _volleyProvider.getRequestQueue().add(request);
        }
    }

    private void clearSoundCloudToken() {
        // Clears both the in-memory token and its stored copy, so neither onAttach nor addFavorite
        // sees it again.
        _soundCloudToken = null;
        _preferences.edit().remove("soundcloudtoken").apply();
    }

    private void showWebsite(String url) {
        // EXTERNAL opens the URL in whatever app can view it, or shows an alert when none can;
        // every other display type shows a WebLinkFragment through the host.
        final Feature.DetailDisplayType displayType = _feature.getContentDisplayType();
        if (displayType == Feature.DetailDisplayType.EXTERNAL) {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(intent);
            } else {
                AlertDialogFragment.newInstance(R.string.feature_feed_no_activity, false)
                        .show(getChildFragmentManager(), "alert");
            }
        } else {
            final FeatureColors colors = _feature.getColors();
            _featureSupport.showFeatureContentFragment(_feature, displayType,
                    WebLinkFragment.newInstance(url, colors.getBackground(), colors.getForeground()));
        }
    }

    private void update(boolean showProgress) {
        // The progress view is only shown for list-mode loads that ask for it; refreshes keep the
        // list visible.
        if (!_isInScroller) {
            if (showProgress) {
                if (isResumed()) {
                    setListShown(false);
                } else {
                    setListShownNoAnimation(false);
                }

                // Disable swipe refresh until loading completes
                _swipeRefreshLayout.setEnabled(false);
            }
        }

        // Only if not already updating
        if (_trackRequest == null || _trackRequest.hasHadResponseDelivered()) {
            // The limit's sign only selects single view mode, so for example -1 still requests 1
            // track; the fragment acts as both listener and error listener.
            _trackRequest = new SoundCloudTrack.SoundCloudTrackListRequest(_trackListUrl, Math.abs(_feature.getLimit()), this, this);
            _volleyProvider.getRequestQueue().add(_trackRequest);
        }
    }

    private void selectTrack(int index) {
        // An empty list ignores the selection.
        final int size = _adapter.getCount();
        if (size == 0) {
            return;
        }

        // An out-of-range index falls back to the first row; with 4 rows, for example, index 7
        // selects row 0.
        if (index >= size || index < 0) {
            index = 0;
        }

        _selectedIndex = index;
        _track = _adapter.getItem(index);
        _linkUri = _track.getStreamUrl(_feature.getClientId());

        // The player views exist only outside scroller mode; each new track resets the time text
        // and the seek position.
        if (_playerView != null) {
            _playerView.setVisibility(View.VISIBLE);
            _title.setText(_track.getTitle());
            _time.setText(R.string.video_default_time);
            _seekBar.setProgress(0);
        }

        final Bundle args = makeArguments(_feature, _isInScroller);
        NowPlayingBroadcast.sendNowPlayingBroadcast(getActivity(), _feature, SoundCloudFragment.class.getName(), args, _track.getTitle(), _track.getTitle(), null);

        // When bound, playback starts now; otherwise _autostart defers it until checkMediaStatus
        // runs on connection.
        if (_mediaService != null) {
            _autostart = false;
            _isMediaInitialized = true;
            MediaService.playPodcast(getActivity(), Uri.parse(_linkUri), _track.getTitle());
        } else {
            _isMediaInitialized = false;
            _autostart = true;
        }
    }

    private void checkMediaStatus() {
        // Only podcast-type streams in the service are considered; anything else leaves the player
        // as it is.
        if (_mediaService == null || _mediaService.getStreamType() != MediaService.StreamType.PODCAST) {
            return;
        }

        final String playingStream = _mediaService.getStreamUrl();
        // The service holds the selected stream: show it playing, or sync the stopped state and
        // start or resume it if a start was deferred.
        if (_linkUri != null && _linkUri.equals(playingStream)) {
            if (_mediaService.isPlaying()) {
                _autostart = false;
                _isMediaInitialized = true;
                showPlaying(_mediaService.isBuffering());
            } else {
                /* Don't allow play if the service is in an unresumable state */
                _isMediaInitialized = _mediaService.isPaused();
                showStopped();

                if (_isMediaInitialized) {
                    updateTime(); // Update current position
                    if (_autostart) {
                        _autostart = false;
                        MediaService.resume(getActivity());
                    }
                } else if (_autostart) {
                    _autostart = false;
                    _isMediaInitialized = true;
                    MediaService.playPodcast(getActivity(), Uri.parse(_linkUri), _track.getTitle());
                }
            }
        } else if (_linkUri != null && _autostart) {
            _autostart = false;
            _isMediaInitialized = true;
            MediaService.playPodcast(getActivity(), Uri.parse(_linkUri), _track.getTitle());
        } else if (_adapter != null) {
            // Try to select track in list
            final String clientId = _feature.getClientId();
            // With nothing selected, the first row whose stream URL matches what the service plays
            // is selected, and the loop stops there.
            for (int position = 0; position < _adapter.getCount(); position++) {
                final SoundCloudTrack track = _adapter.getItem(position);
                if (playingStream.equals(track.getStreamUrl(clientId))) {
                    selectTrack(position);
                    return;
                }
            }
        }
    }

    private void showPlaying(boolean isBuffering) {
        // While buffering, the progress spinner shows and the time updater is not started; once
        // playing, the updater starts and the spinner hides.
        if (!_isInScroller) {
            _playButton.setSelected(true);
            if (isBuffering) {
                _progress.setVisibility(View.VISIBLE);
            } else {
                // Start updating
                _handler.post(_playerUpdater);
                _progress.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void showStopped() {
        // Stops the periodic time updates and returns the button to its play state.
        if (!_isInScroller) {
            _handler.removeCallbacks(_playerUpdater);
            _playButton.setSelected(false);
            _progress.setVisibility(View.INVISIBLE);
        }
    }

    private void updateTime() {
        // Returns early in scroller mode, before the service is bound, or before the player views
        // exist.
        if (_isInScroller || _mediaService == null || _seekBar == null) {
            return;
        }

        final int position = _mediaService.getCurrentPosition();
        final int duration = _mediaService.getDuration();
        // A zero duration is skipped, which also avoids dividing by it. For example, position
        // 30000 of 120000 ms sets progress 250 and shows the 90000 ms that remain.
        if (duration > 0) {
            final long pos = 1000L * position / duration;
            _seekBar.setProgress((int)pos);
            _time.setText(Formats.formatTime(Math.max(duration - position, 0)));
        }
    }

    private void setAutoplay(boolean autoplay) {
        // The button is always synced; the preference is written only when the value actually
        // changes.
        if (_autoplayButton != null) {
            _autoplayButton.setSelected(autoplay);
        }

        if (autoplay != _autoplay) {
            _autoplay = autoplay;
            if (_mainSharedPreferences != null) {
                AudioRssFeed.setAudioAutoPlayEnabled(_mainSharedPreferences, autoplay);
            }
        }
    }

    /**
     * Format time in milliseconds to duration string.
     * 
     * @param time time in milliseconds
     * @return readable string including hours and minutes only
     */
    private static String formatInfoTime(long time) {
        // Minutes are what is left after whole hours, and seconds are dropped. For example,
        // 7260000 ms gives 2 hours and 121-120 = 1 minute, so "2h 1m", while 2700000 ms gives
        // "45m".
        final long hours = TimeUnit.MILLISECONDS.toHours(time);
        final long minutes = TimeUnit.MILLISECONDS.toMinutes(time)
                - TimeUnit.HOURS.toMinutes(hours);
        return hours > 0
                ? String.format(Locale.US, "%dh %dm", hours, minutes)
                : minutes + "m";
    }

    /**
     * Determines if the ListView can scroll up.
     *
     * @param listView the ListView views
     * @return true if the ListView views can scroll up
     */
    private static boolean canListViewScrollUp(ListView listView) {
        boolean canScroll = false;
        // API 14 and above ask the view directly. Older versions treat the list as scrolled when
        // the first row is not row 0 or its top sits above the padding, and an empty list counts
        // as not scrollable.
        if (Build.VERSION.SDK_INT >= 14) {
            canScroll = ViewCompat.canScrollVertically(listView, -1);
        } else if (listView.getChildCount() > 0) {
            if (listView.getFirstVisiblePosition() > 0
                    || listView.getChildAt(0).getTop() < listView.getPaddingTop()) {
                canScroll = true;
            }
        }

        return canScroll;
    }

    @SuppressWarnings("deprecation")
    @TargetApi(16)
    private static void setBackground(View view, Drawable drawable) {
        // Calls the deprecated setter below API 16, where setBackground does not exist.
        if(Build.VERSION.SDK_INT < 16) {
            view.setBackgroundDrawable(drawable);
        } else {
            view.setBackground(drawable);
        }
    }

    private class ListFragmentSwipeRefreshLayout extends SwipeRefreshLayout {
        public ListFragmentSwipeRefreshLayout(Context context) {
            super(context);
        }

        /**
         * Only allows a 'swipe-to-refresh' when the visible list is at its top.
         */
        @Override
        public boolean canChildScrollUp() {
            // A hidden list, for example while the progress view is shown, never blocks the pull
            // gesture.
            final ListView listView = getListView();
            return listView.getVisibility() == View.VISIBLE && canListViewScrollUp(listView);
        }
    }

    /**
     * Caches a row's child views in the row's tag and colors them once, when it is created, so
     * recycled rows keep their styling.
     */
    private static class Holder {
        TextView title;
        TextView time;
        TextView plays;
        TextView favorites;
        TextView date;
        ImageButton soundCloudButton;
        ColorableImageButton shareButton;

        public static Holder get(View v, SoundCloud feature, View.OnClickListener onClickListener) {
            // A row that already carries a Holder reuses it; a new row gets one built, which also
            // stores itself as the tag.
            return v.getTag() instanceof Holder
                ? (Holder)v.getTag() : new Holder(v, feature, onClickListener);
        }

        private Holder(View v, SoundCloud feature, View.OnClickListener onClickListener) {
            soundCloudButton = (ImageButton)v.findViewById(R.id.soundCloudSoundCloudButton);
            // Buttons inside a list row are made non-focusable so that the row itself still
            // receives list item clicks.
            soundCloudButton.setFocusable(false);
            soundCloudButton.setOnClickListener(onClickListener);
            title = (TextView)v.findViewById(R.id.soundCloudTrackTitle);
            time = (TextView)v.findViewById(R.id.soundCloudTime);
            plays = (TextView)v.findViewById(R.id.soundCloudPlays);
            favorites = (TextView)v.findViewById(R.id.soundCloudFavorites);
            date = (TextView)v.findViewById(R.id.soundCloudDate);
            shareButton = (ColorableImageButton)v.findViewById(R.id.soundCloudShare);
            shareButton.setFocusable(false);
            shareButton.setOnClickListener(onClickListener);

            final FeatureColors colors = feature.getColors();
            final int foregroundColor = colors.getForeground();
            soundCloudButton.setColorFilter(feature.getLogoColor(), PorterDuff.Mode.MULTIPLY);
            title.setTextColor(foregroundColor);
            time.setTextColor(foregroundColor);

            if (feature.hasDate()) {
                date.setTextColor(foregroundColor);
            } else {
                date.setVisibility(View.INVISIBLE);
            }

            if (feature.hasShare()) {
                shareButton.setColors(colors);
            } else {
                shareButton.setVisibility(View.INVISIBLE);
            }

            setTextAndDrawablesColor(plays, foregroundColor);
            setTextAndDrawablesColor(favorites, foregroundColor);

            v.setTag(this);
        }

        private static void setTextAndDrawablesColor(TextView v, int color) {
            v.setTextColor(color);
            for (Drawable drawable : v.getCompoundDrawables()) {
                if (drawable != null) {
                    // mutate keeps the tint from spreading to other views that share the same
                    // drawable state.
                    drawable.mutate();
                    drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
                }
            }
        }
    }

    /**
     * Holds the tracks for both the list view and scroller mode; as an inner class it reads
     * _feature and _isSingleViewMode directly.
     */
    private class TrackAdapter extends ArrayAdapter<SoundCloudTrack>
            implements DateAdapterInterface {

        private final LayoutInflater _inflater;
        private final String _timeFormat;

        public TrackAdapter() {
            super(getActivity(), 0);
            _inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            _timeFormat = getString(R.string.feature_soundcloud_time_format);
        }

        public void setData(List<SoundCloudTrack> data) {
            // The adapter is cleared first, so null data leaves it empty.
            clear();
            if (data == null) {
                return;
            }

            // A limit of 0 keeps every track; otherwise the first |limit| are kept, so limit -3 on
            // 10 tracks keeps 3, and single view mode keeps 1.
            int limit = _isSingleViewMode
                    ? 1 : Math.abs(_feature.getLimit());

            if (limit == 0) {
                // ArrayAdapter.addAll exists only from API 11, so older versions add the items one
                // at a time.
                if (Build.VERSION.SDK_INT >= 11) {
                    addAll(data);
                } else {
                    for (SoundCloudTrack item : data) {
                        add(item);
                    }
                }
            } else {
                for (int index = 0; index < data.size() && index < limit; index++) {
                    add(data.get(index));
                }
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            if (rowView == null) {
                rowView = _inflater.inflate(R.layout.soundcloud_list_item, parent, false);
            }

            // The fragment itself is passed as the buttons' click listener; onClick then reads the
            // track from the tag set below.
            final Holder holder = Holder.get(rowView, _feature, SoundCloudFragment.this);

            final SoundCloudTrack item = getItem(position);
            holder.title.setText(item.getTitle());
            holder.time.setText(String.format(Locale.US, _timeFormat, Formats.formatTime(item.getDuration())));
            holder.plays.setText(String.valueOf(item.getPlaybackCount()));
            holder.favorites.setText(String.valueOf(item.getFavoriteCount()));
            holder.date.setText(DATE_FORMAT.format(item.getDate()));
            holder.soundCloudButton.setTag(item);

            // A hidden share button is never clicked, so it gets no tag.
            if (holder.shareButton.getVisibility() == View.VISIBLE) {
                holder.shareButton.setTag(item);
            }

            return rowView;
        }

        @Override
        public Date getDateForItem(int position) {
            // Gives date-aware consumers of DateAdapterInterface the same date the row displays.
            return getItem(position).getDate();
        }
    }

    /**
     * Handler to monitor MediaService
     */
    private final Handler _handler = new Handler();

    /**
     * Updates the player time display while the player is playing.
     */
    private final Runnable _playerUpdater = new Runnable() {
        // Clearing queued copies before reposting stops repeated showPlaying calls from starting
        // several chains; the runnable repeats every second until showStopped or onStop removes
        // it.
        @Override
        public void run() {
            _handler.removeCallbacks(this);
            updateTime();
            _handler.postDelayed(this, 1000);
        }
    };

    /**
     * Connection to the media service
     */
    private ServiceConnection _mediaServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // On connection the UI is synced with whatever the service already plays, and any
            // start deferred by selectTrack is carried out.
            _mediaService = ((MediaService.LocalBinder)iBinder).getService();
            checkMediaStatus();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clears the reference so that later playback calls return early.
            _mediaService = null;
        }
    };

    /**
     * Broadcast receiver for media service intents
     */
    private BroadcastReceiver _playerReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Events that arrive before binding or selection, or that name another stream, only
            // reset the player to its stopped state.
            if (_mediaService == null || _linkUri == null || !_linkUri.equals(intent.getStringExtra("com.quavaren.media.STREAM_URL"))) {
                Log.d(TAG, "Player Broadcast NO MATCH " + intent.getAction() + " got " + intent.getStringExtra("com.quavaren.media.STREAM_URL") + " instead of " + _linkUri);
                showStopped();
                return;
            }

            switch (intent.getAction()) {
                case "com.quavaren.media.PLAYING":
                    _isMediaInitialized = true;
                    // A pending restart position is applied once, on the first PLAYING or
                    // BUFFERING event.
                    if (_restartPosition > 0) {
                        _mediaService.seekTo(_restartPosition);
                        _restartPosition = 0;
                    }

                    showPlaying(false);
                    break;
                case "com.quavaren.media.BUFFERING":
                    _isMediaInitialized = true;
                    if (_restartPosition > 0) {
                        _mediaService.seekTo(_restartPosition);
                        _restartPosition = 0;
                    }

                    showPlaying(true);
                    break;
                case "com.quavaren.media.PAUSED":
                    showStopped();
                    break;
                case "com.quavaren.media.STOPPED":
                    // Advances only after natural completion with autoplay on, and never past the
                    // last row: with 5 rows, index 3 moves to 4, while index 4 stops.
                    if (intent.getBooleanExtra("com.quavaren.media.WAS_COMPLETED", false) && _autoplay
                            && _selectedIndex < _adapter.getCount()-1) {
                        // Track finished, autoplay
                        _isMediaInitialized = false;
                        selectTrack(_selectedIndex+1);
                        break;
                    }
                    _isMediaInitialized = false;
                    showStopped();
                    break;
            }
        }
    };
}
