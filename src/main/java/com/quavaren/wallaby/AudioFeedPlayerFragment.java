/*
 * Shows one audio item from a feed list, plays it and lets the user move through the list,
 * download the item, mark it as a favorite and share it. Playback is started, paused and resumed
 * through static MediaService commands. The fragment also binds to MediaService to query position,
 * duration and state, and it learns of state changes from local broadcasts matched against the
 * current link. A DownloadService binding and DownloadManager records decide whether the item
 * plays from a finished local file or from its stream link. Lifecycle order matters: onCreate
 * reads arguments, onCreateView binds views through inject, onActivityCreated selects the first
 * item, and onStart binds the services and registers the receivers. If the media service is not
 * yet bound when an item is selected, a pending autostart flag is left for checkMediaStatus to act
 * on once the connection arrives.
 */
package com.quavaren.wallaby;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.media.MediaService;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.view.ProgressRingController;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.feature.AppSettings;
import com.quavaren.wallaby.feature.AudioRssFeed;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.XmlTagSettings;
import com.quavaren.wallaby.util.NowPlayingBroadcast;
import com.talvetix.util.Formats;
import com.talvetix.view.AlertDialogFragment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

/**
 * A fragment that takes seek-bar drags, taps on the download progress ring and download service
 * callbacks on itself, so all of them can read and change the same playback and download fields
 * directly.
 */
