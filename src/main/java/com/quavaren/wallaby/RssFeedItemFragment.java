/*
 * Shows one RSS feed item in a themed layout: title, subtitle, author, date and image header, HTML
 * content in a WebView, a link to the next item, and an optional video launcher or in-place audio
 * player. onAttach picks the item from the favorites list or the feed's cached list using the
 * index passed in the arguments, and onCreateView builds views only when that lookup succeeded.
 * For audio items, onStart binds to MediaService and listens for its local broadcasts. The
 * broadcasts, the service connection and the play button all update shared playback fields
 * (_isMediaInitialized, _restartPosition, _lastPosition), which drive the player controls and a
 * once-per-second position update.
 */
package com.quavaren.wallaby;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.MailTo;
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
import android.webkit.MimeTypeMap;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.media.MediaService;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.RssFeed;
import com.quavaren.wallaby.feature.XmlTagSettings;
import com.quavaren.wallaby.util.NowPlayingBroadcast;
import com.talvetix.activity.VideoPlayerActivity;
import com.talvetix.util.Formats;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * A fragment for displaying a single item from an RSS feed.
 */
public class RssFeedItemFragment extends Fragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Packs the feature, item index and source-list flag into the arguments under the same keys
     * that onAttach reads back, so the fragment can be recreated from its arguments alone.
     */
    public static RssFeedItemFragment newInstance(RssFeed feature, int index, boolean fromFavorites) {
        RssFeedItemFragment fragment = new RssFeedItemFragment();
        Bundle args = new Bundle(3);
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        args.putInt("com.quavaren.wallaby.INDEX", index);
        args.putBoolean("com.quavaren.wallaby.FROM_FAVORITES", fromFavorites);
        fragment.setArguments(args);
        return fragment;
    }
    
    private RssFeed _feature;
    private VolleyProvider _volleyProvider;
    private FeedItem _feedItem;
    /**
     * Title of the item after this one, already converted from HTML when the title tag says so; it
     * stays null when this is the last item or no title tag is configured, and that hides the
     * next-article links.
     */
    private CharSequence _nextTitle;
    private int _index;
    private MediaService _mediaService;
    private ColorableImageButton _playButton;
    private SeekBar _seekBar;
    private View _progress;
    private TextView _time;
    /**
     * True once playback of this item's stream has been requested or reported by the service; it
     * decides whether the play button resumes the stream or starts it from scratch, and whether
     * seek-bar drags are sent on.
     */
    private boolean _isMediaInitialized = false;
    /**
     * Media link of this item; broadcasts and service state only count when their stream URL
     * equals this string.
     */
    private String _linkUri;
    /**
     * Position to seek to once the service reports PLAYING; it is taken from _lastPosition when
     * playback is restarted, and reset to 0 after one use.
     */
    private int _restartPosition = 0;
    /**
     * Last position read from the service by updateTime, kept so a stopped stream can be restarted
     * where it was.
     */
    private int _lastPosition = 0;

    private ServiceConnection _mediaServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to MediaService.LocalBinder, so the service must run in this
            // process; once it is connected, checkMediaStatus brings the controls in line with
            // whatever the service is already doing.
            _mediaService = ((MediaService.LocalBinder)service).getService();
            checkMediaStatus();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            _mediaService = null;
        }
    };

    private BroadcastReceiver _playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast about any other stream, or one that arrives without a bound service,
            // means this item is not the one playing, so its controls go back to stopped and the
            // next play starts a fresh stream.
            if (_mediaService == null || _linkUri == null || !_linkUri.equals(intent.getStringExtra("com.quavaren.media.STREAM_URL"))) {
                _isMediaInitialized = false;
                showStopped();
            } else {
                String action = intent.getAction();
                if ("com.quavaren.media.BUFFERING".equals(action)) {
                    _isMediaInitialized = true;
                    showPlaying(true);
                } else if ("com.quavaren.media.PLAYING".equals(action)) {
                    _isMediaInitialized = true;
                    // A seek can only be applied once the stream is playing, so the saved restart
                    // position is consumed here on the first PLAYING broadcast and then cleared,
                    // so later PLAYING broadcasts don't seek again.
                    if (_restartPosition > 0) {
                        _mediaService.seekTo(_restartPosition);
                        _restartPosition = 0;
                    }
                    showPlaying(false);
                } else if ("com.quavaren.media.PAUSED".equals(action)) {
                    // Paused keeps _isMediaInitialized as it was, so the next press of play
                    // resumes the stream instead of restarting it.
                    showStopped();
                } else if ("com.quavaren.media.STOPPED".equals(action)) {
                    _isMediaInitialized = false;
                    showStopped();
                }
            }
        }
    };

    private final Handler _handler = new Handler();
    private final Runnable _playerUpdater = new Runnable() {
        @Override
        public void run() {
            // showPlaying posts this runnable each time playback is reported, so a copy may
            // already be queued; removing pending copies first keeps a single one-second update
            // loop instead of several stacked ones.
            _handler.removeCallbacks(this);
            updateTime();
            _handler.postDelayed(this, 1000);
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement VolleyProvider; its image loader is used later for the
        // header image.
        _volleyProvider = (VolleyProvider)context;
        Bundle args = getArguments();
        _feature = args.getParcelable("com.quavaren.wallaby.FEATURE");            
        _index = args.getInt("com.quavaren.wallaby.INDEX");
        List<FeedItem> items;
        // The index refers to either the favorites list or the cached feed list, depending on the
        // flag set in newInstance.
        if (args.getBoolean("com.quavaren.wallaby.FROM_FAVORITES")) {
            FavoriteManager favoriteManager = FavoriteManager.getInstance(context, _feature.getId());
            items = favoriteManager.getFavorites();
        } else {
            items = _feature.getCachedList(false);
        }
        // A null list or an out-of-range index leaves _feedItem null; onCreateView then returns no
        // view and onStart and onStop skip all media work.
        if (items != null && _index < items.size()) {
            _feedItem = items.get(_index);
            _linkUri = _feedItem.getMediaLink();

            // A next title exists only when another item follows, e.g. index 4 in a list of 6
            // items yields the title of item 5, while index 5 yields none.
            if (_index + 1 < items.size()) {
                XmlTagSettings tagSettings = _feature.getTitleTag();
                if (tagSettings != null) {
                    _nextTitle = tagSettings.isHtml ? Html.fromHtml(items.get(_index + 1).getTitle())
                            : items.get(_index + 1).getTitle();
                }
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        // Everything below depends on the item found in onAttach; without one the fragment shows
        // nothing.
        if (_feedItem != null) {
            view =  inflater.inflate(R.layout.fragment_rss_feed_item, container, false);

            // Consume touch events so they don't fall through.
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Touches are consumed, but a click is still reported on ACTION_UP so
                    // accessibility click handling keeps working.
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        v.performClick();
                    }
                    return true;
                }
            });

            FeatureColors colors = _feature.getColors();
            view.setBackgroundColor(colors.getBackground());
            int foregroundColor = colors.getForeground();

            // Header
            initializeTextView((TextView) view.findViewById(R.id.feedItemDetailTitle), _feature.getTitleTag(), _feedItem.getTitle(), foregroundColor);
            initializeTextView((TextView) view.findViewById(R.id.feedItemDetailSubtitle), _feature.getSubtitleTag(), _feedItem.getSubtitle(), foregroundColor);
            initializeTextView((TextView) view.findViewById(R.id.feedItemDetailAuthor), _feature.getAuthorTag(), _feedItem.getAuthor(), foregroundColor);

            XmlTagSettings tagSettings = _feature.getDateTag();
            SimpleDateFormat dateFormat;
            // A date formatter is built only when the date tag is shown in the content; otherwise
            // an empty string is passed and initializeTextView hides the date view anyway.
            if (tagSettings != null && tagSettings.isInContent) {
                dateFormat = new SimpleDateFormat(tagSettings.outputFormat, Locale.getDefault());
            } else {
                dateFormat = null;
            }
            initializeTextView((TextView) view.findViewById(R.id.feedItemDetailDate), tagSettings,
                    dateFormat != null ? _feedItem.getDateString(dateFormat) : "", foregroundColor);

            NetworkImageView imageView = (NetworkImageView) view.findViewById(R.id.feedItemDetailImage);
            tagSettings = _feature.getImageTag();
            // The image view is filled through Volley only when the image tag is shown in the
            // content, and otherwise removed from the layout.
            if (tagSettings != null && tagSettings.isInContent) {
                imageView.setImageUrl(_feedItem.getImageLink(), _volleyProvider.getImageLoader());
            } else {
                imageView.setVisibility(View.GONE);
            }

            // Content
            WebView webView = (WebView)view.findViewById(R.id.feedItemDetailContent);
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webView.setWebChromeClient(new MyWebChromeClient());
            // Links tapped in the content are routed by type: mailto and tel links go to email and
            // dialer apps, links whose file extension maps to a video or audio MIME type go to a
            // player, and all other links fall back to the default WebViewClient behaviour, which
            // lets the WebView load them itself. Returning true marks the URL as handled here.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    boolean result = true;
                    if (MailTo.isMailTo(url)) {
                        // The mailto fields are copied into an ACTION_SEND intent; the
                        // message/rfc822 type limits the chooser to apps that handle email, and
                        // the intent is started only if some activity can take it, so a device
                        // without one simply ignores the tap.
                        MailTo mailTo = MailTo.parse(url);
                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        if (mailTo.getTo() != null) {
                            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo.getTo()});
                        }
                        emailIntent.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
                        if (mailTo.getCc() != null) {
                            emailIntent.putExtra(Intent.EXTRA_CC, new String[]{mailTo.getCc()});
                        }
                        emailIntent.setType("message/rfc822");
                        if (emailIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                            startActivity(emailIntent);
                        }
                    } else if (url.startsWith("tel:")) {
                        Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                        if (dialIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                            startActivity(dialIntent);
                        }
                    } else {
                        // The MIME type is guessed only from the URL's file extension, e.g. a link
                        // ending in .mp3 maps to an audio type, while a link without a known
                        // extension gets null and is loaded normally.
                        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
                        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                        if (mimeType != null) {
                            if (mimeType.startsWith("video/")) {
                                Intent videoIntent = new Intent(getActivity(), VideoPlayerActivity.class);
                                videoIntent.setData(Uri.parse(url));
                                startActivity(videoIntent);
                            } else if (mimeType.startsWith("audio/")) {
                                Intent audioIntent = new Intent(Intent.ACTION_VIEW);
                                // The MIME type is normalized before it goes into the intent, so
                                // intent filters that match lowercase types without parameters can
                                // resolve it.
                                audioIntent.setDataAndType(Uri.parse(url), normalizeMimeType(mimeType));
                                if (audioIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                                    startActivity(audioIntent);
                                }
                            } else {
                                result = super.shouldOverrideUrlLoading(view, url);
                            }
                        } else {
                            result = super.shouldOverrideUrlLoading(view, url);
                        }
                    }
                    return result;
                }
            });
            // The content is wrapped in a small HTML page whose link and text colors match the
            // feature foreground color. The alpha byte is masked off so %06X prints six hex
            // digits, e.g. 0xFF336699 becomes #336699. Fixed width attributes from 400 to 699 are
            // rewritten to 100% so embedded media fits the screen, e.g. width="560" becomes
            // width="100%", while width="320" and width="700" are left alone.
            String data = String.format(Locale.US,
                    "<html><head>" +
                    "<style type=\"text/css\">" +
                        "A:link {color:#%1$06X} " +
                        "A:visited {color:#%1$06X} " +
                        "html {margin:0;padding:0;} " +
                        "body {background-color: transparent;" +
                            "color:#%1$06X;" +
                            "font-size:14px;" +
                            "line-height:22px; " +
                            "margin: 0; " +
                            "padding:0;}" +
                    "</style>" +
                    "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\"/>" +
                    "</head><body>%2$s</body></html>",
                    foregroundColor & 0x00ffffff,
                    _feedItem.getContent().replaceAll("width=\"(4\\d{2}|5\\d{2}|6\\d{2})\"", "width=\"100%\""));
            Log.d(RssFeedItemFragment.class.getSimpleName(), data);
            // The item link is used as base URL, so relative links and images in the content
            // resolve against the article's own address.
            webView.loadDataWithBaseURL(_feedItem.getLink(), data, "text/html", "utf-8", null);
            // A transparent WebView background, together with the transparent body in the CSS,
            // lets the fragment's feature background color show through.
            webView.setBackgroundColor(0);

            // Next article display
            Fragment parentFragment = getParentFragment();
            // The next-article links are shown only when the parent is the container fragment,
            // because onClick casts the parent to RssFeedContainerFragment to move on to the next
            // item.
            if (_nextTitle != null && parentFragment instanceof RssFeedContainerFragment) {
                ImageView divider = (ImageView)view.findViewById(R.id.feedItemDetailNextDivider);
                divider.setColorFilter(foregroundColor, PorterDuff.Mode.MULTIPLY);
                TextView textView = (TextView) view.findViewById(R.id.feedItemDetailNextArticle);
                textView.setTextColor(foregroundColor);
                textView.setOnClickListener(this);
                String nextName = _feature.getNextName();
                // The layout's own label is replaced only when the feature supplies a non-empty
                // name for it.
                if (!TextUtils.isEmpty(nextName)) {
                    textView.setText(nextName);
                }
                textView = (TextView) view.findViewById(R.id.feedItemDetailNextArticleTitle);
                textView.setTextColor(foregroundColor);
                textView.setOnClickListener(this);
                textView.setText(_nextTitle);
            } else {
                view.findViewById(R.id.feedItemDetailNextDivider).setVisibility(View.GONE);
                view.findViewById(R.id.feedItemDetailNextArticle).setVisibility(View.GONE);
                view.findViewById(R.id.feedItemDetailNextArticleTitle).setVisibility(View.GONE);
            }

            // Media link display
            if (_feedItem.hasMediaLink()) {
                switch (_feature.getMediaType()) {
                    case 1:
                    case 2:
                        addVideoView(inflater, (ViewGroup) view, container);
                        break;
                    case 3:
                        addAudioView(inflater, (ViewGroup) view, container);
                        break;
                }
            }
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // These conditions are the same ones under which onCreateView adds the audio player, so
        // the player views used by the receiver and the service callbacks exist whenever they are
        // registered.
        if (_feedItem != null && _feedItem.hasMediaLink() && _feature.getMediaType() == 3) {
            Context context = getActivity();
            Intent service = new Intent(context, MediaService.class);
            // The service is started as well as bound, so playback can continue after this
            // fragment unbinds in onStop.
            context.startService(service);
            context.bindService(service, _mediaServiceConnection, Context.BIND_AUTO_CREATE);

            IntentFilter filter = new IntentFilter();
            filter.addAction("com.quavaren.media.BUFFERING");
            filter.addAction("com.quavaren.media.PLAYING");
            filter.addAction("com.quavaren.media.PAUSED");
            filter.addAction("com.quavaren.media.STOPPED");
            LocalBroadcastManager.getInstance(context).registerReceiver(_playerReceiver, filter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The position update loop stops when the fragment is no longer visible; it resumes when
        // the service reports playing again.
        _handler.removeCallbacks(_playerUpdater);
        if (_feedItem != null && _feedItem.hasMediaLink() && _feature.getMediaType() == 3) {
            Context context = getActivity();
            // The connection is unbound only while a service reference is held, and the reference
            // is cleared so the player callbacks see no service once the fragment has stopped.
            if (_mediaService != null) {
                context.unbindService(_mediaServiceConnection);
                _mediaService = null;
            }
            LocalBroadcastManager.getInstance(context).unregisterReceiver(_playerReceiver);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the next-article views use this fragment as click listener, and they are wired only
        // when the parent is a RssFeedContainerFragment, so the cast holds.
        RssFeedContainerFragment containerFragment = (RssFeedContainerFragment)getParentFragment();
        containerFragment.showFeedItem(_index + 1);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags by the user are sent on, and only once the stream is initialized; the
        // setProgress calls made by updateTime report fromUser false and so never cause a seek.
        if (fromUser && _mediaService != null && _isMediaInitialized) {
            long duration = _mediaService.getDuration();
            // The seek bar runs from 0 to 1000, so progress is a fraction of the duration in
            // thousandths; e.g. progress 250 with duration 200000 seeks to 50000. The long
            // arithmetic keeps the product from overflowing an int.
            long newPosition = ((long)progress * duration)/1000;
            _mediaService.seekTo((int) newPosition);
            updateTime();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}

    private void showVideo() {
        Context context = getActivity();
        Intent intent = VideoActivity.createMediaModeIntent(context, _feature, _feedItem);
        startActivity(intent);
    }

    /**
     * Display type 1 reveals the watch button already present in the item layout; every other type
     * inflates a separate video block with dividers, a play button and a watch label, all of which
     * call showVideo.
     */
    private void addVideoView(LayoutInflater inflater, ViewGroup view, ViewGroup container) {
        FeatureColors colors = _feature.getColors();
        View.OnClickListener watchClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showVideo();
            }
        };

        if (_feature.getMediaDisplayType() == 1) {
            ColorableImageButton watchButton = (ColorableImageButton)view.findViewById(R.id.feedItemDetailWatchVideoButton);
            watchButton.setVisibility(View.VISIBLE);
            Drawable background = watchButton.getBackground();
            // The button background is multiplied by the feature background color so the button is
            // tinted to the theme.
            background.setColorFilter(colors.getBackground(), PorterDuff.Mode.MULTIPLY);
            watchButton.setColors(colors);
            watchButton.setOnClickListener(watchClickListener);
        } else {
            int foregroundColor = colors.getForeground();
            View videoView = inflater.inflate(R.layout.rss_feed_media_video, container, false);
            ImageView divider = (ImageView) videoView.findViewById(R.id.feedItemMediaVideoDivider1);
            divider.setColorFilter(foregroundColor, PorterDuff.Mode.MULTIPLY);
            divider = (ImageView) videoView.findViewById(R.id.feedItemMediaVideoDivider2);
            divider.setColorFilter(foregroundColor, PorterDuff.Mode.MULTIPLY);

            ColorableImageButton button = (ColorableImageButton)videoView.findViewById(R.id.feedItemMediaVideoPlayButton);
            button.setColors(colors);
            button.setOnClickListener(watchClickListener);

            TextView watch = (TextView) videoView.findViewById(R.id.feedItemMediaVideoWatch);
            if (!TextUtils.isEmpty(_feature.getMediaWatchName())) {
                watch.setText(_feature.getMediaWatchName());
            }
            ColorStateList cs = FeatureColors.createColorStateList(colors.getButtonNormal(), colors.getButtonDisabled(), colors.getButtonPressed(), colors.getButtonSelected());
            watch.setTextColor(cs);
            watch.setOnClickListener(watchClickListener);

            // Types 2 and 3 put the block first or last in the root view, while type 4 inserts it
            // just before the content WebView inside the detail container, i.e. between the header
            // and the article text.
            switch (_feature.getMediaDisplayType()) {
                case 2:
                    view.addView(videoView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    break;
                case 3:
                    view.addView(videoView, -1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    break;
                case 4:
                    ViewGroup containerGroup = (ViewGroup)view.findViewById(R.id.feedItemDetailContainer);
                    int contentIndex = containerGroup.indexOfChild(containerGroup.findViewById(R.id.feedItemDetailContent));
                    containerGroup.addView(videoView, contentIndex, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    break;
            }

        }
    }
    
    private void addAudioView(LayoutInflater inflater, ViewGroup view, ViewGroup container) {
        FeatureColors colors = _feature.getColors();
        int foregroundColor = colors.getForeground();
        View playerView = inflater.inflate(R.layout.rss_feed_media_player, container, false);

        ImageView divider = (ImageView)playerView.findViewById(R.id.feedItemMediaPlayerDivider1);
        divider.setColorFilter(foregroundColor, PorterDuff.Mode.MULTIPLY);
        divider = (ImageView)playerView.findViewById(R.id.feedItemMediaPlayerDivider2);
        divider.setColorFilter(foregroundColor, PorterDuff.Mode.MULTIPLY);

        // The player controls are stored in fields only here; showPlaying, showStopped and
        // updateTime use them without null checks, relying on onStart registering for playback
        // only when this player was added.
        _time = (TextView)playerView.findViewById(R.id.feedItemMediaPlayerTime);
        _time.setTextColor(foregroundColor);

        _progress = playerView.findViewById(R.id.feedItemMediaPlayerProgress);

        _playButton = (ColorableImageButton) playerView.findViewById(R.id.feedItemMediaPlayerPlayButton);
        _playButton.setColors(colors);
        _playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPlayClick();
            }
        });

        _seekBar = (SeekBar) playerView.findViewById(R.id.feedItemMediaPlayerSeekBar);
        _seekBar.setOnSeekBarChangeListener(this);
        // A maximum of 1000 lets progress be read as thousandths of the duration, in both
        // onProgressChanged and updateTime.
        _seekBar.setMax(1000);
        // From API 16 the seek bar thumb can be read and tinted in place; older versions get a
        // fresh player_thumb drawable that is tinted and set.
        if (Build.VERSION.SDK_INT >= 16) {
            _seekBar.getThumb().setColorFilter(foregroundColor, PorterDuff.Mode.MULTIPLY);
        } else {
            //noinspection deprecation
            Drawable thumb = getResources().getDrawable(R.drawable.player_thumb);
            if (thumb != null) {
                thumb.setColorFilter(foregroundColor, PorterDuff.Mode.MULTIPLY);
                _seekBar.setThumb(thumb);
            }
        }
        _seekBar.getProgressDrawable().setColorFilter(foregroundColor, PorterDuff.Mode.MULTIPLY);

        // Placement follows the same display-type rules as the video block: 2 first, 3 last, 4
        // before the content WebView.
        switch (_feature.getMediaDisplayType()) {
            case 2:
                view.addView(playerView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                break;
            case 3:
                view.addView(playerView, -1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                break;
            case 4:
                ViewGroup containerGroup = (ViewGroup)view.findViewById(R.id.feedItemDetailContainer);
                int contentIndex = containerGroup.indexOfChild(containerGroup.findViewById(R.id.feedItemDetailContent));
                containerGroup.addView(playerView, contentIndex, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                break;
        }
    }

    private void onPlayClick() {
        if (_mediaService != null && _linkUri != null) {
            // A selected play button means playing or buffering is shown, so a press pauses the
            // stream.
            if (_playButton.isSelected()) {
                MediaService.pause(getActivity());
            } else {
                if (!_isMediaInitialized) {
                    // The first play starts the stream from the last position seen, which the
                    // PLAYING broadcast then seeks to through _restartPosition.
                    _isMediaInitialized = true;
                    _restartPosition = _lastPosition;
                    String title;
                    // The title is turned into plain text when the title tag is HTML, because it
                    // goes to the service and the now-playing broadcast rather than into a styled
                    // view.
                    if (_feature.getTitleTag() != null && _feature.getTitleTag().isHtml) {
                        title = Html.fromHtml(_feedItem.getTitle()).toString();
                    } else {
                        title = _feedItem.getTitle();
                    }
                    String image;
                    // An empty or missing item image falls back to the feature's default image.
                    if (TextUtils.isEmpty(_feedItem.getImageLink())) {
                        image = _feature.getDefaultImage();
                    } else {
                        image = _feedItem.getImageLink();
                    }
                    MediaService.playPodcast(getActivity(), Uri.parse(_linkUri), title, image);
                    NowPlayingBroadcast.sendNowPlayingBroadcast(getActivity(), _feature, RssFeedItemFragment.class.getName(), getArguments(), title, title, image);
                } else {
                    MediaService.resume(getActivity());
                }
            }
        }
    }

    /**
     * Brings the controls into line with the service when it connects, for example when the item
     * is reopened while its stream is already playing. Nothing changes when the service is playing
     * a different stream.
     */
    private void checkMediaStatus() {
        if (_mediaService != null && _linkUri != null) {
            String playingStream = _mediaService.getOriginalStreamUrl();
            if (_linkUri.equals(playingStream)) {
                if (_mediaService.isPlaying()) {
                    _isMediaInitialized = true;
                    showPlaying(_mediaService.isBuffering());
                } else {
                    // A paused stream counts as initialized, so the next press resumes it and the
                    // saved position is shown; a stopped stream does not, so the next press starts
                    // it again.
                    _isMediaInitialized = _mediaService.isPaused();
                    showStopped();
                    if (_isMediaInitialized) {
                        updateTime();
                    }
                }
            }
        }
    }

    /**
     * While buffering, the progress indicator is shown and no position updates run, because there
     * is no position to show yet; once playing, the once-per-second update loop starts.
     */
    private void showPlaying(boolean buffering) {
        _playButton.setSelected(true);
        if (buffering) {
            _progress.setVisibility(View.VISIBLE);
        } else {
            _handler.post(_playerUpdater);
            _progress.setVisibility(View.INVISIBLE);
        }
    }

    private void showStopped() {
        _handler.removeCallbacks(_playerUpdater);
        _playButton.setSelected(false);
        _progress.setVisibility(View.INVISIBLE);
    }

    /**
     * Records the current position for a later restart and updates the seek bar and the
     * remaining-time label. E.g. position 30000 of duration 120000 gives progress 250 and shows
     * the 90000 that remain; a zero or negative duration leaves the views as they were.
     */
    private void updateTime() {
        if (_mediaService != null && _seekBar != null) {
            int duration;
            int position = _mediaService.getCurrentPosition();
            _lastPosition = position;
            duration = _mediaService.getDuration();
            if (duration > 0) {
                long pos = (1000 * (long) position) / duration;
                _seekBar.setProgress((int) pos);
                // The remaining time is clamped at 0, so a position reported past the end never
                // shows a negative time.
                _time.setText(Formats.formatTime(Math.max(duration - position, 0)));
            }
        }
    }

    /**
     * Fills the text view when the tag is set to appear in the content, treating a null value as
     * empty text and parsing HTML when the tag says so; otherwise the view is removed from the
     * layout.
     */
    private static void initializeTextView(TextView textView, XmlTagSettings tagSettings, String text, int textColor) {
        if (tagSettings != null && tagSettings.isInContent) {
            if (text == null) {
                text = "";
            }
            textView.setText(tagSettings.isHtml ? Html.fromHtml(text) : text);
            textView.setTextColor(textColor);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * Lowercases and trims the MIME type and drops any parameters, e.g. " Audio/MPEG;
     * charset=utf-8" becomes "audio/mpeg"; API 16 and later use the platform method, and older
     * versions apply the same steps by hand.
     */
    private static String normalizeMimeType(String type) {
        String normalized;
        if (Build.VERSION.SDK_INT >= 16) {
            normalized = Intent.normalizeMimeType(type);
        } else {
            if (type == null) {
                normalized = null;
            } else {
                normalized = type.trim().toLowerCase(Locale.getDefault());

                final int semicolonIndex = normalized.indexOf(';');
                if (semicolonIndex != -1) {
                    normalized = normalized.substring(0, semicolonIndex);
                }
            }
        }


        return normalized;
    }
    
    /**
     * Shows the WebView's fullscreen custom views, such as embedded video, in an opaque layer
     * added to the activity's decor view, and removes that layer again when the WebView asks for
     * it to be hidden.
     */
    private class MyWebChromeClient extends WebChromeClient {
        private View _customView;
        private CustomViewCallback _customViewCallback;
        private FullscreenLayout _fullscreenContainer;
        private int _originalOrientation;

        @Override
        public void onHideCustomView() {
            // Nothing is done unless a custom view is showing, so a hide request without a
            // matching show is ignored.
            if (_customView != null) {
                Activity activity = getActivity();
                FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
                decor.removeView(_fullscreenContainer);
                _customView = null;
                _customViewCallback.onCustomViewHidden();
                activity.setRequestedOrientation(_originalOrientation);
            }
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Only one custom view can be shown at a time; a second request is declined at once by
            // telling its callback the view is hidden.
            if (_customView != null) {
                callback.onCustomViewHidden();
                return;
            }
            Activity activity = getActivity();
            // The current orientation request is saved so onHideCustomView can put it back
            // afterwards.
            _originalOrientation = activity.getRequestedOrientation();
            FrameLayout decor = (FrameLayout) activity.getWindow().getDecorView();
            _fullscreenContainer = new FullscreenLayout(activity);
            _fullscreenContainer.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            decor.addView(_fullscreenContainer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            _customView = view;
            _customViewCallback = callback;
            activity.setRequestedOrientation(_originalOrientation);
        }
    }
    
    /**
     * Opaque black layer that holds the fullscreen custom view.
     */
    private static class FullscreenLayout extends FrameLayout {
        public FullscreenLayout(Context context) {
            super(context);
            // Fully opaque black, so the page beneath is hidden behind the fullscreen view.
            setBackgroundColor(0xff000000);
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Consume all touch events
            return true;
        }
    }
}
