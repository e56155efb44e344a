/*
 * Plays one video or a list of feed videos, either through a MediaPlayer drawing on a SurfaceView
 * or through a YTPlayerView, and draws its own overlay controls over both. onCreate unpacks the
 * feed and items from the intent, colours and shows or hides the views, picks the playback path
 * from the file type, takes audio focus and then calls selectItem. selectItem loads the chosen
 * item, and the player callbacks (onPrepared, onReady, onStateChanged, onCompletion) start, resume
 * or advance playback. Shared flags such as _wasPlaying, _lastPosition and _wasRestarted carry the
 * play state across pauses, focus changes and recreation. A MessageHandler drives the progress
 * ticks, the auto-hide of the controls and the resizing of the surface.
 */
package com.quavaren.wallaby;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.android.volley.RequestQueue;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.view.YTPlayerView;
import com.quavaren.volley.CacheImageLoader;
import com.quavaren.volley.QuavaRenVolley;
import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.api.Twitter;
import com.quavaren.wallaby.data.AppConfig;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.data.Shareable;
import com.quavaren.wallaby.feature.AppSettings;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.RssFeed;
import com.quavaren.wallaby.feature.VideoRssFeed;
import com.quavaren.wallaby.feature.XmlTagSettings;
import com.quavaren.wallaby.util.ActionBarConfigurator;
import com.quavaren.wallaby.util.ShareUtil;
import com.talvetix.util.Formats;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class VideoActivity extends AppCompatActivity
        implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
        SurfaceHolder.Callback, SeekBar.OnSeekBarChangeListener, YTPlayerView.YTPlayerViewListener, ShareProvider {

    /**
     * Makes views INVISIBLE rather than GONE, so the control groups keep their layout space and
     * nothing shifts when they are hidden and shown again.
     */
    @SuppressWarnings("WeakerAccess")
    static final ButterKnife.Setter<View, Boolean> SHOWN = new ButterKnife.Setter<View, Boolean>() {
        @Override public void set(View view, Boolean value, int index) {
            view.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
        }
    };

    private static final String TAG = VideoActivity.class.getSimpleName();

    /**
     * Player parameters passed with every loadVideoWithId or loadVideoWithUrl call in selectItem.
     * They are filled once in the static block below.
     */
    private static final Map<String, String> YT_PLAYER_VARS = new HashMap<>(5);
    static {
        YT_PLAYER_VARS.put("playsinline", "1");
        YT_PLAYER_VARS.put("controls", "0");
        YT_PLAYER_VARS.put("autohide", "1");
        YT_PLAYER_VARS.put("showinfo", "0");
        YT_PLAYER_VARS.put("rel", "0");
    }

    /**
     * Packs the feed, the item list and the start index into one Bundle stored under the Items
     * extra key. onCreate reads that Bundle back and takes this list path because MEDIA_MODE is
     * absent, so it reads as false.
     */
    public static Intent createIntent(Context context, VideoRssFeed feature, ArrayList<FeedItem> items, int selectedIndex) {
        Intent intent = new Intent(context, VideoActivity.class);
        Bundle argBundle = new Bundle(3);

        argBundle.putParcelable("com.quavaren.wallaby.Feature", feature);
        argBundle.putParcelableArrayList("com.quavaren.wallaby.Items", items);
        argBundle.putInt("com.quavaren.wallaby.SelectedIndex", selectedIndex);

        intent.putExtra("com.quavaren.wallaby.Items", argBundle);

        return intent;
    }

    /**
     * Media-mode variant: the single FeedItem goes under the same Items key as a Parcelable, not a
     * list. MEDIA_MODE = true tells onCreate to read it that way, to hide the auto-play and
     * favourite controls, and to take the file type from the feed's media type.
     */
    public static Intent createMediaModeIntent(Context context, RssFeed feature, FeedItem item) {
        Intent intent = new Intent(context, VideoActivity.class);
        Bundle argBundle = new Bundle(3);

        argBundle.putParcelable("com.quavaren.wallaby.Feature", feature);
        argBundle.putParcelable("com.quavaren.wallaby.Items", item);
        argBundle.putBoolean("com.quavaren.wallaby.MEDIA_MODE", true);

        intent.putExtra("com.quavaren.wallaby.Items", argBundle);

        return intent;
    }

    private CacheImageLoader _imageLoader;

    /**
     * Holds the activity only through a WeakReference, so delayed messages still in its queue do
     * not keep a destroyed activity alive.
     */
    private Handler _handler = new MessageHandler(this);

    private List<FeedItem> _items;
    private int _selectedIndex;
    private FeedItem _item;

    private VideoRssFeed.FileType _fileType;
    private MediaPlayer _mediaPlayer;
    /**
     * Set only in onPrepared and cleared in initializeMediaPlayer. Every MediaPlayer call that
     * needs a prepared player checks it first.
     */
    private boolean _mediaPlayerPrepared = false;
    /**
     * Set once the surface exists. selectItem then reloads a NORMAL item at once by calling
     * surfaceCreated itself; before that, the real surface callback loads it.
     */
    private boolean _surfaceCreated;

    /**
     * Whether playback should be running. Audio-focus gain, onPrepared after a restart and onReady
     * read it to decide whether to start, and onSaveInstanceState keeps it across recreation.
     */
    private boolean _wasPlaying = false;
    /**
     * True after recreation or onRestart. Tells onPrepared and onReady to honour _wasPlaying and
     * _lastPosition instead of starting from the top. Both clear it once they have used it.
     */
    private boolean _wasRestarted = false;
    /**
     * Playback position in milliseconds, saved on pause and restored as a seek target when the
     * player next becomes ready.
     */
    private int _lastPosition;

    /**
     * Last state reported by onStateChanged. UNKNOWN means the YT player has not loaded anything
     * yet, so pause, resume and stop requests are skipped.
     */
    private YTPlayerView.PlayerState _playerState = YTPlayerView.PlayerState.UNKNOWN;

    private boolean _isMediaMode;

    private AppConfig _appConfig;

    private FavoriteManager _favoriteManager;
    private ShareUtil _shareUtil;
    private Twitter _twitter;
    private RequestQueue _requestQueue;

    private SimpleDateFormat _dateFormat;

    private boolean _autoPlay;

    private SharedPreferences _sharedPreferences;

    /**
     * Whether the overlay controls are currently visible. Progress ticks only reschedule while
     * this is true.
     */
    private boolean _isShowing;
    /**
     * True while the user drags the seek bar. setProgress then leaves the thumb alone, so it does
     * not jump back under the finger.
     */
    private boolean _isDragging;

    Toolbar _toolbar;
    ImageView _topOverlay;
    ImageView _bottomOverlay;
    TextView _title;
    View _mainView;
    TextView _date;
    TextView _subtitle;
    TextView _author;
    TextView _time;
    TextView _timeRemaining;
    ColorableImageButton _playButton;
    ColorableImageButton _previousButton;
    ColorableImageButton _nextButton;
    ColorableImageButton _favoriteButton;
    ColorableImageButton _shareButton;
    SeekBar _seekBar;
    TextView _autoPlayButton;
    List<View> _controlViews;

    SurfaceView _surfaceView;

    YTPlayerView _ytPlayer;

    /**
     * Toggles playback and restarts the five-second auto-hide timer, so the controls stay visible
     * right after a tap.
     */
    public void onPlayClick() {
        doPauseResume();
        showControls(5000);
    }

    /**
     * Index -1 from the first item is mapped back to 0 by selectItem. The button is also disabled
     * there.
     */
    public void onPreviousClick() {
        selectItem(_selectedIndex - 1);
    }

    public void onNextClick() {
        selectItem(_selectedIndex + 1);
    }

    @SuppressWarnings("WeakerAccess")
    public void onAutoPlayClick() {
        setAutoPlay(!_autoPlay);
        AppSettings.broadcastSettingChange(this, AppSettings.SettingType.AUTOPLAY_VIDEO, _autoPlay);
    }

    /**
     * The button's selected state is the source of truth for the toggle. selectItem sets it from
     * FavoriteManager each time an item is shown.
     */
    public void onFavoriteClick(View v) {
        if (_item != null) {
            if (v.isSelected()) {
                _favoriteManager.removeFavorite(_item);
                v.setSelected(false);
            } else {
                _favoriteManager.addFavorite(_item);
                v.setSelected(true);
            }
        }
    }

    public void onShareClick() {
        if (_item != null) {
            shareItem(_item);
        }
    }

    /**
     * Registered in onResume and unregistered in onPause, so changes from other screens only apply
     * while this activity is in the foreground. A null value means the broadcast carried no
     * auto-play setting and is ignored.
     */
    private BroadcastReceiver _settingChangedReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            Boolean isAutoPlayEnabled = AppSettings.getBooleanBroadcastValueForSetting(AppSettings.SettingType.AUTOPLAY_VIDEO, intent);
            if (isAutoPlayEnabled != null) {
                setAutoPlay(isAutoPlayEnabled);
            }
        }
    };

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video);
        // Must run after setContentView, because it looks up every bound view in the inflated
        // layout and wires the click handlers.
        inject(this, this);

        setSupportActionBar(_toolbar);

        RssFeed feature;

        Intent intent = getIntent();
        // Both factory methods put everything in this one Bundle. The class loader is set on it
        // before each getParcelable so the custom parcelable types can be rebuilt.
        Bundle argBundle = intent.getBundleExtra("com.quavaren.wallaby.Items");

        _isMediaMode = argBundle.getBoolean("com.quavaren.wallaby.MEDIA_MODE");
        if (_isMediaMode) {
            argBundle.setClassLoader(RssFeed.class.getClassLoader());
            feature = argBundle.getParcelable("com.quavaren.wallaby.Feature");
            FeedItem item = argBundle.getParcelable("com.quavaren.wallaby.Items");
            if (feature == null || item == null) {
                finishWithError();
                return;
            }
            // A media type of 1 selects the YOUTUBE path; any other value plays through
            // MediaPlayer.
            _fileType = feature.getMediaType() == 1
                    ? VideoRssFeed.FileType.YOUTUBE : VideoRssFeed.FileType.NORMAL;
            _items = Collections.singletonList(item);
            _selectedIndex = 0;
        } else {
            argBundle.setClassLoader(VideoRssFeed.class.getClassLoader());
            feature = argBundle.getParcelable("com.quavaren.wallaby.Feature");
            if (feature == null) {
                finishWithError();
                return;
            }

            _fileType = ((VideoRssFeed)feature).getFileType();

            argBundle.setClassLoader(FeedItem.class.getClassLoader());
            _items = argBundle.getParcelableArrayList("com.quavaren.wallaby.Items");
            _selectedIndex = argBundle.getInt("com.quavaren.wallaby.SelectedIndex", 0);

            if (_items == null || _items.size() == 0) {
                finishWithError();
                return;
            }

            // Clamps only a too-large index, for example 7 with 5 items becomes 4. A negative
            // index is left for selectItem, which maps it to 0.
            if (_selectedIndex >= _items.size()) {
                _selectedIndex = _items.size() - 1;
            }
        }

        _favoriteManager = FavoriteManager.getInstance(this, feature.getId());
        _sharedPreferences = getSharedPreferences("settings", MODE_PRIVATE);
        _autoPlay = _sharedPreferences.getBoolean("com.quavaren.wallaby.VideoActivity.AUTO_PLAY", false);

        // On recreation the saved index, play flag and position override the intent, and
        // _wasRestarted makes the first ready callback resume there instead of starting fresh.
        if (savedInstanceState != null) {
            _appConfig = savedInstanceState.getParcelable("com.quavaren.wallaby.APP_CONFIG");
            _selectedIndex = savedInstanceState.getInt("com.quavaren.wallaby.SelectedIndex");
            _wasPlaying = savedInstanceState.getBoolean("com.quavaren.wallaby.WAS_PLAYING");
            _lastPosition = savedInstanceState.getInt("com.quavaren.wallaby.LAST_POSITION");
            _wasRestarted = true;
        } else {
            Bundle appConfigBundle = intent.getBundleExtra("com.quavaren.wallaby.APP_CONFIG");
            if (appConfigBundle != null) {
                appConfigBundle.setClassLoader(AppConfig.class.getClassLoader());
                _appConfig = appConfigBundle.getParcelable("com.quavaren.wallaby.APP_CONFIG");
            }
            _wasRestarted = false;
        }

        // Order matters: initializeApis reads _appConfig or the preferences loaded above, and
        // configureActionBar needs the image loader that initializeVolley creates.
        initializeApis();
        initializeVolley();
        configureActionBar();

        FeatureColors colors = feature.getColors();
        int foreground = FeatureColors.getColorOrDefault(colors.getForeground(), Color.BLACK);
        int background = FeatureColors.getColorOrDefault(colors.getBackground(), Color.WHITE);
        _mainView.setBackgroundColor(background);
        // MULTIPLY tints the overlay gradients with the feed background so they blend into the
        // main view.
        _topOverlay.getDrawable().setColorFilter(background, PorterDuff.Mode.MULTIPLY);
        _bottomOverlay.getDrawable().setColorFilter(background, PorterDuff.Mode.MULTIPLY);

        XmlTagSettings tag;

        tag = feature.getTitleTag();
        if (tag != null && tag.isInContent) {
            _title.setTextColor(foreground);
        } else {
            _title.setVisibility(View.GONE);
        }

        tag = feature.getSubtitleTag();
        if (tag != null && tag.isInContent) {
            _subtitle.setTextColor(foreground);
        } else {
            _subtitle.setVisibility(View.GONE);
        }

        tag = feature.getDateTag();
        if (tag != null && tag.isInContent) {
            _dateFormat = new SimpleDateFormat(tag.outputFormat, Locale.getDefault());
            _date.setTextColor(foreground);
        } else {
            _date.setVisibility(View.INVISIBLE);
        }

        // When neither date nor author is shown, both become GONE and the row collapses. When only
        // the date is shown, the author stays INVISIBLE so the date keeps its place.
        tag = feature.getAuthorTag();
        if (tag != null && tag.isInContent) {
            _author.setTextColor(foreground);
        } else if (_date.getVisibility() == View.INVISIBLE) {
            _date.setVisibility(View.GONE);
            _author.setVisibility(View.GONE);
        } else {
            _author.setVisibility(View.INVISIBLE);
        }

        _time.setTextColor(foreground);
        _timeRemaining.setTextColor(foreground);

        if (_isMediaMode) {
            _autoPlayButton.setVisibility(View.INVISIBLE);
        } else {
            _autoPlayButton.setTextColor(foreground);
            setAutoPlay(_autoPlay);
        }

        _playButton.setColors(colors);
        _previousButton.setColors(colors);
        _nextButton.setColors(colors);

        if (_isMediaMode || !feature.hasFavorite()) {
            _favoriteButton.setVisibility(View.INVISIBLE);
        } else {
            _favoriteButton.setColors(colors);
        }

        if (feature.hasShare()) {
            _shareButton.setColors(colors);
        } else {
            _shareButton.setVisibility(View.INVISIBLE);
        }

        _seekBar.setOnSeekBarChangeListener(this);
        // The seek bar works in thousandths of the duration. For example, progress 250 on a 240000
        // ms video means 60000 ms.
        _seekBar.setMax(1000);
        // getThumb exists only from Jelly Bean on, so older versions load the thumb drawable and
        // set it before tinting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            _seekBar.getThumb().setColorFilter(foreground, PorterDuff.Mode.MULTIPLY);
        } else {
            Drawable thumb = getResources().getDrawable(R.drawable.player_thumb);
            if (thumb != null) {
                thumb.setColorFilter(foreground, PorterDuff.Mode.MULTIPLY);
                _seekBar.setThumb(thumb);
            }
        }
        _seekBar.getProgressDrawable().setColorFilter(foreground, PorterDuff.Mode.MULTIPLY);

        if (_fileType == VideoRssFeed.FileType.NORMAL) {
            // Global layout fires often; remembering the last width and height means
            // UPDATE_VIDEO_SIZE is only posted when the main view really changed size, for example
            // after a rotation.
            _mainView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                private int _height = 0;
                private int _width = 0;

                @Override
                public void onGlobalLayout() {
                    int height = _mainView.getHeight();
                    int width = _mainView.getWidth();
                    if (height != _height || width != _width) {
                        _height = height;
                        _width = width;
                        _handler.sendEmptyMessage(MessageHandler.UPDATE_VIDEO_SIZE);
                    }
                }
            });

            _surfaceView.getHolder().addCallback(this);
        } else {
            _ytPlayer.setListener(this);
        }

        // If audio focus is refused the activity closes without loading anything. Otherwise the
        // first item is loaded: YT players start loading now, while NORMAL items wait for
        // surfaceCreated unless the surface already exists.
        if (!hasAudioFocus()) {
            finish();
        } else {
            selectItem(_selectedIndex);
        }
    }

    @Override
    protected void onRestart() {
        Log.d(TAG, "onRestart");
        super.onRestart();
        // Makes the next onPrepared or onReady resume from the saved play flag and position
        // instead of auto-starting.
        _wasRestarted = true;
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        // Starts the progress ticks and the auto-hide timer whenever the activity returns to the
        // foreground.
        showControls();
        AppSettings.registerSettingChangeReceiverForSetting(this, AppSettings.SettingType.AUTOPLAY_VIDEO, _settingChangedReceiver);
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
        // Saves the position before pausing, and leaves _wasPlaying unchanged so a restart or
        // recreation can resume playback.
        pauseVideo();
        ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(_settingChangedReceiver);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        outState.putParcelable("com.quavaren.wallaby.APP_CONFIG", _appConfig);
        // These four values are what onCreate reads back when savedInstanceState is non-null.
        outState.putInt("com.quavaren.wallaby.SelectedIndex", _selectedIndex);
        outState.putBoolean("com.quavaren.wallaby.WAS_PLAYING", _wasPlaying);
        outState.putInt("com.quavaren.wallaby.LAST_POSITION", _lastPosition);
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        // Clears pending handler messages so no tick, hide or resize runs against the destroyed
        // activity.
        _handler.removeMessages(MessageHandler.UPDATE_PROGRESS);
        _handler.removeMessages(MessageHandler.SHOW_CONTROLS);
        _handler.removeMessages(MessageHandler.UPDATE_VIDEO_SIZE);
        // The YT player is only stopped if it ever reported a state. The MediaPlayer is released
        // last, after the messages that use it are gone.
        if (_playerState != YTPlayerView.PlayerState.UNKNOWN) {
            _ytPlayer.stopVideo();
        }
        if (_mediaPlayer != null) {
            _mediaPlayer.release();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape hides the action bar and goes full screen; portrait restores both.
        enableFullScreen(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        showControls();
        return false; // Let's us still interact with controls
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = true;

        // A NORMAL item has no player until the surface exists, so keys are consumed and dropped
        // until then.
        if (_mediaPlayer == null && _fileType == VideoRssFeed.FileType.NORMAL) {
            // Ignore key events until media player has been created
        } else {
            int keyCode = event.getKeyCode();
            // Only the first down event counts, not repeats or the up event, so holding a key
            // toggles playback once.
            boolean uniqueDown = event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN;

            if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK
                    || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                    || keyCode == KeyEvent.KEYCODE_SPACE) {
                if (uniqueDown) {
                    doPauseResume();
                    showControls(5000);
                    if (_playButton != null) {
                        _playButton.requestFocus();
                    }
                }
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
                if (uniqueDown) {
                    if (_fileType == VideoRssFeed.FileType.NORMAL) {
                        // Starting an unprepared MediaPlayer is skipped, as is one already
                        // playing. Playback starts only if audio focus is granted again.
                        if (!_mediaPlayerPrepared || _mediaPlayer.isPlaying()) {
                            // ignore
                        } else if (hasAudioFocus()) {
                            _wasPlaying = true;
                            _mediaPlayer.start();
                            updatePausePlay();
                            showControls(5000);
                        }
                    } else {
                        // Play is skipped while the YT player has not loaded or is already playing
                        // or buffering.
                        if (_playerState == YTPlayerView.PlayerState.UNKNOWN
                                || _playerState == YTPlayerView.PlayerState.BUFFERING
                                || _playerState == YTPlayerView.PlayerState.PLAYING) {
                            // ignore
                        } else if (hasAudioFocus()) {
                            _wasPlaying = true;
                            _ytPlayer.playVideo();
                            showControls(5000);
                        }
                    }
                }
            } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE
                    || keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
                if (uniqueDown) {
                    // Clearing _wasPlaying stops a later audio-focus gain from resuming what the
                    // user paused.
                    _wasPlaying = false;
                    pauseVideo();
                    updatePausePlay();
                    showControls();
                }
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_MUTE
                    || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                    || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                // Volume keys go straight to the default handling without showing the controls.
                handled = super.dispatchKeyEvent(event);
            } else {
                showControls(5000);
                handled = super.dispatchKeyEvent(event);
            }
        }

        return handled;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                Log.d(TAG, "onAudioFocusChange: gain " + (_wasPlaying ? "(was playing)" : "(not playing)"));
                // Resumes only when playback was running before focus was lost. Each player path
                // is checked on its own, and only the one that is loaded and paused reacts.
                if (_wasPlaying) {
                    if (_playerState == YTPlayerView.PlayerState.PAUSED) {
                        _ytPlayer.playVideo();
                    }
                    if (_mediaPlayer != null && _mediaPlayerPrepared && !_mediaPlayer.isPlaying()) {
                        _mediaPlayer.start();
                    }
                    updatePausePlay();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // Permanent loss clears _wasPlaying and then falls through. Transient losses keep
                // it, so the next AUDIOFOCUS_GAIN resumes playback.
                _wasPlaying = false;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                Log.d(TAG, "onAudioFocusChange: " + (
                        focusChange == AudioManager.AUDIOFOCUS_LOSS ? "loss" :
                        focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ? "loss transient" :
                        "loss can duck"
                ));
                pauseVideo();
                updatePausePlay();
                break;
            default:
                Log.d(TAG, "onAudioFocusChange: " + focusChange);
                break;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d(TAG, "surfaceChanged");
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "surfaceCreated");

        _surfaceCreated = true;
        // Also called directly by selectItem to switch items. initializeMediaPlayer resets the
        // existing player and sets the new item's link before preparation starts again.
        initializeMediaPlayer();
        // A link the player cannot open finishes the activity, and the idle player is not prepared.
        if (isFinishing()) {
            return;
        }
        _mediaPlayer.setDisplay(holder);
        _mediaPlayer.setScreenOnWhilePlaying(true);
        // Preparation is asynchronous; onPrepared receives the result on this listener.
        _mediaPlayer.prepareAsync();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "surfaceDestroyed");
    }


    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.d(TAG, "onPrepared");

        _mediaPlayerPrepared = true;
        // The video dimensions are only known after preparation, so the surface is sized here.
        updateVideoSize();

        // After a restart, playback starts only if it was playing and focus is granted, then seeks
        // to the saved position. A fresh load always starts at once.
        if (_wasRestarted) {
            if (_wasPlaying && hasAudioFocus()) {
                mp.start();
            }
            if (_lastPosition > 0) {
                mp.seekTo(_lastPosition);
            }
        } else {
            mp.start();
        }

        // Reset so the next item loaded by selectItem starts from the beginning and auto-starts.
        _wasRestarted = false;
        _lastPosition = 0;

        showControls();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.d(TAG, "onCompletion");

        // With auto-play on, advances unless this was the last item. Otherwise playback ends, and
        // the cleared flags stop focus gain or recreation from resuming it.
        if (_autoPlay && _selectedIndex < _items.size() - 1) {
            selectItem(_selectedIndex + 1);
        } else {
            _wasPlaying = false;
            _lastPosition = 0;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (_mediaPlayer != null && _mediaPlayerPrepared) {
            // Only user drags seek. The progress set by setProgress comes back with fromUser false
            // and is ignored. Example: progress 500 of 1000 on a 200000 ms video seeks to 100000
            // ms. The long arithmetic avoids int overflow on long videos.
            if (fromUser) {
                long duration = _mediaPlayer.getDuration();
                long newposition = (long) progress * duration / 1000L;
                _mediaPlayer.seekTo((int) newposition);
                updateTimes((int) newposition, (int) duration);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // A one-hour timeout keeps the controls up for the whole drag, and removing the pending
        // tick stops setProgress from overwriting the thumb.
        showControls(60 * 60 * 1000 /* timeout = 1 hour */);
        _isDragging = true;
        _handler.removeMessages(MessageHandler.UPDATE_PROGRESS);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The YT player is not seeked during the drag. Its duration is fetched asynchronously and
        // the seek happens once, here, when the drag ends. Example: progress 750 with a duration
        // of 400 gives 300. Dragging ends only inside that callback.
        if (_fileType == VideoRssFeed.FileType.YOUTUBE_JSON || _fileType == VideoRssFeed.FileType.YOUTUBE) {
            final int progress = seekBar.getProgress();
            _ytPlayer.getDuration(new ValueCallback<Integer>() {
                @Override
                public void onReceiveValue(Integer value) {
                    _handler.removeMessages(MessageHandler.UPDATE_PROGRESS);
                    _isDragging = false;
                    long newposition = (long) value * progress / 1000L;
                    _ytPlayer.seekTo((int) newposition, true);
                    updateTimes((int) newposition, value);
                    showControls(5000);
                    _handler.sendEmptyMessage(MessageHandler.UPDATE_PROGRESS);
                }
            });
        } else {
            // The MediaPlayer has already been seeked during the drag, so only the display, the
            // button and the tick need refreshing.
            _isDragging = false;
            setProgress();
            updatePausePlay();
            showControls(5000);
            _handler.sendEmptyMessage(MessageHandler.UPDATE_PROGRESS);
        }
    }

    @Override
    public void onReady(YTPlayerView playerView) {
        Log.d(TAG, "onReady");

        // Playback starts for a fresh load, or after a restart only if it was playing before.
        if (!_wasRestarted || _wasPlaying) {
            if (hasAudioFocus()) {
                // simulate a tap on the player to start playback
                _handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        long downTime = SystemClock.uptimeMillis();
                        long upTime = SystemClock.uptimeMillis() + 100L;

                        MotionEvent downEvent = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, 1.0f, 1.0f, 0);
                        MotionEvent upEvent = MotionEvent.obtain(downTime, upTime, MotionEvent.ACTION_UP, 1.0f, 1.0f, 0);

                        _ytPlayer.dispatchTouchEvent(downEvent);
                        _ytPlayer.dispatchTouchEvent(upEvent);

                        downEvent.recycle();
                        upEvent.recycle();

                        showControls();
                    }
                }, 10L);
                // The target is copied into seekTo because _lastPosition is cleared at the end of
                // this method, before either runnable runs. The seek runs 500 ms after the
                // simulated tap.
                if (_lastPosition > 0) {
                    final int seekTo = _lastPosition;
                    _handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            _ytPlayer.seekTo(seekTo, true);
                            showControls();
                        }
                    }, 510L);
                }
            }
        }

        _wasRestarted = false;
        _lastPosition = 0;
    }

    @Override
    public void onStateChanged(YTPlayerView playerView, YTPlayerView.PlayerState state) {
        Log.d(TAG, "onStateChanged: " + state.name());
        // Stored first because updatePausePlay, doPauseResume, pauseVideo and the progress handler
        // all read it.
        _playerState = state;

        if (state == YTPlayerView.PlayerState.ENDED) {
            // Same rule as onCompletion: auto-play advances unless this is the last item.
            if (_autoPlay && _selectedIndex < _items.size() - 1) {
                selectItem(_selectedIndex + 1);
            } else {
                _wasPlaying = false;
            }
        } else {
            // Buffering counts as playing for the button. Each state change also restarts the
            // progress ticks, which continue only while playing or buffering.
            _playButton.setSelected(state == YTPlayerView.PlayerState.PLAYING || state == YTPlayerView.PlayerState.BUFFERING);
            _handler.sendEmptyMessage(MessageHandler.UPDATE_PROGRESS);
        }
    }

    @Override
    public void onQualityChanged(YTPlayerView playerView, YTPlayerView.PlaybackQuality quality) {
        Log.d(TAG, "onQualityChanged: " + quality.name());
    }

    @Override
    public void onError(YTPlayerView playerView, YTPlayerView.PlayerError error) {
        Log.e(TAG, "onError: " + error.name());
    }

    @Override
    public void onTouch(YTPlayerView playerView) {
        showControls();
    }

    @Override
    public void shareItem(Shareable item) {
        // Created on first share with the Twitter API found by initializeApis, which may be null,
        // and reused afterwards.
        if (_shareUtil == null) {
            _shareUtil = new ShareUtil(this, _twitter);
        }
        _shareUtil.shareItem(item);
    }

    @Override
    public void shareItem(Shareable item, String customShareOption, ShareUtil.CustomShareHandler customShareHandler) {
        if (_shareUtil == null) {
            _shareUtil = new ShareUtil(this, _twitter);
        }
        _shareUtil.shareItem(item, customShareOption, customShareHandler);
    }

    @Override
    public String getStoreUrl() {
        String storeUrl = null;
        // The config that onCreate read from the intent's APP_CONFIG Bundle or the saved state.
        if (_appConfig != null) {
            storeUrl = _appConfig.getSettings().storeUrl;
        }
        return storeUrl;
    }

    private void pauseVideo() {
        // The YT position arrives asynchronously, so the pause is issued inside the callback,
        // after the position is stored. The MediaPlayer path reads the position and pauses right
        // away.
        if (_playerState == YTPlayerView.PlayerState.PLAYING || _playerState == YTPlayerView.PlayerState.BUFFERING) {
            _ytPlayer.getCurrentPosition(new ValueCallback<Integer>() {
                @Override
                public void onReceiveValue(Integer value) {
                    _lastPosition = value;
                    _ytPlayer.pauseVideo();
                }
            });
        }
        if (_mediaPlayer != null && _mediaPlayerPrepared && _mediaPlayer.isPlaying()) {
            _lastPosition = _mediaPlayer.getCurrentPosition();
            _mediaPlayer.pause();
        }
    }

    private void doPauseResume() {
        // Sets _wasPlaying to the new intent, so audio-focus handling and saved state follow the
        // user's choice.
        if (_fileType == VideoRssFeed.FileType.NORMAL) {
            if (_mediaPlayer != null && _mediaPlayerPrepared) {
                if (_mediaPlayer.isPlaying()) {
                    _wasPlaying = false;
                    _lastPosition = _mediaPlayer.getCurrentPosition();
                    _mediaPlayer.pause();
                } else {
                    _wasPlaying = true;
                    _mediaPlayer.start();
                }
                updatePausePlay();
            }
        } else {
            // For YT, pause and play are asynchronous. updatePausePlay reflects the old
            // _playerState here, and the button catches up when onStateChanged arrives.
            if (_playerState != YTPlayerView.PlayerState.UNKNOWN) {
                if (_playerState == YTPlayerView.PlayerState.PLAYING || _playerState == YTPlayerView.PlayerState.BUFFERING) {
                    _wasPlaying = false;
                    _ytPlayer.getCurrentPosition(new ValueCallback<Integer>() {
                        @Override
                        public void onReceiveValue(Integer value) {
                            _lastPosition = value;
                            _ytPlayer.pauseVideo();
                        }
                    });
                } else {
                    _wasPlaying = true;
                    _ytPlayer.playVideo();
                }
                updatePausePlay();
            }
        }
    }

    private void showControls() {
        showControls(5000);
    }

    /**
     * Only the first call after hiding refreshes progress and makes the control groups visible.
     * Every call restarts the ticks, and a non-zero timeout replaces any pending SHOW_CONTROLS,
     * whose delivery hides the controls. A timeout of 0 leaves no hide pending.
     */
    private void showControls(int timeout) {
        if (!_isShowing) {
            setProgress();
            if (_playButton != null) {
                _playButton.requestFocus();
            }
            ButterKnife.apply(_controlViews, SHOWN, true);
        }
        updatePausePlay();
        _handler.sendEmptyMessage(MessageHandler.UPDATE_PROGRESS);
        if (timeout != 0) {
            Message msg = _handler.obtainMessage(MessageHandler.SHOW_CONTROLS);
            _handler.removeMessages(MessageHandler.SHOW_CONTROLS);
            _handler.sendMessageDelayed(msg, timeout);
        }
        _isShowing = true;
    }

    private void hideControls() {
        // Also stops the progress ticks, since nothing shows them while hidden.
        ButterKnife.apply(_controlViews, SHOWN, false);
        _handler.removeMessages(MessageHandler.UPDATE_PROGRESS);
        _isShowing = false;
    }

    private void enableFullScreen(boolean fullScreen) {
        ActionBar actionBar = getSupportActionBar();
        // Without an action bar, full-screen mode is left unchanged.
        if (actionBar != null) {
            if (fullScreen) {
                actionBar.hide();
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                actionBar.show();
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    }

    /**
     * Returns the MediaPlayer position in milliseconds. It returns 0 while dragging and on the YT
     * path, whose values arrive later in the callback. Example: position 90000 of 360000 sets
     * progress 250.
     */
    private int setProgress() {
        int position = 0;

        if (!_isDragging) {
            if (_fileType == VideoRssFeed.FileType.NORMAL) {
                if (_mediaPlayer != null && _mediaPlayerPrepared) {
                    position = _mediaPlayer.getCurrentPosition();
                    int duration = _mediaPlayer.getDuration();
                    if (_seekBar != null && duration > 0) {
                        // use long to avoid overflow
                        long pos = 1000L * position / duration;
                        _seekBar.setProgress((int) pos);
                    }
                    updateTimes(position, duration);
                }
            } else {
                _ytPlayer.getDurationAndPosition(new ValueCallback<Integer[]>() {
                    @Override
                    public void onReceiveValue(Integer[] value) {
                        if (value != null) {
                            // Index 0 holds the duration and index 1 the position.
                            int position = value[1];
                            int duration = value[0];
                            if (_seekBar != null && duration > 0) {
                                // use long to avoid overflow
                                long pos = 1000L * position / duration;
                                _seekBar.setProgress((int) pos);
                            }
                            updateTimes(position, duration);
                        }
                    }
                });
            }
        }

        return position;
    }

    private void setAutoPlay(boolean autoPlay) {
        _autoPlay = autoPlay;
        if (_autoPlayButton != null) {
            _autoPlayButton.setText(autoPlay ? R.string.video_auto_play_on : R.string.video_auto_play_off);
        }
        if (_sharedPreferences != null) {
            // Persisted under the same key that onCreate reads, so the choice survives across
            // launches.
            _sharedPreferences.edit().putBoolean("com.quavaren.wallaby.VideoActivity.AUTO_PLAY", autoPlay).apply();
        }
    }

    /**
     * For NORMAL items the button is only updated once the player is prepared; before that it
     * keeps its last state.
     */
    private void updatePausePlay() {
        if (_playButton != null) {
            if (_fileType == VideoRssFeed.FileType.NORMAL) {
                if (_mediaPlayer != null && _mediaPlayerPrepared) {
                    _playButton.setSelected(_mediaPlayer.isPlaying());
                }
            } else {
                _playButton.setSelected(_playerState == YTPlayerView.PlayerState.PLAYING || _playerState == YTPlayerView.PlayerState.BUFFERING);
            }
        }
    }

    private void selectItem(int index) {
        int size = _items.size();
        if (size == 0) {
            return;
        }
        // Out-of-range indexes wrap to 0, for example -1 from the first item or 5 in a five-item
        // list.
        if (index >= size || index < 0) {
            index = 0;
        }

        _selectedIndex = index;
        _item = _items.get(index);
        _title.setText(_item.getTitle());
        _subtitle.setText(_item.getSubtitle());
        if (_dateFormat != null) {
            _date.setText(_item.getDateString(_dateFormat));
        }
        _author.setText(_item.getAuthor());

        _favoriteButton.setSelected(_favoriteManager.isFavorite(_item));

        // The previous and next buttons are enabled from the index, for example index 0 of 3
        // enables only next.
        _previousButton.setEnabled(index > 0);
        _nextButton.setEnabled(index < size - 1);

        // Each newly selected item is treated as playing from the start, so focus gain resumes it.
        _wasPlaying = true;
        _lastPosition = 0;

        if (_fileType == VideoRssFeed.FileType.YOUTUBE_JSON || _fileType == VideoRssFeed.FileType.YOUTUBE) {
            // Any current YT video is stopped, and the state is reset to UNKNOWN until the new
            // video reports its first state.
            if (_playerState == YTPlayerView.PlayerState.PLAYING || _playerState == YTPlayerView.PlayerState.BUFFERING) {
                _ytPlayer.stopVideo();
            }
            _playerState = YTPlayerView.PlayerState.UNKNOWN;
            if (_isMediaMode && !_item.getMediaLink().startsWith("http")) { // yt media enclosures include id
                _ytPlayer.loadVideoWithId(_item.getMediaLink(), YT_PLAYER_VARS);
            } else {
                _ytPlayer.loadVideoWithUrl(_item.getMediaLink(), YT_PLAYER_VARS);
            }
        } else {
            // Without a surface yet, the surfaceCreated callback will load the item when the
            // surface appears.
            if (_surfaceCreated) {
                surfaceCreated(_surfaceView.getHolder());
            }
        }
    }

    private void updateTimes(int position, int duration) {
        _time.setText(Formats.formatTime(position));
        // Remaining time is clamped at 0, for example position 61000 with duration 60000 shows 0.
        _timeRemaining.setText(Formats.formatTime(Math.max(duration - position, 0)));
    }

    private void updateVideoSize() {
        if (_mediaPlayer != null) {
            int videoWidth = _mediaPlayer.getVideoWidth();
            int videoHeight = _mediaPlayer.getVideoHeight();
            // A zero height gives proportion 0 instead of dividing by zero, which makes the
            // surface 0 wide.
            float videoProportion = videoHeight == 0 ? 0 : (float) videoWidth / videoHeight;

            int screenWidth = _mainView.getWidth();
            int screenHeight = _mainView.getHeight();
            float screenProportion = (float)screenWidth / screenHeight;

            ViewGroup.LayoutParams layoutParams = _surfaceView.getLayoutParams();
            // Fits the video inside the main view while keeping its aspect ratio. Example:
            // 1920x1080 (1.78) in a 1080x1920 view (0.56) is wider, so the size becomes 1080x607.
            if (videoProportion > screenProportion) {
                layoutParams.width = screenWidth;
                layoutParams.height = (int) ((float) screenWidth / videoProportion);
            } else {
                layoutParams.width = (int) (videoProportion * screenHeight);
                layoutParams.height = screenHeight;
            }
            _surfaceView.setLayoutParams(layoutParams);
        }
    }

    private boolean hasAudioFocus() {
        boolean granted = true;
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Requests focus on each call, so every check is also a fresh request with this listener.
        // Any result other than AUDIOFOCUS_REQUEST_FAILED counts as granted.
        if (audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
            granted = false;
            Log.d(TAG, "Check Audio Focus: failed");
        } else {
            Log.d(TAG, "Check Audio Focus: granted");
        }
        return granted;
    }

    private void initializeMediaPlayer() {
        Log.d(TAG, "initializeMediaPlayer with item " + _selectedIndex + " at " + _item.getMediaLink());
        // The first call creates the player. Later calls reset it back to idle so a new data
        // source can be set, and clear the prepared flag until onPrepared.
        if (_mediaPlayer == null) {
            _mediaPlayer = new MediaPlayer();
        } else {
            _mediaPlayer.reset();
        }
        _mediaPlayerPrepared = false;
        try {
            _mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            _mediaPlayer.setDataSource(_item.getMediaLink());

            _mediaPlayer.setOnPreparedListener(this);
            _mediaPlayer.setOnCompletionListener(this);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "IllegalArgumentException initializing media player: " + e.getMessage(), e);
            // Each failure shows a toast and finishes the activity. surfaceCreated checks
            // isFinishing before using the player.
            finishWithError();
        } catch (SecurityException e) {
            Log.e(TAG, "SecurityException initializing media player: " + e.getMessage(), e);
            finishWithError();
        } catch (IllegalStateException e) {
            Log.e(TAG, "IllegalStateException initializing media player: " + e.getMessage(), e);
            finishWithError();
        } catch (IOException e) {
            Log.e(TAG, "IOException initializing media player: " + e.getMessage(), e);
            finishWithError();
        }
    }

    private void initializeApis() {
        // The Twitter API is taken from the app config when present. Otherwise the first Twitter
        // entry is taken from the JSON list stored under "apis" in the preferences.
        if (_appConfig != null) {
            _twitter = _appConfig.getTwitterApi();
        } else if (_sharedPreferences.contains("apis")) {
            List<Api> apis = Api.fromJsonString(_sharedPreferences.getString("apis", ""));
            for (Api api : apis) {
                if (api instanceof Twitter) {
                    _twitter = (Twitter) api;
                    break;
                }
            }
        }
    }

    private void configureActionBar() {
        if (_appConfig != null) {
            ActionBarConfigurator.configureToolbar(this, _toolbar, _imageLoader, _appConfig.getSettings());
        } else {
            ActionBarConfigurator.configureToolbar(this, _toolbar, _imageLoader, _sharedPreferences);
        }
        // Applies the starting orientation's full-screen state; onConfigurationChanged handles
        // later changes.
        enableFullScreen(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    private void initializeVolley() {
        // Both are created lazily, and the image loader is built on the request queue and the
        // shared image cache.
        if (_requestQueue == null) {
            _requestQueue = QuavaRenVolley.newRequestQueue(this);
        }
        if (_imageLoader == null) {
            _imageLoader = new CacheImageLoader(_requestQueue, QuavaRenVolley.getSharedImageCache());
        }
    }

    private void finishWithError() {
        Toast.makeText(this, R.string.video_error_initializing, Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Binds every layout view to the target's fields and wires the click listeners to the
     * on...Click methods. findRequiredView is given each field name for its error text if a view
     * is missing.
     */
    public static void inject(final VideoActivity target, Object source) {
        ButterKnife.Finder finder = ButterKnife.Finder.ACTIVITY;
        View view;

        view = finder.findRequiredView(source, R.id.toolbar, "field '_toolbar'");
        target._toolbar = (Toolbar) view;
        view = finder.findRequiredView(source, R.id.videoBottomOverlay, "field '_bottomOverlay'");
        target._bottomOverlay = (ImageView) view;
        view = finder.findRequiredView(source, R.id.videoSeekBar, "field '_seekBar'");
        target._seekBar = (SeekBar) view;

        view = finder.findRequiredView(source, R.id.videoPrevButton, "field '_previousButton' and method 'onPreviousClick'");
        target._previousButton = (ColorableImageButton) view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                target.onPreviousClick();
            }
        });

        view = finder.findRequiredView(source, R.id.videoFavoriteButton, "field '_favoriteButton' and method 'onFavoriteClick'");
        target._favoriteButton = (ColorableImageButton) view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                target.onFavoriteClick(v);
            }
        });

        view = finder.findRequiredView(source, R.id.videoShareButton, "field '_shareButton' and method 'onShareClick'");
        target._shareButton = (ColorableImageButton) view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                target.onShareClick();
            }
        });

        view = finder.findRequiredView(source, R.id.videoAutoPlay, "field '_autoPlayButton' and method 'onAutoPlayClick'");
        target._autoPlayButton = (TextView) view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                target.onAutoPlayClick();
            }
        });

        view = finder.findRequiredView(source, R.id.videoPlayButton, "field '_playButton' and method 'onPlayClick'");
        target._playButton = (ColorableImageButton) view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                target.onPlayClick();
            }
        });

        target._surfaceView = (SurfaceView) finder.findRequiredView(source, R.id.videoSurface, "field '_surfaceView'");
        view = finder.findRequiredView(source, R.id.videoTitle, "field '_title'");
        target._title = (TextView) view;
        view = finder.findRequiredView(source, R.id.videoMain, "field '_mainView'");
        target._mainView = view;
        target._ytPlayer = (YTPlayerView) finder.findRequiredView(source, R.id.videoYTPlayer, "field '_ytPlayer'");

        view = finder.findRequiredView(source, R.id.videoNextButton, "field '_nextButton' and method 'onNextClick'");
        target._nextButton = (ColorableImageButton) view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                target.onNextClick();
            }
        });

        target._topOverlay = (ImageView) finder.findRequiredView(source, R.id.videoTopOverlay, "field '_topOverlay'");
        view = finder.findRequiredView(source, R.id.videoTime, "field '_time'");
        target._time = (TextView) view;
        view = finder.findRequiredView(source, R.id.videoTimeRemaining, "field '_timeRemaining'");
        target._timeRemaining = (TextView) view;
        view = finder.findRequiredView(source, R.id.videoDate, "field '_date'");
        target._date = (TextView) view;
        view = finder.findRequiredView(source, R.id.videoAuthor, "field '_author'");
        target._author = (TextView) view;
        view = finder.findRequiredView(source, R.id.videoSubtitle, "field '_subtitle'");
        target._subtitle = (TextView) view;
        // The top and bottom control groups that showControls and hideControls toggle together
        // through SHOWN.
        target._controlViews = ButterKnife.Finder.listOf(
                finder.findRequiredView(source, R.id.videoControlsTop, "_controlViews"),
                finder.findRequiredView(source, R.id.videoControlsBottom, "_controlViews"));
    }

    private static class MessageHandler extends Handler {
        private static final int UPDATE_PROGRESS = 2;
        private static final int SHOW_CONTROLS = 1;
        private static final int UPDATE_VIDEO_SIZE = 3;

        private final WeakReference<VideoActivity> _activity;

        public MessageHandler(VideoActivity activity) {
            _activity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            VideoActivity activity = _activity.get();
            if (activity == null) {
                // weak reference given up
                return;
            }

            // For NORMAL items every message is dropped until the MediaPlayer exists, including
            // pending hides and resizes.
            if (activity._fileType == VideoRssFeed.FileType.NORMAL && activity._mediaPlayer == null) {
                return; // player not ready
            }

            switch (msg.what) {
                case UPDATE_PROGRESS:
                    // Any queued tick is removed first so only one runs at a time. The next tick
                    // is timed to the next whole second: position 12340 gives 1000 - 340 = 660 ms.
                    // On the YT path the position is 0, so the delay is a full second.
                    removeMessages(UPDATE_PROGRESS);
                    int pos = activity.setProgress();
                    Log.d(TAG, "show progress update in ms: " + (1000 - pos % 1000));
                    // Ticks continue only while the controls are shown, no drag is in progress and
                    // some player is playing or buffering.
                    if (!activity._isDragging && activity._isShowing) {
                        if ((activity._mediaPlayer != null && activity._mediaPlayer.isPlaying())
                                || activity._playerState == YTPlayerView.PlayerState.PLAYING
                                || activity._playerState == YTPlayerView.PlayerState.BUFFERING) {
                            sendMessageDelayed(obtainMessage(UPDATE_PROGRESS), 1000 - (pos % 1000));
                        }
                    }
                    break;
                case SHOW_CONTROLS:
                    // SHOW_CONTROLS is the auto-hide timer posted by showControls, so delivering
                    // it hides the controls.
                    activity.hideControls();
                    break;
                case UPDATE_VIDEO_SIZE:
                    activity.updateVideoSize();
                    break;
            }
        }
    }
}