public class AudioFeedPlayerFragment extends Fragment implements
        SeekBar.OnSeekBarChangeListener, ProgressRingController.OnClickListener, DownloadService.DownloadServiceListener {

    private static final String TAG = AudioFeedPlayerFragment.class.getSimpleName();

    /**
     * Key in the private "settings" preferences that stores the autoplay choice, so a new instance
     * of the fragment starts with the last value the user picked.
     */
    private static final String AUDIO_AUTO_PLAY = "com.quavaren.wallaby.AUDIO_AUTO_PLAY";

    /**
     * These four keys serve both the creation arguments and the saved instance state, so onCreate
     * can read its setup from either bundle.
     */
    private static final String ARG_FEATURE =
            "com.quavaren.wallaby.Feature";
    private static final String ARG_ITEMS =
            "com.quavaren.wallaby.Items";
    private static final String ARG_SELECTED_INDEX =
            "com.quavaren.wallaby.SelectedIndex";
    private static final String ARG_IS_FULL_SCREEN =
            "com.quavaren.wallaby.FullScreen";

    /**
     * View fields are filled by inject in onCreateView and set back to null by reset in
     * onDestroyView. The subtitle, overlay, author, previous, date, elapsed, next, feature-title,
     * image and divider views are looked up as optional and stay null when the inflated layout
     * lacks them.
     */
    TextView _time;
    TextView _subtitle;
    ImageView _overlay;
    TextView _author;
    TextView _title;
    ColorableImageButton _previousButton;
    ColorableImageButton _shareButton;
    TextView _date;
    View _progress;
    TextView _elapsedTime;
    ColorableImageButton _nextButton;
    Button _downloadButton;
    TextView _featureTitle;
    ColorableImageButton _favoriteButton;
    View _downloadProgressContainer;
    NetworkImageView _image;
    View _playerTop;
    ColorableImageButton _playButton;
    SeekBar _seekBar;
    View _playerBottom;
    Button _autoplayButton;

    private AudioRssFeed _feature;
    private boolean _isFullScreen;
    private ArrayList<FeedItem> _items;
    private int _selectedIndex;
    /**
     * The item at _selectedIndex. It is set only by selectItem and is read by every playback,
     * download, favorite and share action.
     */
    private FeedItem _item;
    /**
     * Source handed to the media service: the local file path of a finished download, or else the
     * item's media link.
     */
    private String _link;
    private String _linkUri;
    /**
     * DownloadManager record for the current item, or null when the item has no download, finished
     * or in progress.
     */
    private DownloadManager.Download _download;
    /**
     * Set when an item is selected while the media service is unbound; checkMediaStatus clears it
     * and starts or resumes playback once the service connects.
     */
    private boolean _autostart = false;
    /**
     * True once the media service has been told to load the current link. onPlayClick uses it to
     * choose between starting the link and resuming it; it is cleared when a broadcast shows the
     * player stopped or playing something else.
     */
    private boolean _isMediaInitialized = false;
    /**
     * Position in milliseconds to seek to when the next PLAYING broadcast arrives. Zero means no
     * seek, and the PLAYING handler resets it to zero after using it.
     */
    private int _restartPosition = 0;
    /**
     * Last position read by updateTime. onPlayClick copies it into _restartPosition so that
     * replaying a stopped item continues from where the display left off.
     */
    private int _lastPosition = 0;
    /**
     * File names that the download service reports as in progress. The set is replaced on
     * connection and then kept current by the start, complete and cancel callbacks.
     */
    private HashSet< String > _activeDownloads = new HashSet< String >( 0 );
    /**
     * When true, a track that finishes on its own moves playback to the next item.
     */
    private boolean _autoplay;
    private DownloadService _downloadService;
    private ShareProvider _shareProvider;
    private VolleyProvider _volleyProvider;
    private DownloadManager _downloadManager;
    private SimpleDateFormat _dateFormat;
    private EventTrackerInterface _eventTracker;
    private ProgressRingController _downloadProgressController;
    private FavoriteManager _favoriteManager;
    private AudioFeedScrollerFragment _scrollerFragment;
    private SharedPreferences _sharedPreferences;
    private MediaService _mediaService;

    /**
     * Follows autoplay changes broadcast through AppSettings, including the broadcast this
     * fragment sends itself from onAutoplayClick.
     */
    private BroadcastReceiver _settingChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive( Context context, Intent intent ) {
            // A null result means the broadcast carries no autoplay value, and the receiver then
            // changes nothing.
            Boolean isAutoPlayEnabled = AppSettings.getBooleanBroadcastValueForSetting(AppSettings.SettingType.AUTOPLAY_AUDIO, intent);
            if ( isAutoPlayEnabled != null) {
                setAutoplay( isAutoPlayEnabled );
            }
        }
    };

    private ServiceConnection _downloadServiceConnection = new ServiceConnection() {
        public void onServiceDisconnected( ComponentName name ) {
            _downloadService = null;
        }

        public void onServiceConnected( ComponentName name, IBinder service ) {
            // Takes a copy of the service's active download names, so later add and remove calls
            // change this fragment's set and not the service's collection.
            _downloadService = ( ( DownloadService.LocalBinder )service )
                    .getService();
            // update our in-progress downloads
            _activeDownloads = new HashSet< String >(_downloadService
                    .getActiveDownloads());
            // Registers for progress and state callbacks; onStop removes the listener before
            // unbinding.
            _downloadService.addDownloadServiceListener( AudioFeedPlayerFragment.this );
            // selectItem may have run before this connection, when the active set was still empty,
            // and pointed _link at the file of a download that is unfinished. If the current
            // item's download is in progress, the link goes back to the stream and the progress
            // ring is shown.
            if ( _download != null && _activeDownloads.contains( _download.fileName ) ) {
                _linkUri = _link = _item.getMediaLink();
                updatePlayerDownloadProgress( _download, true );
            }
        }
    };

    /**
     * Holds the bound media service for queries; on connection checkMediaStatus brings the play
     * button in line with the service and carries out any pending autostart.
     */
    private ServiceConnection _mediaServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected( ComponentName name ) {
            _mediaService = null;
        }

        @Override
        public void onServiceConnected( ComponentName name, IBinder service ) {
            _mediaService = ((MediaService.LocalBinder)service).getService();
            checkMediaStatus();
        }
    };

    /**
     * One receiver handles two kinds of broadcast: deletion of a downloaded file, and favorite
     * changes for this feature. onStart registers only the actions that the feature's download and
     * favorite settings allow.
     */
    private BroadcastReceiver _changeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive( Context context, Intent intent ) {
            if ( "com.quavaren.wallaby.ACTION_DOWNLOAD_DELETED".equals( intent.getAction() ) ) {
                // The receiver reacts only when the deleted file belongs to the current item's
                // download.
                if ( _download != null
                        && _download.fileName.equals( intent.getStringExtra(
                        "com.quavaren.wallaby.DOWNLOAD_FILENAME" ) ) ) {
                    if ( _mediaService != null ) {
                        // The deleted file is the loaded source if media is initialized, _link is
                        // its path and the service streams _linkUri. When it is playing, playback
                        // moves to the stream at the same position; when paused, playback stops.
                        if ( _isMediaInitialized && _download.filePath.equals( _link )
                                && _linkUri.equals( _mediaService.getStreamUrl() ) ) {
                            if ( _mediaService.isPlaying() ) {
                                // The position is captured before the switch, and the PLAYING
                                // handler seeks the stream to it.
                                _restartPosition = _mediaService.getCurrentPosition();
                                _linkUri = _link = _item.getMediaLink();
                                MediaService.playPodcast(getActivity(), Uri.parse(_link),
                                        _feature.getTitleTag().isHtml
                                                ? Html.fromHtml(_item.getTitle()).toString()
                                                : _item.getTitle(),
                                        TextUtils.isEmpty(_item.getImageLink())
                                                ? _feature.getDefaultImage()
                                                : _item.getImageLink());
                            } else {
                                _isMediaInitialized = false;
                                MediaService.stop(getActivity());
                            }
                        } else {
                            _isMediaInitialized = false;
                            MediaService.stop(getActivity());
                        }
                    }
                    // Whatever the player state, the fragment forgets the download, points back to
                    // the stream and shows the plain download button.
                    _download = null;
                    _linkUri = _link = _item.getMediaLink();
                    updatePlayerDownloadProgress( null, false );
                }
            } else {
                // it's a favorite change
                if ( _item != null && _favoriteButton != null && _favoriteManager != null ) {
                    _favoriteButton.setSelected( _favoriteManager.isFavorite( _item ) );
                }
            }
        }
    };

    /**
     * Turns media service broadcasts into button and spinner state. Only broadcasts whose stream
     * URL equals _linkUri count as belonging to the current item.
     */
    private BroadcastReceiver _playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String streamUrl = intent.getStringExtra("com.quavaren.media.STREAM_URL");
            // A broadcast for another stream, or one that arrives while the service is unbound,
            // means the current item is not loaded. The flag is cleared so the next play tap
            // starts it again.
            if ( _mediaService == null || _linkUri == null || !_linkUri.equals(streamUrl)) {
                Log.d(TAG, "Player Broadcast NO MATCH " + intent.getAction() + " got " + streamUrl + " instead of " + _linkUri);
                _isMediaInitialized = false;
                showStopped();
            } else {
                String action = intent.getAction();
                Log.d(TAG, ""+action+" restart = " + _restartPosition);

                // Buffering already counts as loaded; the spinner is shown and the position timer
                // is not started.
                if ("com.quavaren.media.BUFFERING".equals(action)) {
                    _isMediaInitialized = true;
                    showPlaying(true);
                } else if ("com.quavaren.media.PLAYING".equals(action)) {
                    _isMediaInitialized = true;

                    // A pending restart position is applied on the first PLAYING broadcast and
                    // then reset, so later PLAYING broadcasts do not seek again.
                    if (_restartPosition > 0) {
                        _mediaService.seekTo(_restartPosition);
                        _restartPosition = 0;
                    }

                    showPlaying(false);
                } else if ("com.quavaren.media.PAUSED".equals(action)) {
                    showStopped();
                } else if ("com.quavaren.media.STOPPED".equals(action)) {
                    // WAS_COMPLETED tells a track that ended on its own apart from a stop; only
                    // the former can trigger autoplay.
                    boolean finished = intent.getBooleanExtra("com.quavaren.media.WAS_COMPLETED", false);
                    // With five items, a completed track at index 3 selects index 4 and starts it.
                    // At index 4, the last, playback just shows as stopped.
                    if (finished && _autoplay && _selectedIndex < (_items.size() - 1)) {
                        _isMediaInitialized = false;
                        selectItem(_selectedIndex + 1);
                    } else {
                        _isMediaInitialized = false;
                        showStopped();
                    }
                }
            }
        }
    };

    /**
     * Create a new instance of this fragment
     *
     * @param feature The feature
     * @param items The items
     * @param selectedIndex The index of the selected item
     * @return A new instance of fragment AudioFeedPlayerFragment.
     */
    public static AudioFeedPlayerFragment newInstance( AudioRssFeed feature, ArrayList<FeedItem> items, int selectedIndex ) {
        // Same as the four-argument form with the compact player layout.
        return newInstance(feature, items, selectedIndex, false);
    }

    /**
     * Create a new instance of this fragment
     *
     * @param feature The feature
     * @param items The items
     * @param selectedIndex The index of the selected item
     * @param isFullScreen Show the full screen version if true
     * @return A new instance of fragment AudioFeedPlayerFragment.
     */
    public static AudioFeedPlayerFragment newInstance( AudioRssFeed feature, ArrayList<FeedItem> items, int selectedIndex, boolean isFullScreen ) {
        // Settings travel in the argument bundle rather than fields, so the framework can rebuild
        // the fragment with them.
        AudioFeedPlayerFragment fragment = new AudioFeedPlayerFragment();
        Bundle args = makeArguments( feature, items, selectedIndex, isFullScreen );
        fragment.setArguments( args );
        return fragment;
    }

    /**
     * Also used by selectItem to build the now-playing bundle that reopens this fragment in full
     * screen at the chosen index.
     */
    private static Bundle makeArguments(
            AudioRssFeed feature, ArrayList<FeedItem> items, int selectedIndex, boolean isFullScreen) {
        Bundle args = new Bundle( 4 );
        args.putParcelable( ARG_FEATURE, feature );
        args.putParcelableArrayList( ARG_ITEMS, items );
        args.putInt( ARG_SELECTED_INDEX, selectedIndex );
        args.putBoolean( ARG_IS_FULL_SCREEN, isFullScreen );

        return args;
    }

    @Override
    public void onAttach( Context context ) {
        super.onAttach( context );

        // The host activity must supply sharing, the Volley image loader and event tracking. A
        // failed cast is rethrown with a message that names all three interfaces.
        try {
            _shareProvider = ( ShareProvider )context;
            //noinspection CastToConcreteClass
            _volleyProvider = ( VolleyProvider )context;
            //noinspection CastToConcreteClass
            _eventTracker = ( EventTrackerInterface )context;
        } catch ( ClassCastException e ) {
            throw new ClassCastException( context.toString()
                    + " must implement " + ShareProvider.class.getSimpleName()
                    + ", " + VolleyProvider.class.getSimpleName()
                    + ", and " + EventTrackerInterface.class.getSimpleName() );
        }
    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        Bundle args;
        // onSaveInstanceState always writes ARG_FEATURE, so its presence marks a saved bundle;
        // otherwise the creation arguments are used.
        if ( savedInstanceState != null && savedInstanceState.containsKey( ARG_FEATURE ) ) {
            args = savedInstanceState;
        } else {
            args = getArguments();
        }
        Context context = getActivity();

        _feature = args.getParcelable( ARG_FEATURE );
        _items = args.getParcelableArrayList( ARG_ITEMS );
        _selectedIndex = args.getInt( ARG_SELECTED_INDEX );
        _isFullScreen = args.getBoolean( ARG_IS_FULL_SCREEN );
        // Favorites are kept per feature id, and the same id builds the broadcast action
        // registered in onStart.
        _favoriteManager = FavoriteManager.getInstance( context, _feature.getId() );
        _downloadManager = DownloadManager.getInstance( context );
        _sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Autoplay defaults to off when the preference has never been written.
        _autoplay = _sharedPreferences.getBoolean(AUDIO_AUTO_PLAY, false);

        // If a scroller was attached before this point, it is given the item list that was just
        // restored.
        if ( _scrollerFragment != null ) {
            _scrollerFragment.onItemsChanged(_items);
        }
    }

    @TargetApi( Build.VERSION_CODES.JELLY_BEAN )
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        // The full-screen layout holds the extra metadata, image and previous/next views; the
        // compact one holds the divider views.
        View view = inflater.inflate( _isFullScreen
                ? R.layout.audio_rss_feed_full_player : R.layout.audio_rss_feed_player,
                container, false );
        // The root view consumes every touch so touches do not pass to views underneath. On
        // release it calls performClick, which keeps click accessibility events firing.
        view.setOnTouchListener( new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if ( event.getActionMasked() == MotionEvent.ACTION_UP ) {
                    v.performClick();
                }
                return true;
            }
        } );

        // inject must run before any view field is used below; it also wires the button click
        // handlers.
        inject(this, view);
        FeatureColors colors = _feature.getColors();
        // Colors the feature leaves unset fall back to black text on a white background.
        int foreground = FeatureColors.getColorOrDefault( colors.getForeground(), Color.BLACK );
        int background = FeatureColors.getColorOrDefault( colors.getBackground(), Color.WHITE );

        view.setBackgroundColor( background );
        _title.setTextColor( foreground );
        _time.setTextColor( foreground );
        _playButton.setColors( colors );
        
        // Hidden buttons use INVISIBLE and not GONE, so they keep their space in the layout.
        if ( !_feature.hasFavorite() ) {
            _favoriteButton.setVisibility( View.INVISIBLE );
        } else {
            _favoriteButton.setColors( colors );
        }
        if ( !_feature.hasShare() ) {
            _shareButton.setVisibility( View.INVISIBLE );
        } else {
            _shareButton.setColors( colors );
        }
        _seekBar.setOnSeekBarChangeListener( this );
        // The seek bar works on a 0 to 1000 scale; onProgressChanged and updateTime convert
        // between that scale and milliseconds.
        _seekBar.setMax( 1000 );

        // From Jelly Bean on, the existing thumb is tinted in place. Older versions tint a fresh
        // player_thumb drawable and set it as the thumb.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
            _seekBar.getThumb().setColorFilter( foreground, PorterDuff.Mode.MULTIPLY );
        } else {
            // older api levels: tint a fresh thumb drawable and set it on the seek bar
            @SuppressWarnings( "deprecation" )
            Drawable drawable = getResources().getDrawable( R.drawable.player_thumb );
            if ( drawable != null ) {
                drawable.setColorFilter( foreground, PorterDuff.Mode.MULTIPLY );
                _seekBar.setThumb( drawable );
            }
        }
        _seekBar.getProgressDrawable().setColorFilter( foreground, PorterDuff.Mode.MULTIPLY );

        _autoplayButton.setTextColor( colors.getButtonText() );
        setBackground( _autoplayButton, colors.getButtonBackgroundDrawable() );
        // Called with the current value, this only sets the button's selected state; nothing is
        // written to preferences because the value is unchanged.
        setAutoplay( _autoplay );
        if ( _feature.hasDownload() ) {
            _downloadButton.setTextColor(colors.getButtonText());
            setBackground(_downloadButton, colors.getButtonBackgroundDrawable());
        } else {
            // hack to hide autoplay divider
            ((ViewGroup)_autoplayButton.getParent()).getChildAt(1).setVisibility(View.GONE);
        }

        // The ring shows download percent from 0 to 100, and tapping it goes to onClick, which
        // asks whether to cancel the download.
        _downloadProgressController = new ProgressRingController(
                _downloadProgressContainer,
                R.id.audioFeedPlayerDownloadProgress,
                R.id.audioFeedPlayerDownloadProgressLabel,
                true);
        _downloadProgressController.setMax(100);
        _downloadProgressController.setTextColor(foreground);
        _downloadProgressController.setProgressColors(colors.getButtonText().getDefaultColor(), colors.getButtonDisabled());
        _downloadProgressController.setOnClickListener(this);

        // The compact player colors its divider lines; full screen instead sets up the metadata
        // fields according to the feature's tag settings.
        if ( !_isFullScreen ) {
            int rule = FeatureColors.getColorOrDefault( colors.getButtonNormal(), Color.BLACK );
            _playerTop.setBackgroundColor( rule );
            _playerBottom.setBackgroundColor( rule );
        } else {
            _featureTitle.setTextColor( foreground );
            _featureTitle.setText( _feature.getName() );

            XmlTagSettings setting = _feature.getTitleTag();
            // default is visible
            if ( setting == null || !setting.isInContent ) {
                _title.setVisibility( View.GONE );
            }

            //noinspection ConstantConditions
            setting = _feature.getSubtitleTag();
            if ( setting != null && setting.isInContent ) {
                _subtitle.setTextColor( foreground );
            } else {
                _subtitle.setVisibility( View.GONE );
            }

            setting = _feature.getDateTag();
            if ( setting != null && setting.isInContent ) {
                // date is parsed, we will format it just before display
                _dateFormat = new SimpleDateFormat( setting.outputFormat, Locale.getDefault() );
                _date.setTextColor( foreground );
            } else {
                _date.setVisibility( View.GONE );
            }

            //noinspection ConstantConditions
            setting = _feature.getAuthorTag();
            if ( setting != null && setting.isInContent ) {
                _author.setTextColor( foreground );
            } else {
                _author.setVisibility( View.GONE );
            }

            _image.setScaleType( _feature.isImageScaleFill()
                    ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.CENTER_INSIDE);

            // The overlay drawable is multiplied by the background color so it matches the
            // feature's colors.
            _overlay.getDrawable().setColorFilter( background, PorterDuff.Mode.MULTIPLY );

            _previousButton.setColors( colors );
            _nextButton.setColors( colors );
            _elapsedTime.setTextColor( foreground );
        }

        return view;
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState ) {
        super.onActivityCreated( savedInstanceState );

        // The first item is selected here, after the views exist, because selectItem writes to
        // them.
        selectItem(_selectedIndex);
    }

    @Override
    public void onStart() {
        super.onStart();
        Context context = getActivity();

        if ( _feature.hasDownload() ) {
            // bind to our download service
            Intent intent = new Intent( context, DownloadService.class );
            // The download service is bound only for features with downloads, so _downloadService
            // stays null otherwise and cancelDownload skips it.
            context.bindService( intent, _downloadServiceConnection, Context.BIND_AUTO_CREATE );
        }

        // bind to media service
        Intent intent = new Intent(context, MediaService.class);
        // Starting the service as well as binding it keeps it running after onStop unbinds, so
        // playback can go on while the fragment is stopped.
        context.startService( intent );
        context.bindService(intent, _mediaServiceConnection, Context.BIND_AUTO_CREATE);


        // The filter holds only the actions that the feature's favorite and download settings
        // allow, and registration is skipped when there are none.
        IntentFilter filter = new IntentFilter();
        if ( _feature.hasFavorite() ) {
            filter.addAction( FavoriteManager.getIntentActionForId( _feature.getId() ) );
        }
        if ( _feature.hasDownload() ) {
            filter.addAction( "com.quavaren.wallaby.ACTION_DOWNLOAD_DELETED" );
        }
        if ( filter.countActions() > 0 ) {
            LocalBroadcastManager.getInstance( context ).registerReceiver( _changeReceiver, filter );
        }

        AppSettings.registerSettingChangeReceiverForSetting(context, AppSettings.SettingType.AUTOPLAY_AUDIO, _settingChangedReceiver);

        // These are the four player actions that _playerReceiver handles.
        filter = new IntentFilter();
        filter.addAction("com.quavaren.media.BUFFERING");
        filter.addAction("com.quavaren.media.PLAYING");
        filter.addAction("com.quavaren.media.PAUSED");
        filter.addAction("com.quavaren.media.STOPPED");
        LocalBroadcastManager.getInstance(context).registerReceiver(_playerReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        Context context = getActivity();

        // The listener is removed before unbinding so no callbacks reach a stopped fragment.
        if ( _downloadService != null ) {
            _downloadService.removeDownloadServiceListener(AudioFeedPlayerFragment.this);
            context.unbindService( _downloadServiceConnection );
            _downloadService = null;
        }

        // Stops the one-second timer, which reads from the media service that is unbound next.
        _handler.removeCallbacks( _playerUpdater );
        if (_mediaService != null) {
            context.unbindService(_mediaServiceConnection);
            _mediaService = null;
        }

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        localBroadcastManager.unregisterReceiver(_changeReceiver);
        localBroadcastManager.unregisterReceiver(_settingChangedReceiver);
        localBroadcastManager.unregisterReceiver(_playerReceiver);
    }

    @Override
    public void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState( outState );
        // The same keys as the arguments are written, so onCreate reads either bundle the same
        // way.
        outState.putParcelable( ARG_FEATURE, _feature );
        outState.putParcelableArrayList( ARG_ITEMS, _items );
        outState.putInt(ARG_SELECTED_INDEX, _selectedIndex);
        outState.putBoolean( ARG_IS_FULL_SCREEN, _isFullScreen );
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears every view field. Code that can run without a view, such as showStopped,
        // updateTime and setAutoplay, checks these fields for null.
        reset(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        _downloadManager.close();
    }

    @Override
    public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {
        // Only user drags act, and only when media is loaded; updateTime's own setProgress calls
        // arrive here with fromUser false and are ignored.
        if ( fromUser && _mediaService != null && _isMediaInitialized ) {
            long duration = _mediaService.getDuration();
            // Maps the 0 to 1000 scale to milliseconds in long arithmetic; progress 250 on a
            // 200000 ms track gives 50000 ms.
            long newposition = (progress * duration) / 1000;
            _mediaService.seekTo( (int) newposition );
            updateTime();
        }
    }

    @Override
    public void onStartTrackingTouch( SeekBar seekBar ) {/*unused*/}

    @Override
    public void onStopTrackingTouch( SeekBar seekBar ) {/*unused*/}

    @Override
    public void onFileProgressUpdate( String filename, int percent ) {
        Log.d( TAG, "onFileProgressUpdate: " + filename + " " + percent + "%" );
        if ( _download != null && _download.fileName.equals( filename ) ) {
            _download.percent = percent;
            _downloadProgressController.setProgress( percent );
        }
    }

    @Override
    public void onFileDownloadStarted( String filename ) {
        Log.d( TAG, "onFileDownloadStarted: " + filename );
        _activeDownloads.add( filename );
        if ( _download == null ) {
            _download = _downloadManager.getDownload( _item );
        }
        if ( _download != null && _download.fileName.equals( filename ) ) {
            updatePlayerDownloadProgress( _download, true );
        }
    }

    @Override
    public void onFileDownloadComplete( String filename ) {
        Log.d( TAG, "onFileDownloadComplete: " + filename );
        _activeDownloads.remove( filename );
        if ( _download == null ) {
            _download = _downloadManager.getDownload( _item );
        }
        if ( _download != null && _download.fileName.equals( filename ) ) {
            updatePlayerDownloadProgress( _download, false );
        }
    }

    @Override
    public void onFileDownloadCanceled( String filename ) {
        Log.d( TAG, "onFileDownloadCanceled: " + filename );
        _activeDownloads.remove( filename );
        if ( _download != null && _download.fileName.equals( filename ) ) {
            _download = null;
            updatePlayerDownloadProgress( null, false );
        }
    }

    @Override
    public void onClick( ProgressRingController progressRingController ) {
        cancelDownload();
    }

    /**
     * A selected play button means playing, so the tap pauses. Media that is not yet loaded starts
     * from _lastPosition. Loaded but paused media resumes.
     */
    public void onPlayClick() {
        if ( _mediaService == null || _linkUri == null ) {
            return;
        }

        if ( _playButton.isSelected() ) {
            MediaService.pause( getActivity() );
        } else if ( !_isMediaInitialized ) {
            _isMediaInitialized = true;
            // The start position takes effect through the PLAYING handler, which seeks once.
            _restartPosition = _lastPosition;
            // A value that begins with the path separator is a local file path. playFile also
            // receives the item's media link next to the file URI.
            if (_link.startsWith(File.separator)) {
                MediaService.playFile(getActivity(), Uri.fromFile(new File(_link)),
                        _item.getMediaLink(),
                        _feature.getTitleTag().isHtml
                                ? Html.fromHtml(_item.getTitle()).toString()
                                : _item.getTitle(),
                        TextUtils.isEmpty(_item.getImageLink())
                                ? _feature.getDefaultImage()
                                : _item.getImageLink());
            } else {
                MediaService.playPodcast(getActivity(), Uri.parse(_linkUri),
                        _feature.getTitleTag().isHtml
                                ? Html.fromHtml(_item.getTitle()).toString()
                                : _item.getTitle(),
                        TextUtils.isEmpty(_item.getImageLink())
                                ? _feature.getDefaultImage()
                                : _item.getImageLink());
            }
        } else {
            MediaService.resume(getActivity());
        }
    }

    /**
     * Out-of-range indexes wrap to 0 in selectItem, so previous at index 0 stays on index 0 and
     * next on the last item goes to the first.
     */
    public void onPreviousClick() {
        selectItem(_selectedIndex - 1);
    }

    public void onNextClick() {
        selectItem(_selectedIndex + 1);
    }

    /**
     * The setting is changed locally first and then broadcast, so when the broadcast reaches this
     * fragment again the value already matches and nothing is written twice.
     */
    public void onAutoplayClick() {
        setAutoplay( !_autoplay );
        AppSettings.broadcastSettingChange(getActivity(), AppSettings.SettingType.AUTOPLAY_AUDIO, _autoplay );
    }

    /**
     * The same button starts a download when the item has none and offers to delete it when one
     * exists.
     */
    public void onDownloadClick() {
        if ( _download == null ) {
            doDownload();
        } else {
            deleteDownload();
        }
    }

    /**
     * The button's selected state stands for whether the item is a favorite, and the state is
     * flipped at once after the manager call.
     */
    public void onFavoriteClick( View v ) {
        if ( v.isSelected() ) {
            _favoriteManager.removeFavorite( _item );
            v.setSelected( false );
        } else {
            _favoriteManager.addFavorite( _item );
            v.setSelected( true );
        }
    }

    public void onShareClick() {
        _shareProvider.shareItem( _item );
    }

    /**
     * Replaces the list, tells the scroller and selects the given index, which starts playback if
     * the media service is bound.
     */
    public void setItems( ArrayList< FeedItem > items, int selectedIndex ) {
        _items = items;
        if ( _scrollerFragment != null ) {
            _scrollerFragment.onItemsChanged( items );
        }
        selectItem( selectedIndex );
    }

    public void setSelectedItem( int selectedIndex ) {
        selectItem( selectedIndex );
    }

    /**
     * A newly attached scroller is given the current list and selection at once.
     */
    public void setScrollerFragment( AudioFeedScrollerFragment scrollerFragment ) {
        _scrollerFragment = scrollerFragment;
        if ( scrollerFragment != null ) {
            scrollerFragment.onItemsChanged( _items );
            scrollerFragment.onSelectedItemChanged( _selectedIndex );
        }
    }

    /**
     * Null-safe on the button because the settings receiver can call this without a view. The
     * preference is written only when the value changes.
     */
    private void setAutoplay( boolean autoplay ) {
        if ( _autoplayButton != null ) {
            _autoplayButton.setSelected( autoplay );
        }
        if ( autoplay != _autoplay ) {
            _autoplay = autoplay;
            if ( _sharedPreferences != null ) {
                _sharedPreferences.edit().putBoolean( AUDIO_AUTO_PLAY, autoplay ).apply();
            }
        }
    }

    /**
     * Checks network, then storage, then asks the manager for a new download. The first failure
     * gives the single alert shown; the progress display follows from the download service
     * callbacks.
     */
    private void doDownload() {
        AlertDialogFragment alert = null;
        if ( !_downloadManager.isNetworkConnected() ) {
            alert = AlertDialogFragment.newInstance( R.string.audio_download_no_network, false );
        } else if ( !_downloadManager.isStorageAvailable() ) {
            alert = AlertDialogFragment.newInstance( R.string.audio_download_storage_unavailable, false );
        } else {
            _download = _downloadManager.newDownload(  _feature, _item, _eventTracker );
            if ( _download == null ) {
                alert = AlertDialogFragment.newInstance( R.string.audio_could_not_start_download, false );
            }
        }

        if (alert != null) {
            alert.show( getChildFragmentManager(), "alert" );
        }
    }

    /**
     * After confirmation this does the same player handling as a deletion broadcast, then deletes
     * the record and file entry through the manager.
     */
    private void deleteDownload() {
        if ( _download != null ) {
            AlertDialogFragment alert = AlertDialogFragment.newInstance(
                    _download.episodeName, getString( R.string.audio_download_delete_confirmation ), true );
            alert.setAlertDialogFragmentListener( new AlertDialogFragment.AlertDialogFragmentListener() {
                @Override
                public void onAlertDialogPositiveButton( AlertDialogFragment dialogFragment ) {
                    // if the downloaded file is playing, switch to the stream, otherwise stop
                    if ( _mediaService != null ) {
                        // If the deleted file is the loaded source and is playing, playback moves
                        // to the stream at the same position; any other state stops playback.
                        if ( _isMediaInitialized && _download.filePath.equals( _link )
                                && _linkUri.equals( _mediaService.getStreamUrl() ) ) {
                            if ( _mediaService.isPlaying() ) {
                                _restartPosition = _mediaService.getCurrentPosition();
                                _linkUri = _link = _item.getMediaLink();
                                MediaService.playPodcast(getActivity(), Uri.parse(_link),
                                        _feature.getTitleTag().isHtml
                                                ? Html.fromHtml(_item.getTitle()).toString()
                                                : _item.getTitle(),
                                        TextUtils.isEmpty(_item.getImageLink())
                                                ? _feature.getDefaultImage()
                                                : _item.getImageLink());
                            } else {
                                _isMediaInitialized = false;
                                MediaService.stop(getActivity());
                            }
                        } else {
                            _isMediaInitialized = false;
                            MediaService.stop(getActivity());
                        }
                    }
                    _downloadManager.deleteDownload( _download.fileName );
                    _download = null;
                    _linkUri = _link = _item.getMediaLink();
                    updatePlayerDownloadProgress( null, false );
                }

                @Override
                public void onAlertDialogNegativeButton( AlertDialogFragment dialogFragment ) {/*unused*/}
            } );
            alert.show( getChildFragmentManager(), "alert" );
        }
    }

    /**
     * After confirmation the download is canceled in the service when bound, its record is deleted
     * and the button goes back to the plain download label.
     */
    private void cancelDownload() {
        if ( _download != null ) {
            AlertDialogFragment alert = AlertDialogFragment.newInstance(
                    _download.episodeName, getString( R.string.audio_download_cancel_confirmation ), true );
            alert.setAlertDialogFragmentListener( new AlertDialogFragment.AlertDialogFragmentListener() {
                @Override
                public void onAlertDialogPositiveButton( AlertDialogFragment dialogFragment ) {
                    if ( _downloadService != null ) {
                        _downloadService.cancelDownload( _download.fileName );
                    }
                    _downloadManager.deleteDownload( _download.fileName );
                    _download = null;
                    updatePlayerDownloadProgress( null, false );
                }

                @Override
                public void onAlertDialogNegativeButton( AlertDialogFragment dialogFragment ) {/*unused*/}
            } );
            alert.show( getChildFragmentManager(), "alert" );
        }
    }


    /**
     * Central switch to a new item: it picks file or stream, refreshes every view, announces now
     * playing and starts playback now or marks it for autostart. An empty list does nothing, and
     * an index out of range falls back to 0.
     */
    private void selectItem( int index ) {
        int count = _items.size();
        if ( count == 0 ) {
            return;
        }
        if ( index >= count || index < 0 ) {
            index = 0;
        }

        // scroller, if it exists
        if ( _scrollerFragment != null ) {
            _scrollerFragment.onSelectedItemChanged( index );
        }

        _selectedIndex = index;
        _item = _items.get( index );

        _download = _downloadManager.getDownload( _item );
        boolean isActiveDownload = _download != null && _activeDownloads.contains( _download.fileName );
        // A finished download plays from its local file. One still in the active set, or no
        // download at all, plays from the stream link.
        if (_download != null && !isActiveDownload) {
            _link = _download.filePath;
            _linkUri = Uri.fromFile(new File(_link)).toString();
        } else {
            _linkUri = _link = _item.getMediaLink();
        }
        Log.d(TAG, "playing: " + _linkUri);

        // Plain text title with any HTML removed, used for the now-playing broadcast and the media
        // notification.
        String trackingLabel;
        if ( _feature.getTitleTag().isHtml ) {
            trackingLabel = Html.fromHtml( _item.getTitle() ).toString();
        } else {
            trackingLabel = _item.getTitle();
        }
        // HTML titles are shown as styled text rather than the plain label.
        _title.setText( _feature.getTitleTag().isHtml ? Html.fromHtml( _item.getTitle() ) : trackingLabel );
        _time.setText(R.string.video_default_time);

        // The new item starts at zero, so a later play tap does not reuse the previous item's
        // position.
        _seekBar.setProgress( 0 );
        _lastPosition = 0;

        _favoriteButton.setSelected( _favoriteManager.isFavorite( _item ) );
        // Shows the ring for an active download, or the download or downloaded label otherwise.
        updatePlayerDownloadProgress( _download, isActiveDownload );

        if ( _isFullScreen ) {
            _subtitle.setText( _feature.getSubtitleTag().isHtml ? Html.fromHtml( _item.getSubtitle() ) : _item.getSubtitle() );
            if ( _dateFormat != null ) {
                _date.setText(_item.getDateString( _dateFormat ));
            }
            _author.setText( _feature.getAuthorTag().isHtml ? Html.fromHtml( _item.getAuthor() ) : _item.getAuthor() );
            _elapsedTime.setText( R.string.video_default_time );
            _image.setImageUrl( _item.getImageLink(), _volleyProvider.getImageLoader() );
            // With three items, index 0 disables previous and index 2 disables next.
            _previousButton.setEnabled( index > 0 );
            _nextButton.setEnabled( index < ( count - 1 ) );

            // In full screen the now-playing entry reopens this fragment at the same index.
            // Otherwise it points to the feed fragment with that index.
            Bundle args = makeArguments( _feature, _items, index, true );
            NowPlayingBroadcast.sendNowPlayingBroadcast(getActivity(), _feature, AudioFeedPlayerFragment.class.getName(), args, trackingLabel, trackingLabel, null);
        } else {
            // now playing points at the normal audio feed fragment
            Bundle args = AudioRssFeedFragment.makeFragmentArguments( _feature, index );
            NowPlayingBroadcast.sendNowPlayingBroadcast(getActivity(), _feature, AudioRssFeedFragment.class.getName(), args, trackingLabel, trackingLabel, null);
        }

        // A bound service starts playing at once. Otherwise _autostart defers the start to
        // checkMediaStatus when the service connects.
        if ( _mediaService != null ) {
            _autostart = false;
            _isMediaInitialized = true;
            if (_link.startsWith(File.separator)) {
                MediaService.playFile(getActivity(),
                        Uri.fromFile( new File( _link ) ),
                        _item.getMediaLink(),
                        trackingLabel,
                        TextUtils.isEmpty(_item.getImageLink()) ? _feature.getDefaultImage() : _item.getImageLink());
            } else {
                MediaService.playPodcast(getActivity(), Uri.parse(_link),
                        trackingLabel,
                        TextUtils.isEmpty(_item.getImageLink()) ? _feature.getDefaultImage() : _item.getImageLink());
            }
        } else {
            _isMediaInitialized = false;
            _autostart = true;
        }
    }

    /**
     * An active download disables the button, blanks it and shows the ring with the percent, a
     * negative value shown as 0; download must then be non-null. Otherwise the button is enabled
     * and reads downloaded when a record exists.
     */
    private void updatePlayerDownloadProgress( DownloadManager.Download download, boolean isActiveDownload ) {
        if ( isActiveDownload ) {
            _downloadButton.setEnabled( false );
            _downloadButton.setText( "" );
            _downloadProgressController.show();
            _downloadProgressController.setProgress(Math.max(0, download.percent));
        } else {
            _downloadButton.setEnabled( true );
            _downloadButton.setText( download == null ? R.string.audio_download : R.string.audio_downloaded );
            _downloadProgressController.hide();
        }
    }

    /**
     * Verifies media state. If not playing, but we have autostart set, we'll autostart.
     */
    private void checkMediaStatus() {
        // Compares the current link with the stream the service reports. If it matches, the UI
        // follows the service's playing or paused state. If not, the current item is started only
        // when autostart is pending; without it nothing changes.
        if ( _mediaService == null || _linkUri == null ) {
            return;
        }
        String playingStream = _mediaService.getOriginalStreamUrl();
        if (_linkUri.equals(playingStream)) {
            if (_mediaService.isPlaying()) {
                _autostart = false;
                _isMediaInitialized = true;
                showPlaying(_mediaService.isBuffering());
            } else {
                // A paused player still holds this item, so it counts as loaded and a play tap
                // resumes it. A stopped one does not.
                _isMediaInitialized = _mediaService.isPaused();
                showStopped();
                if (_isMediaInitialized) {
                    updateTime();
                    // A pending autostart on a paused item resumes it instead of reloading from
                    // the start.
                    if (_autostart) {
                        _autostart = false;
                        MediaService.resume(getActivity());
                    }
                } else if (_autostart) {
                    _autostart = false;
                    _isMediaInitialized = true;
                    if (_link.startsWith(File.separator)) {
                        MediaService.playFile(getActivity(),
                                Uri.fromFile(new File(_link)),
                                _item.getMediaLink(),
                                _feature.getTitleTag().isHtml
                                        ? Html.fromHtml(_item.getTitle()).toString()
                                        : _item.getTitle(),
                                TextUtils.isEmpty(_item.getImageLink())
                                        ? _feature.getDefaultImage()
                                        : _item.getImageLink());
                    } else {
                        MediaService.playPodcast(getActivity(), Uri.parse(_linkUri),
                                _feature.getTitleTag().isHtml
                                        ? Html.fromHtml(_item.getTitle()).toString()
                                        : _item.getTitle(),
                                TextUtils.isEmpty(_item.getImageLink())
                                        ? _feature.getDefaultImage()
                                        : _item.getImageLink());
                    }
                }
            }
        } else if (_autostart) {
            _autostart = false;
            _isMediaInitialized = true;
            if (_link.startsWith(File.separator)) {
                MediaService.playFile(getActivity(),
                        Uri.fromFile(new File(_link)),
                        _item.getMediaLink(),
                        _feature.getTitleTag().isHtml
                                ? Html.fromHtml(_item.getTitle()).toString()
                                : _item.getTitle(),
                        TextUtils.isEmpty(_item.getImageLink())
                                ? _feature.getDefaultImage()
                                : _item.getImageLink());
            } else {
                MediaService.playPodcast(getActivity(), Uri.parse(_linkUri),
                        _feature.getTitleTag().isHtml
                                ? Html.fromHtml(_item.getTitle()).toString()
                                : _item.getTitle(),
                        TextUtils.isEmpty(_item.getImageLink())
                                ? _feature.getDefaultImage()
                                : _item.getImageLink());
            }
        }
    }

    /**
     * While buffering, only the spinner shows and the position timer is not started. Once playing,
     * the timer is removed and posted again, so exactly one update chain runs.
     */
    private void showPlaying(boolean buffering) {
        _playButton.setSelected(true);
        if (buffering) {
            _progress.setVisibility(View.VISIBLE);
        } else {
            _handler.removeCallbacks(_playerUpdater);
            _handler.post(_playerUpdater);
            _progress.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The timer is always stopped. The view updates are skipped when the view is gone.
     */
    private void showStopped() {
        _handler.removeCallbacks( _playerUpdater );
        if (_playButton != null) {
            _playButton.setSelected( false );
            _progress.setVisibility( View.INVISIBLE );
        }
    }

    private final Handler _handler = new Handler();
    /**
     * Each run removes its own pending post, updates the time and posts itself one second later.
     * The chain ends only through removeCallbacks in showPlaying, showStopped or onStop.
     */
    private final Runnable _playerUpdater = new Runnable() {
        @Override
        public void run() {
            _handler.removeCallbacks( this );
            updateTime();
            _handler.postDelayed( this, 1000 );
        }
    };

    /**
     * Does nothing without a service or seek bar. When duration is known, the seek bar and
     * remaining time are set; elapsed time is set whenever that view exists.
     */
    private void updateTime() {
        if ( _mediaService == null || _seekBar == null ) {
            return;
        }
        int position = _mediaService.getCurrentPosition();
        _lastPosition = position;
        int duration = _mediaService.getDuration();
        if ( duration > 0 ) {
            // Computed in long, because 1000 times a position in int milliseconds would overflow
            // after about 35 minutes. Position 30000 of 120000 gives progress 250 and shows 90000
            // ms remaining.
            long pos = 1000L * position / duration;
            _seekBar.setProgress((int) pos);
            _time.setText( Formats.formatTime( Math.max(duration - position, 0) ) );
        }
        if ( _elapsedTime != null ) {
            _elapsedTime.setText( Formats.formatTime( position ) );
        }
    }

    /**
     * setBackground exists only from Jelly Bean on; older versions use the deprecated
     * setBackgroundDrawable.
     */
    @TargetApi( Build.VERSION_CODES.JELLY_BEAN )
    private static void setBackground( View view, Drawable drawable ) {
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ) {
            //noinspection deprecation
            view.setBackgroundDrawable( drawable );
        } else {
            view.setBackground( drawable );
        }
    }

    /**
     * Finds each view in the inflated layout and assigns it to its field. Required lookups make
     * the ButterKnife finder fail, quoting the given description, when the view is missing, while
     * optional ones may give null.
     */
    public static void inject(final AudioFeedPlayerFragment target, Object source) {
        ButterKnife.Finder finder = ButterKnife.Finder.VIEW;
        View view;
        view = finder.findRequiredView(source, R.id.audioFeedPlayerTime, "field '_time'");
        target._time = (TextView) view;
        view = finder.findOptionalView(source, R.id.audioFeedPlayerSubtitle);
        target._subtitle = (TextView) view;
        view = finder.findOptionalView(source, R.id.audioFeedPlayerOverlay);
        target._overlay = (ImageView) view;
        view = finder.findOptionalView(source, R.id.audioFeedPlayerAuthor);
        target._author = (TextView) view;
        view = finder.findRequiredView(source, R.id.audioFeedPlayerTitle, "field '_title'");
        target._title = (TextView) view;
        view = finder.findOptionalView(source, R.id.audioFeedPlayerPrevButton);
        target._previousButton = (ColorableImageButton) view;
        // Previous and next buttons exist only in some layouts, so their click handlers are
        // attached only when they are found.
        if (view != null) {
            view.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            target.onPreviousClick();
                        }
                    });
        }
        view = finder.findRequiredView(source, R.id.audioFeedPlayerShareButton, "field '_shareButton' and method 'onShareClick'");
        target._shareButton = (ColorableImageButton) view;
        // Required buttons get their handlers with no null check, because the required lookup has
        // already failed if they are absent.
        view.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        target.onShareClick();
                    }
                });
        view = finder.findOptionalView(source, R.id.audioFeedPlayerDate);
        target._date = (TextView) view;
        view = finder.findRequiredView(source, R.id.audioFeedPlayerProgress, "field '_progress'");
        target._progress = view;
        view = finder.findOptionalView(source, R.id.audioFeedPlayerTimeElapsed);
        target._elapsedTime = (TextView) view;
        view = finder.findOptionalView(source, R.id.audioFeedPlayerNextButton);
        target._nextButton = (ColorableImageButton) view;
        if (view != null) {
            view.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            target.onNextClick();
                        }
                    });
        }
        view = finder.findRequiredView(source, R.id.audioFeedPlayerDownloadButton, "field '_downloadButton' and method 'onDownloadClick'");
        target._downloadButton = (Button) view;
        view.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        target.onDownloadClick();
                    }
                });
        view = finder.findOptionalView(source, R.id.audioFeedPlayerFeatureTitle);
        target._featureTitle = (TextView) view;
        view = finder.findRequiredView(source, R.id.audioFeedPlayerFavoriteButton, "field '_favoriteButton' and method 'onFavoriteClick'");
        target._favoriteButton = (ColorableImageButton) view;
        view.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The clicked view is passed on because onFavoriteClick reads and flips
                        // that view's selected state.
                        target.onFavoriteClick(view);
                    }
                });
        view = finder.findRequiredView(source, R.id.audioFeedPlayerDownloadProgressContainer, "field '_downloadProgressContainer'");
        target._downloadProgressContainer = view;
        view = finder.findOptionalView(source, R.id.audioFeedPlayerImage);
        target._image = (NetworkImageView) view;
        view = finder.findOptionalView(source, R.id.audioFeedPlayerDividerTop);
        target._playerTop = view;
        view = finder.findRequiredView(source, R.id.audioFeedPlayerPlayButton, "field '_playButton' and method 'onPlayClick'");
        target._playButton = (ColorableImageButton) view;
        view.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        target.onPlayClick();
                    }
                });
        view = finder.findRequiredView(source, R.id.audioFeedPlayerSeekBar, "field '_seekBar'");
        target._seekBar = (SeekBar) view;
        view = finder.findOptionalView(source, R.id.audioFeedPlayerDividerBottom);
        target._playerBottom = view;
        view = finder.findRequiredView(source, R.id.audioFeedPlayerAutoplayButton, "field '_autoplayButton' and method 'onAutoplayClick'");
        target._autoplayButton = (Button) view;
        view.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        target.onAutoplayClick();
                    }
                });
    }

    /**
     * Drops every view reference so the views can be released. Code that may run later checks its
     * view field for null.
     */
    public static void reset(AudioFeedPlayerFragment target) {
        target._time = null;
        target._subtitle = null;
        target._overlay = null;
        target._author = null;
        target._title = null;
        target._previousButton = null;
        target._shareButton = null;
        target._date = null;
        target._progress = null;
        target._elapsedTime = null;
        target._nextButton = null;
        target._downloadButton = null;
        target._featureTitle = null;
        target._favoriteButton = null;
        target._downloadProgressContainer = null;
        target._image = null;
        target._playerTop = null;
        target._playButton = null;
        target._seekBar = null;
        target._playerBottom = null;
        target._autoplayButton = null;
    }
}
