/*
 * Publishes the app's live streams and podcast episodes as a browsable, playable media tree for a
 * car media browser, built from an AppConfig read from cache or fetched over the network. onCreate
 * binds to MediaService, which owns the media session and playback, and to DownloadService,
 * registers the broadcast receivers and starts the config load. onResponse or onErrorResponse then
 * builds the root list and answers any root request that arrived earlier and was detached. Each
 * podcast feed gets a PodcastRequestHandler that loads its episodes and keeps browse items and
 * queue items index-aligned, swapping in local file URIs as downloads finish or are deleted. Play
 * requests arrive through WallabyMediaSessionDelegate, are resolved from media IDs or search text
 * to a stream or episode, and a stream may first go through an audio preroll via the
 * PrerollManager callbacks.
 */
package com.quavaren.wallaby.auto;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.net.ConnectivityManagerCompat;
import android.support.v4.util.SimpleArrayMap;
import android.support.v4.util.SparseArrayCompat;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.quavaren.media.MediaService;
import com.quavaren.media.MediaService.StreamType;
import com.quavaren.media.MediaSessionDelegate;
import com.quavaren.media.queue.PlayQueue;
import com.quavaren.media.queue.QueueItem;
import com.quavaren.media.queue.SimpleQueueItem;
import com.quavaren.volley.AuthRequest.AuthInfo;
import com.quavaren.volley.VolleyErrorWithCachedResponse;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.AdvertisingIdInterface;
import com.quavaren.wallaby.DownloadManager;
import com.quavaren.wallaby.DownloadManager.Download;
import com.quavaren.wallaby.DownloadService;
import com.quavaren.wallaby.EventTrackerInterface.EventType;
import com.quavaren.wallaby.PrerollManager;
import com.quavaren.wallaby.R;
import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.api.Nielsen;
import com.quavaren.wallaby.data.AppConfig;
import com.quavaren.wallaby.data.AppConfig.AppConfigRequest;
import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.data.Preroll;
import com.quavaren.wallaby.data.Stream;
import com.quavaren.wallaby.feature.AudioPlayer;
import com.quavaren.wallaby.feature.AudioRssFeed;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.XmlTagSettings;
import com.quavaren.wallaby.util.AnalyticsUtil;
import com.quavaren.wallaby.util.Installation;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * The service is itself the Volley listener for the AppConfig request and the callback target for
 * downloads and prerolls, so it passes this as the listener in several places.
 */
public class WallabyMediaBrowserService extends MediaBrowserServiceCompat implements
        Response.ErrorListener, Response.Listener<AppConfig>, DownloadService.DownloadServiceListener,
        PrerollManager.PrerollListener {
    private final static String TAG = WallabyMediaBrowserService.class.getSimpleName();

    /**
     * A fixed locale for lowercasing in title matching, so case folding does not change with the
     * device locale (for example the Turkish dotless i).
     */
    private final static Locale LOCALE = Locale.US;

    /**
     * Handed to MediaService once the bind completes, so session play commands come back to this
     * service's lookup and search logic.
     */
    private final MediaSessionDelegate _mediaSessionDelegate = new WallabyMediaSessionDelegate();
    /**
     * The same root with no extras is returned to every client; onLoadChildren compares requested
     * IDs against its ID to detect root requests.
     */
    private final BrowserRoot _browserRoot = new BrowserRoot("wallaby.root", null);

    private ConnectivityManager _connectivityManager;
    private AnalyticsUtil _analyticsUtil;
    private RequestQueue _requestQueue;
    private DownloadManager _downloadManager;
    private AppConfig _appConfig;
    private Nielsen _nielsenSettings;
    private String _nielsenAppInfo;
    /**
     * Null until a config has been handled; onLoadChildren treats null as meaning the root request
     * must wait.
     */
    private List<MediaItem> _rootChildren;
    /**
     * Streams not excluded from the car UI. Assigned only when the auto settings show streams and
     * stays null otherwise, which the default-play, naming and search paths check before use.
     */
    private List<Stream> _streams;
    /**
     * The list and the map hold the same handlers. The list keeps config order, so its first entry
     * is the default podcast, and the map finds a handler by feature ID. Both are replaced
     * whenever handlers are rebuilt.
     */
    private List<PodcastRequestHandler> _podcastHandlers;
    private SparseArrayCompat<PodcastRequestHandler> _podcastHandlerMap;
    /**
     * A detached root result held until the config arrives; sendRootResultIfWaiting answers it and
     * clears it.
     */
    private Result<List<MediaItem>> _rootResult;
    private SharedPreferences _sharedPreferences;
    private Stream _streamAfterPreroll; // stream waiting for its audio preroll to finish
    /**
     * URL of the preroll audio now playing; _playerReceiver compares it with the URL in a stop
     * broadcast to learn that the preroll has ended.
     */
    private String _prerollAudioLink;
    /**
     * Passed to PrerollManager.confirm once the preroll audio has finished, then cleared.
     */
    private String _confirmationLink;

    private MediaService _mediaService;
    /**
     * On connect, hands the session delegate to MediaService and publishes its session token to
     * browser clients so they can send transport and play commands.
     */
    private final ServiceConnection _mediaServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Log.d(TAG, "onServiceConnected");
            _mediaService = ((MediaService.LocalBinder)binder).getService();
            _mediaService.setMediaSessionDelegate(_mediaSessionDelegate);
            setSessionToken(_mediaService.getSessionToken());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected");
            // The delegate is detached so the disconnected service keeps no reference back to this
            // one.
            if (_mediaService != null) {
                _mediaService.setMediaSessionDelegate(null);
                _mediaService = null;
            }
        }
    };

    /**
     * Listens for the player's STOPPED broadcast. When the stopped URL equals the preroll audio
     * URL, the preroll is over, so it sends the confirmation and starts the waiting stream.
     */
    private final BroadcastReceiver _playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (_streamAfterPreroll != null
                    && _prerollAudioLink != null
                    && _prerollAudioLink.equals(intent.getStringExtra("com.quavaren.media.STREAM_URL"))) {
                // The confirmation is sent before the links are cleared, because clearing first
                // would pass null to confirm.
                PrerollManager.confirm(_confirmationLink, _requestQueue);
                _confirmationLink = null;
                _prerollAudioLink = null;
                // allowPreroll is false so the stream plays directly instead of requesting another
                // preroll.
                playStream(_streamAfterPreroll, false);
            }
        }
    };

    private DownloadService _downloadService;
    /**
     * On bind, copies the downloads already running so episode lists built before any start
     * callback still treat them as in progress, then subscribes for later changes.
     */
    private final ServiceConnection _downloadServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            _downloadService = ((DownloadService.LocalBinder)binder).getService();
            _activeDownloads = new HashSet<>(_downloadService.getActiveDownloads());
            _downloadService.addDownloadServiceListener(WallabyMediaBrowserService.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            _downloadService = null;
        }
    };

    /**
     * Filenames of downloads in progress. buildMediaAndQueueItems and addDownloadedItems treat
     * these as not yet downloaded. Empty until DownloadService is bound.
     */
    private HashSet<String> _activeDownloads = new HashSet<>(0);
    /**
     * Feature ID of a podcast that should start playing from its first episode once its feed
     * loads; 0 means none. Set when a play request reaches a handler whose queue items are not
     * loaded yet.
     */
    private int _playPodcastOnLoad = 0;

    /**
     * Passes a deleted-download filename to every handler so the one that tracks it can move that
     * queue item back to the feed URL; ignored while no handlers exist.
     */
    private final BroadcastReceiver _downloadDeletedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("com.quavaren.wallaby.DOWNLOAD_FILENAME")
                    && _podcastHandlers != null) {
                String filename = intent.getStringExtra("com.quavaren.wallaby.DOWNLOAD_FILENAME");
                for (PodcastRequestHandler handler : _podcastHandlers) {
                    handler.onDownloadDeleted(filename);
                }
            }
        }
    };

    /**
     * Logs car connect and disconnect events. Only the status value media_connected counts as
     * connected; anything else, including a missing extra, counts as disconnected. Nothing is
     * logged until analytics has an app config.
     */
    private final BroadcastReceiver _autoStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean connected = "media_connected".equals(intent.getStringExtra("media_connection_status"));
            Log.d(TAG, "onReceive Auto Status Change: " + (connected ? "connected" : "disconnected"));
            if (_analyticsUtil.isAppConfigSet()) {
                _analyticsUtil.logEvent(connected ? EventType.ANDROID_AUTO_CONNECTED : EventType.ANDROID_AUTO_DISCONNECTED, isStreaming());
            }
        }
    };

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        super.onCreate();
        _downloadManager = DownloadManager.getInstance(this);
        _connectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        _sharedPreferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
        _analyticsUtil = new AnalyticsUtil(this);

        // Starting as well as binding keeps MediaService running after this service unbinds, so
        // playback can outlive the browser connection.
        Intent mediaIntent = new Intent(this, MediaService.class);
        startService(mediaIntent);
        bindService(mediaIntent, _mediaServiceConnection, Context.BIND_AUTO_CREATE);

        Intent downloadsIntent = new Intent(this, DownloadService.class);
        // DownloadService is only bound, not started, so its lifetime is not tied to this browser.
        bindService(downloadsIntent, _downloadServiceConnection, Context.BIND_AUTO_CREATE);

        LocalBroadcastManager localIntentManager = LocalBroadcastManager.getInstance(this);
        // Local broadcasts: download deletions, and player stops, which drive preroll completion.
        localIntentManager.registerReceiver(_downloadDeletedReceiver,
                new IntentFilter("com.quavaren.wallaby.ACTION_DOWNLOAD_DELETED"));
        localIntentManager.registerReceiver(_playerReceiver, new IntentFilter("com.quavaren.media.STOPPED"));

        // Registered with the system rather than locally because the car status broadcast comes
        // from outside the app.
        registerReceiver(_autoStatusReceiver, new IntentFilter("com.google.android.gms.car.media.STATUS"));

        // The Application must implement VolleyProvider; the cast throws otherwise.
        _requestQueue = ((VolleyProvider)getApplication()).getRequestQueue();
        // Must run after _requestQueue is set, since loadAppConfig reads the queue's cache and may
        // call onResponse synchronously.
        loadAppConfig();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        // Logged before unbinding, because isStreaming reads state from the media service.
        if (_analyticsUtil.isAppConfigSet()) {
            _analyticsUtil.logEvent(EventType.ANDROID_AUTO_DESTROYED, isStreaming());
        }
        LocalBroadcastManager localIntentManager = LocalBroadcastManager.getInstance(this);
        localIntentManager.unregisterReceiver(_downloadDeletedReceiver);
        localIntentManager.unregisterReceiver(_playerReceiver);

        unregisterReceiver(_autoStatusReceiver);

        // Cancels the config request and every podcast feed request, since all of them are tagged
        // with this service.
        _requestQueue.cancelAll(this);

        // Unbinds only if the connection completed. Clearing the delegate first stops session
        // callbacks from reaching a destroyed service.
        if (_mediaService != null) {
            _mediaService.setMediaSessionDelegate(null);
            unbindService(_mediaServiceConnection);
            _mediaService = null;
        }

        // Removing the listener before unbinding stops download events from reaching a destroyed
        // service.
        if (_downloadService != null) {
            _downloadService.removeDownloadServiceListener(this);
            unbindService(_downloadServiceConnection);
            _downloadService = null;
        }
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        Log.d(TAG, "onGetRoot: " + clientPackageName + " (" + clientUid + ")");
        return _browserRoot;
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaItem>> result) {
        Log.d(TAG, "onLoadChildren: " + parentId);
        if (parentId.equals(_browserRoot.getRootId())) {
            if (_rootChildren != null) {
                result.sendResult(_rootChildren);
            } else {
                // Detaching lets sendRootResultIfWaiting send the root later, once the config is
                // handled. _rootResult holds one pending result at a time.
                result.detach();
                _rootResult = result;
            }
        } else if (parentId.equals("wallaby.stream.MENU")) {
            List<MediaItem> items = new ArrayList<>(_streams.size());
            Iterator<Stream> it = _streams.iterator();
            while (it.hasNext()) {
                items.add(mediaItemForStream(it.next()));
            }
            result.sendResult(items);
        } else if (parentId.equals("wallaby.podcast.MENU")) {
            List<MediaItem> items = new ArrayList<>(_podcastHandlers.size());
            Iterator<PodcastRequestHandler> it = _podcastHandlers.iterator();
            while (it.hasNext()) {
                items.add(mediaItemForPodcast(it.next().getPodcast()));
            }
            result.sendResult(items);
        } else if (parentId.startsWith("CUSTOM_MENU.")) {
            result.sendResult(getCustomPodcastMenu(parentId));
        } else if (parentId.startsWith("wallaby.podcast.")) {
            loadPodcastEpisodes(parentId, result);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        AppConfig appConfig = null;
        if (error instanceof VolleyErrorWithCachedResponse) {
            VolleyErrorWithCachedResponse errorWithCache = (VolleyErrorWithCachedResponse)error;
            appConfig = (AppConfig)errorWithCache.response;
            // Unwraps the underlying error so that the logged type and status code come from the
            // network failure.
            error = (VolleyError)errorWithCache.getCause();
        }
        // Set to -1 when no HTTP response arrived, for example after a timeout.
        int statusCode = error.networkResponse != null ? error.networkResponse.statusCode : -1;
        if (appConfig != null) {
            Log.w(TAG, "onErrorResponse with cached data " + error.getClass().getSimpleName()
                    + " (" + statusCode + "): " + error.getMessage(), error);
            onResponse(appConfig);
        } else {
            Log.e(TAG, "onErrorResponse with no cached data " + error.getClass().getSimpleName()
                    + " (" + statusCode + "): " + error.getMessage(), error);
            _rootChildren = Collections.emptyList();
            sendRootResultIfWaiting();
        }
    }

    @Override
    public void onResponse(AppConfig appConfig) {
        if (!_analyticsUtil.isAppConfigSet()){
            _analyticsUtil.setAppConfig(appConfig, isStreaming());
            _analyticsUtil.initialize(_sharedPreferences, false);
            _analyticsUtil.logEvent(EventType.ANDROID_AUTO_CREATED, isStreaming());
        }
        _appConfig = appConfig;
        // Null when the config has no such API; generateNielsenAppInfo then returns null and
        // playback leaves that info out.
        _nielsenSettings = (Nielsen)appConfig.getApiOfType(Api.ApiType.NIELSEN);
        _nielsenAppInfo = generateNielsenAppInfo();
        // Root children must exist before a waiting root request is answered.
        buildRootChildren(appConfig);
        sendRootResultIfWaiting();
    }

    @Override
    public void onFileProgressUpdate(String filename, int progress) {

    }

    @Override
    public void onFileDownloadStarted(String filename) {
        // Marks the file as in progress so episode lists rebuilt in the meantime keep its feed
        // URL.
        _activeDownloads.add(filename);
    }

    @Override
    public void onFileDownloadComplete(String filename) {
        // Every handler is told, and the one with a matching episode points that queue item at the
        // local file.
        _activeDownloads.remove(filename);
        if (_podcastHandlers != null) {
            for (PodcastRequestHandler handler : _podcastHandlers) {
                handler.onFileDownloadComplete(filename);
            }
        }
    }

    @Override
    public void onFileDownloadCanceled(String filename) {
        // Only the in-progress mark is dropped; queue items keep the URL they already had.
        _activeDownloads.remove(filename);
    }

    @Override
    public void playNoPreroll() {
        if (_streamAfterPreroll != null) {
            playStream(_streamAfterPreroll, false);
        }
    }

    @Override
    public void playAudioPreroll(String audioUrl, String imageUrl, String confirm,
                                 boolean imagePreroll) {
        if (TextUtils.isEmpty(audioUrl)) {
            playNoPreroll();
        } else if (_streamAfterPreroll != null) {
            _prerollAudioLink = audioUrl;
            _confirmationLink = confirm;
            MediaService.playPodcast(this, Uri.parse(audioUrl), _streamAfterPreroll.getName(),
                    _streamAfterPreroll.getImageLink());
        }
    }

    @Override
    public void playVideoPreroll(String videoUrl, String confirm) {
        playNoPreroll();
    }

    @Override
    public void playVideoWithLinkPreroll(final String videoUrl, final String linkUrl,
                                         String linkText, boolean linkClick) {
        playNoPreroll();
    }

    @Override
    public void playXappPreroll(String url) {
        playNoPreroll();
    }

    @Override
    public void playDfpVideoPreroll(String url) {
        playNoPreroll();
    }

    /**
     * True only while MediaService reports a live stream type and is playing; used as the
     * streaming flag in analytics events.
     */
    private boolean isStreaming() {
        return _mediaService != null && _mediaService.isPlaying()
                && _mediaService.getStreamType() == StreamType.LIVE_STREAM;
    }

    /**
     * Finds the stream whose generated media ID equals the requested one and plays it with preroll
     * allowed; an ID that matches no stream does nothing. Because the ID embeds the stream URL, an
     * ID made from an older config whose URL has since changed no longer matches.
     */
    private void playStream(String mediaId) {
        for (Stream stream : _streams) {
            if (mediaId.equals(getStreamMediaId(stream))) {
                playStream(stream, true);
                return;
            }
        }
    }

    /**
     * With allowPreroll set and an audio-only preroll, the stream waits in _streamAfterPreroll
     * while PrerollManager calls back one of the play methods above; otherwise playback starts
     * now.
     */
    private void playStream(Stream stream, boolean allowPreroll) {
        Preroll preroll = stream.getPreroll();
        if (allowPreroll && preroll != null && preroll.isAudioOnly()) {
            _streamAfterPreroll = stream;
            PrerollManager.doPreroll(preroll, _requestQueue, this);
        } else {
            // Cleared so that a late preroll callback or stop broadcast cannot start this stream a
            // second time.
            _streamAfterPreroll = null;

            // The same metered value feeds the analytics network label and the quality choice
            // below.
            boolean metered = ConnectivityManagerCompat.isActiveNetworkMetered(_connectivityManager);
            if (_analyticsUtil.isAppConfigSet()) {
                boolean isStreaming = isStreaming();
                _analyticsUtil.logEvent(EventType.ANDROID_AUTO_PLAY_STREAM, isStreaming);
                _analyticsUtil.logEvent(EventType.STREAM_START, isStreaming, stream.getName(),
                        metered ? "Mobile Data" : "WiFi");
            }

            // Streams for which isTritonStream is true are played from broadcaster, app and
            // station identifiers rather than a URL, so the quality selection below does not apply
            // to them.
            if (stream.isTritonStream()) {
                Stream.TritonValues values = stream.getTritonValues();
                if (_nielsenAppInfo != null && _nielsenSettings != null) {
                    MediaService.playTritonStream(this, values.broadcasterId, values.appId,
                            values.stationId, values.callSign, stream.getId(), stream.getName(),
                            stream.getImageLink(), null, _nielsenAppInfo, _nielsenSettings.getMetadata());
                } else {
                    MediaService.playTritonStream(this, values.broadcasterId, values.appId,
                            values.stationId, values.callSign, stream.getId(), stream.getName(),
                            stream.getImageLink(), null);
                }
            } else {
                // HIGH always uses the main URLs and LOW always uses the low-bandwidth ones; any
                // other setting uses the main URLs only on an unmetered, fast network. For
                // example, a setting other than HIGH or LOW on metered LTE gives highQuality false
                // and picks the low-bandwidth URLs.
                boolean highQuality = !metered && isNetworkFast();
                AudioPlayer.StreamQuality quality = AudioPlayer.getStreamQuality(_sharedPreferences);

                String url;
                String adts;
                if (quality == AudioPlayer.StreamQuality.HIGH
                        || (highQuality && quality != AudioPlayer.StreamQuality.LOW)) {
                    url = stream.getUrl();
                    adts = stream.getAacUrl();
                } else {
                    // Each low-bandwidth URL falls back to its main counterpart when empty, so a
                    // stream with no low-bandwidth variants still plays.
                    url = TextUtils.isEmpty(stream.getUrlLowBandwidth()) ? stream.getUrl()
                            : stream.getUrlLowBandwidth();
                    adts = TextUtils.isEmpty(stream.getAacUrlLowBandwidth()) ? stream.getAacUrl()
                            : stream.getAacUrlLowBandwidth();
                }
                MediaService.PlayStreamCommandBuilder builder = new MediaService.PlayStreamCommandBuilder(
                        this, createStreamUri(url), stream.getName())
                        .setStreamId(stream.getId())
                        .setImageLink(stream.getImageLink())
                        .setMetadataDelimiter(stream.getMetadataDelimiter(), stream.isArtistFirst())
                        .setTuneGenieLink(stream.getTuneGenieLink());
                // The AAC URL is optional; when present it is passed as the ADTS stream alongside
                // the main URL.
                if (!TextUtils.isEmpty(adts)) {
                    builder.setAdtsStream(createStreamUri(adts).toString());
                }
                if (_nielsenAppInfo != null && _nielsenSettings != null) {
                    builder.setNeilsenInfo(_nielsenAppInfo, _nielsenSettings.getMetadata());
                }
                // This delimiter value turns off metadata capture for the stream instead of naming
                // a separator.
                if ("*NOMETADATA*".equals(stream.getMetadataDelimiter())) {
                    builder.setCaptureMetadata(false);
                }
                builder.execute();
            }
        }
    }

    /**
     * Parses wallaby.episode.<podcastId>.<index>; for example wallaby.episode.42.3 gives podcast
     * 42 and index 3. Any other shape, or a part that is not a number, is logged and nothing
     * plays.
     */
    private void playPodcastEpisode(String mediaId) {
        // Clears any earlier deferred play so that only this request can set a new one.
        _playPodcastOnLoad = 0;
        // The dot is escaped because split takes a regular expression.
        String[] parts = mediaId.substring("wallaby.episode.".length()).split("\\.");
        if (parts.length != 2) {
            Log.w(TAG, "Invalid number of parts getting podcast ID and episode index from " + mediaId);
            return;
        }
        int podcastId;
        int index;
        try {
            podcastId = Integer.parseInt(parts[0]);
            index = Integer.parseInt(parts[1]);
        } catch (NumberFormatException e) {
            Log.w(TAG, "NumberFormatException getting podcast ID and episode index from " + mediaId);
            return;
        }

        PodcastRequestHandler handler = _podcastHandlerMap.get(podcastId);
        if (handler == null) {
            Log.w(TAG, "No matching podcast for " + mediaId);
            return;
        }

        playPodcastEpisode(handler, index);
    }

    /**
     * If the handler's feed has not loaded yet, its podcast ID is remembered and its onResponse
     * later plays from episode 0. Otherwise the whole episode list goes into the shared PlayQueue
     * starting at index, with autoplay on so later episodes follow.
     */
    private void playPodcastEpisode(PodcastRequestHandler handler, int index) {
        List<QueueItem> queueItems = handler.getQueueItems();
        if (queueItems == null) {
            _playPodcastOnLoad = handler.getPodcast().getId();
            return;
        }
        // Rejects indexes outside the loaded list, including any from IDs built against an older
        // or longer episode list.
        if (index < 0 || index >= queueItems.size()) {
            Log.w(TAG, "Invalid episode index " + index + " out of " + queueItems.size());
            return;
        }
        if (_analyticsUtil.isAppConfigSet()) {
            _analyticsUtil.logEvent(EventType.ANDROID_AUTO_PLAY_AUDIO, isStreaming());
        }
        PlayQueue queue = PlayQueue.getInstance();
        queue.setItems(index, queueItems);
        MediaService.queueAutoplayOn(this);
        MediaService.playQueue(this);
    }

    /**
     * Used for generic play requests. Existing playback is continued first: nothing is done if
     * already playing, a paused session resumes, and a restartable one restarts. Only then does it
     * start the first stream (with preroll) or else the first podcast from its first episode, and
     * it does nothing if those episodes are not loaded.
     */
    private void playDefaultItem() {
        if (_mediaService != null) {
            if (_mediaService.isPlaying()) {
                return;
            }
            if (_mediaService.isPaused()) {
                MediaService.resume(this);
                return;
            }
            if (_mediaService.canRestart()) {
                MediaService.restart(this);
                return;
            }
        }
        if (_streams != null && _streams.size() > 0) {
            playStream(_streams.get(0), true);
        } else if (_podcastHandlers != null && _podcastHandlers.size() > 0) {
            PodcastRequestHandler handler = _podcastHandlers.get(0);
            List<QueueItem> queueItems = handler.getQueueItems();
            if (queueItems != null && queueItems.size() > 0) {
                if (_analyticsUtil.isAppConfigSet()) {
                    _analyticsUtil.logEvent(EventType.ANDROID_AUTO_PLAY_AUDIO, isStreaming());
                }
                PlayQueue queue = PlayQueue.getInstance();
                queue.setItems(0, queueItems);
                MediaService.queueAutoplayOn(this);
                MediaService.playQueue(this);
            }
        }
    }

    /**
     * Name used in the no-match error: the first stream, else the first podcast, else the app
     * name.
     */
    private String getDefaultItemName() {
        return _streams != null && _streams.size() > 0 ? _streams.get(0).getName() :
                _podcastHandlers != null && _podcastHandlers.size() > 0 ? _podcastHandlers.get(0).getPodcast().getName() :
                getString(R.string.app_name);
    }

    /**
     * Case-insensitive search over stream names, then podcast names, then loaded episode titles. A
     * name that contains the query returns at once. A name contained in the query becomes the
     * fallback only if no earlier candidate set it, so an earlier category wins the fallback but a
     * later direct match still wins overall. For example, the query morning matches the stream The
     * Morning Show directly, while play news talk now only contains the podcast news talk. A null
     * or empty query returns null.
     */
    private String searchForTitle(String title) {
        if (!TextUtils.isEmpty(title)) {
            String searchTerm = title.toLowerCase(LOCALE);
            String fallback = null;
            if (_streams != null) {
                for (Stream stream : _streams) {
                    // title is reused for each candidate name; searchTerm keeps the lowercased
                    // query.
                    title = stream.getName().toLowerCase(LOCALE);
                    if (title.contains(searchTerm)) {
                        return mediaItemForStream(stream).getMediaId();
                    } else if (fallback == null && searchTerm.contains(title)) {
                        // The search term contains the name; remember it but keep looking
                        // for a direct match, returning this one only if none is found
                        fallback = mediaItemForStream(stream).getMediaId();
                    }
                }
            }
            if (_podcastHandlers != null) {
                for (PodcastRequestHandler handler : _podcastHandlers) {
                    AudioRssFeed podcast = handler.getPodcast();
                    title = podcast.getName().toLowerCase(LOCALE);
                    if (title.contains(searchTerm)) {
                        // A podcast match resolves to its first episode's ID so the podcast plays
                        // rather than opening as a menu.
                        return getEpisodeMediaId(podcast, 0);
                    } else if (fallback == null && searchTerm.contains(title)) {
                        fallback = getEpisodeMediaId(podcast, 0);
                    }
                }
                // Only podcasts whose queue items are loaded are searched by episode title; a
                // match returns that episode's index.
                for (PodcastRequestHandler handler : _podcastHandlers) {
                    List<QueueItem> queueItems = handler.getQueueItems();
                    if (queueItems != null) {
                        for (int i = 0, s = queueItems.size(); i < s; ++i) {
                            QueueItem item = queueItems.get(i);
                            title = item.getName().toLowerCase(LOCALE);
                            if (title.contains(searchTerm)) {
                                return getEpisodeMediaId(handler.getPodcast(), i);
                            } else if (fallback == null && searchTerm.contains(title)) {
                                fallback = getEpisodeMediaId(handler.getPodcast(), i);
                            }
                        }
                    }
                }
            }
            return fallback;
        }
        return null;
    }

    /**
     * The text after the prefix must parse as a feature ID. A bad ID or an unknown podcast is
     * answered with an empty list so the client is not left waiting.
     */
    private void loadPodcastEpisodes(String mediaId, Result<List<MediaItem>> result) {
        int podcastId;
        try {
            // Strip off the prefix, the rest is the id
            podcastId = Integer.parseInt(mediaId.substring("wallaby.podcast.".length()));
        } catch (NumberFormatException e) {
            Log.w(TAG, "NumberFormatException getting podcast ID from " + mediaId);
            result.sendResult(Collections.<MediaItem>emptyList());
            return;
        }
        PodcastRequestHandler handler = _podcastHandlerMap.get(podcastId);
        if (handler == null) {
            Log.w(TAG, "No matching podcast for " + mediaId);
            result.sendResult(Collections.<MediaItem>emptyList());
            return;
        }
        // loadEpisodes either sends the items at once or detaches the result and answers it when
        // the feed loads.
        if (!handler.loadEpisodes(result)) {

        }
    }

    /**
     * The index selects a top-level custom menu entry in AutoSettings. Only sub-items that are
     * podcasts with a handler are returned, and nested groups are skipped. Those handlers exist
     * because getCustomPodcastIds also collects sub-item podcasts.
     */
    private List<MediaItem> getCustomPodcastMenu(String mediaId) {
        int index;
        try {
            // Strip off the prefix, the rest is the menu index
            index = Integer.parseInt(mediaId.substring("CUSTOM_MENU.".length()));
        } catch (NumberFormatException e) {
            Log.w(TAG, "NumberFormatException getting podcast menu index from " + mediaId);
            return Collections.emptyList();
        }
        List<AutoSettings.PodcastMenuItem> settings = _appConfig.getAutoSettings().getPodcastMenuItems();
        // An index at or past the end of the menu list gives an empty list.
        if (settings == null || index >= settings.size()) {
            Log.w(TAG, "Invalid index for podcast menu item: " + index + " from "
                    + (settings == null ? "null" : settings.size()));
            return Collections.emptyList();
        }
        List<AutoSettings.PodcastMenuItem> subItems = settings.get(index).getPodcastMenuItems();
        if (subItems == null) {
            return Collections.emptyList();
        }
        List<MediaItem> items = new ArrayList<>(subItems.size());
        for (int i = 0, s = subItems.size(); i < s; ++i) {
            AutoSettings.PodcastMenuItem item = subItems.get(i);
            if (item.isPodcast()) {
                PodcastRequestHandler handler = _podcastHandlerMap.get(item.getFeatureId());
                if (handler != null) {
                    items.add(mediaItemForPodcast(handler.getPodcast()));
                }
            }
        }
        return items;
    }

    /**
     * Answers the root request detached in onLoadChildren, if there is one, then clears it so it
     * is never sent twice; sending a Result twice throws.
     */
    private void sendRootResultIfWaiting() {
        Log.d(TAG, "sendRootResultIfWaiting: " + (_rootResult == null ? "not waiting" : "was waiting"));
        if (_rootResult != null) {
            _rootResult.sendResult(_rootChildren);
            _rootResult = null;
        }
    }

    /**
     * Root layout. With no auto settings the root is empty; with streams hidden it holds only
     * podcast items. With streams shown and no streams, it holds just podcast items. One stream,
     * or several streams but no podcast items, puts each stream at the top followed by the
     * podcasts. Two or more streams with podcasts collapse the streams into one menu; for example
     * 3 streams and 4 non-custom podcasts give [streams menu, podcasts menu].
     */
    private void buildRootChildren(AppConfig appConfig) {
        AutoSettings autoSettings = appConfig.getAutoSettings();
        if (autoSettings == null) {
            _rootChildren = Collections.emptyList();
        } else if (autoSettings.showStreams()) {
            _streams = getAllStreams(appConfig);
            int streamCount = _streams.size();
            // Podcast items are built before the counts are compared; passing anyStreams makes
            // several non-custom podcasts collapse into one menu.
            List<MediaItem> podcastItems = getRootForPodcasts(appConfig, streamCount > 0);
            if (streamCount == 0) {
                _rootChildren = podcastItems;
            } else if (streamCount == 1 || podcastItems.size() == 0) {
                _rootChildren = new ArrayList<>(streamCount + podcastItems.size());
                for (Stream stream : _streams) {
                    _rootChildren.add(mediaItemForStream(stream));
                }
                _rootChildren.addAll(podcastItems);
            } else {
                _rootChildren = new ArrayList<>(1 + podcastItems.size());
                MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                        .setMediaId("wallaby.stream.MENU")
                        .setTitle(autoSettings.getStreamMenuName())
                        .build();
                _rootChildren.add(new MediaItem(description, MediaItem.FLAG_BROWSABLE));
                _rootChildren.addAll(podcastItems);
            }
        } else {
            _rootChildren = getRootForPodcasts(appConfig, false);
        }
    }

    /**
     * Also rebuilds the podcast handlers, which starts feed requests for feeds with no cached
     * list. Handlers are left as they were only when podcasts are hidden or custom mode has no
     * entries.
     */
    private List<MediaItem> getRootForPodcasts(AppConfig appConfig, boolean anyStreams) {
        AutoSettings autoSettings = appConfig.getAutoSettings();
        if (!autoSettings.showPodcasts()) {
            return Collections.emptyList();
        }
        if (autoSettings.isCustomPodcastMode()) {
            List<AutoSettings.PodcastMenuItem> settings = autoSettings.getPodcastMenuItems();
            int customCount = settings != null ? settings.size() : 0;
            if (customCount <= 0) {
                return Collections.emptyList();
            }
            // Handlers are created for every podcast referenced at the top level or one level
            // down. Each top entry becomes a podcast item if a handler exists, or else a
            // CUSTOM_MENU.<i> group keyed by its position.
            SparseBooleanArray ids = getCustomPodcastIds(settings);
            createPodcastHandlers(appConfig, ids);

            List<MediaItem> customItems = new ArrayList<>(settings.size());
            for (int i = 0; i < customCount; ++i) {
                AutoSettings.PodcastMenuItem item = settings.get(i);
                if (item.isPodcast()) {
                    PodcastRequestHandler handler = _podcastHandlerMap.get(item.getFeatureId());
                    if (handler != null) {
                        customItems.add(mediaItemForPodcast(handler.getPodcast()));
                    }
                } else {
                    MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                            .setMediaId("CUSTOM_MENU." + i)
                            .setTitle(item.getName())
                            .build();
                    customItems.add(new MediaItem(description, MediaItem.FLAG_BROWSABLE));
                }
            }
            return customItems;
        } else {
            createPodcastHandlers(appConfig, null);
            // Non-custom mode: one podcast is shown directly, several become one podcast menu when
            // streams exist or are listed individually otherwise, and none adds nothing to the
            // root.
            int podcastCount = _podcastHandlers.size();
            if (podcastCount == 1) {
                return Collections.singletonList(
                        mediaItemForPodcast(_podcastHandlers.get(0).getPodcast()));
            }
            if (podcastCount > 1) {
                if (anyStreams) {
                    MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                            .setMediaId("wallaby.podcast.MENU")
                            .setTitle(autoSettings.getPodcastMenuName())
                            .build();
                    return Collections.singletonList(
                            new MediaItem(description, MediaItem.FLAG_BROWSABLE));
                } else {
                    List<MediaItem> podcastItems = new ArrayList<>(podcastCount);
                    for (PodcastRequestHandler handler : _podcastHandlers) {
                        podcastItems.add(mediaItemForPodcast(handler.getPodcast()));
                    }
                    return podcastItems;
                }
            }
        }
        return Collections.emptyList();
    }

    /**
     * Builds the app info from the app name, the package version name and the production flag
     * resource. Null when _nielsenSettings is null or the package lookup fails, and playback then
     * leaves the info out.
     */
    private String generateNielsenAppInfo() {
        String appInfo = null;
        if (_nielsenSettings != null) {
            try {
                PackageInfo info = getPackageManager().getPackageInfo(getPackageName(),
                        PackageManager.GET_META_DATA);
                appInfo = _nielsenSettings.getAppInfo(getString(R.string.app_name),
                        info.versionName, getResources().getBoolean(R.bool.settings_is_production));
            } catch (PackageManager.NameNotFoundException e) {
                appInfo = null;
            }
        }
        return appInfo;
    }

    /**
     * Builds the auth info and the versioned endpoint URL. A cached config is used synchronously
     * and no network request is sent; otherwise the request is queued with this service as its tag
     * so onDestroy can cancel it, and onResponse or onErrorResponse follows.
     */
    private void loadAppConfig() {
        PackageInfo packageInfo;
        try {
            PackageManager pm = getPackageManager();
            packageInfo = pm.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // This app's own package info is needed for the URL and the auth info, so a lookup
            // failure is rethrown unchecked.
            throw new RuntimeException(e);
        }
        AuthInfo authInfo = new AuthInfo(getString(R.string.wallaby_key),
                getString(R.string.wallaby_secret),
                Installation.getIdentifier(this),
                getString(R.string.app_name),
                packageInfo.versionName,
                getString(R.string.wallaby_library_name),
                getString(R.string.wallaby_library_version));

        String url = getString(R.string.wallaby_appconfig_endpoint_format,
                getString(R.string.wallaby_server),
                getString(R.string.wallaby_api_version),
                packageInfo.packageName,
                packageInfo.versionCode);

        AppConfigRequest request = new AppConfigRequest(url, authInfo, this, this);
        AppConfig appConfig = request.loadFromCache(_requestQueue.getCache());
        if (appConfig != null) {
            onResponse(appConfig);
        } else {
            request.setTag(this);
            _requestQueue.add(request);
        }
    }

    /**
     * Replaces both handler collections. An AudioRssFeed is included when it is not excluded from
     * auto, or when filterIds lists it, so custom menus can still show excluded feeds. Each new
     * handler may start a network request in its constructor.
     */
    private void createPodcastHandlers(AppConfig appConfig, SparseBooleanArray filterIds) {
        List<Feature> features = appConfig.getFeaturesOfType(Feature.FeatureType.RSS_FEED);
        _podcastHandlers = new ArrayList<>(filterIds != null ? filterIds.size() : features.size());
        _podcastHandlerMap = new SparseArrayCompat<>(filterIds != null ? filterIds.size() : features.size());
        for (Feature feature : features) {
            if (feature instanceof AudioRssFeed) {
                if (filterIds != null && filterIds.get(feature.getId())
                        || !((AudioRssFeed)feature).excludeFromAuto()) {
                    PodcastRequestHandler handler = new PodcastRequestHandler((AudioRssFeed)feature);
                    _podcastHandlers.add(handler);
                    _podcastHandlerMap.put(feature.getId(), handler);
                }
            }
        }
    }

    /**
     * A null or empty URL gives null. For one particular ad-serving host, when the app supplies an
     * advertising ID, that ID is appended as the L_ID query parameter with a GAID: prefix.
     */
    private Uri createStreamUri(String streamUrl) {
        if (TextUtils.isEmpty(streamUrl)) {
            return null;
        }
        Uri uri = Uri.parse(streamUrl);
        Application application = getApplication();
        if (uri.getHost().contains("abacast.net")
                && application instanceof AdvertisingIdInterface) {
            String adId = ((AdvertisingIdInterface)application).getAdvertisingId(true);
            if (adId != null) {
                uri = uri.buildUpon().appendQueryParameter("L_ID", "GAID:" + adId).build();
            }
        }
        return uri;
    }

    /**
     * Decides whether the active connection is fast. Wi-Fi and WiMAX count as fast, plus Ethernet
     * on API 13 and up. Mobile counts only for 3G-or-better subtypes, with EHRPD and LTE checked
     * from API 11 and HSPAP from API 13, the releases that added those constants. No connection,
     * or anything else, counts as slow.
     */
    private boolean isNetworkFast() {
        NetworkInfo info = _connectivityManager.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            int type = info.getType();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                switch (type) {
                    case ConnectivityManager.TYPE_WIFI:
                        return true;
                    case ConnectivityManager.TYPE_WIMAX:
                        return true;
                    case ConnectivityManager.TYPE_ETHERNET:
                        return true;
                }
            } else {
                switch (type) {
                    case ConnectivityManager.TYPE_WIFI:
                        return true;
                    case ConnectivityManager.TYPE_WIMAX:
                        return true;
                }
            }
            // Reached for any type not already accepted above; only mobile goes on to the subtype
            // checks.
            if (type == ConnectivityManager.TYPE_MOBILE) {
                int subType = info.getSubtype();
                switch (subType) {
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        return true;
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        return true;
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        return true;
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                        return true;
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                        return true;
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                        return true;
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        return true;
                    default:
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                                && (subType == TelephonyManager.NETWORK_TYPE_EHRPD
                                || subType == TelephonyManager.NETWORK_TYPE_LTE)) {
                            return true;
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2
                                && subType == TelephonyManager.NETWORK_TYPE_HSPAP) {
                            return true;
                        }
                }
            }
        }
        return false;
    }

    /**
     * A playable leaf whose ID comes from getStreamMediaId, so playStream(String) can match it
     * back.
     */
    private static MediaItem mediaItemForStream(Stream stream) {
        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                .setMediaId(getStreamMediaId(stream))
                .setTitle(stream.getName())
                .build();
        return new MediaItem(description, MediaItem.FLAG_PLAYABLE);
    }

    /**
     * A browsable node; its ID routes onLoadChildren to loadPodcastEpisodes.
     */
    private static MediaItem mediaItemForPodcast(AudioRssFeed podcast) {
        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                .setMediaId("wallaby.podcast." + podcast.getId())
                .setTitle(podcast.getName())
                .build();
        return new MediaItem(description, MediaItem.FLAG_BROWSABLE);
    }

    /**
     * The title is unescaped from HTML when the title tag says so. The subtitle is the episode
     * subtitle when that tag is shown in lists, else the formatted date when a format exists, else
     * none. An icon is set only when the image tag is shown in lists, falling back to the
     * podcast's default image.
     */
    private static MediaItem mediaItemForEpisode(AudioRssFeed podcast, int index, FeedItem episode, SimpleDateFormat format) {
        MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder()
                .setMediaId(getEpisodeMediaId(podcast, index))
                .setTitle(podcast.getTitleTag().isHtml
                        ? Html.fromHtml(episode.getTitle()).toString()
                        : episode.getTitle());
        XmlTagSettings subtitleTag = podcast.getSubtitleTag();
        if (subtitleTag != null && subtitleTag.isInList) {
            builder.setSubtitle(subtitleTag.isHtml
                    ? Html.fromHtml(episode.getSubtitle()).toString()
                    : episode.getSubtitle());
        } else if (format != null) {
            builder.setSubtitle(episode.getDateString(format));
        }
        XmlTagSettings imageTag = podcast.getImageTag();
        if (imageTag != null && imageTag.isInList) {
            String uri = TextUtils.isEmpty(episode.getImageLink())
                    ? podcast.getDefaultImage()
                    : episode.getImageLink();
            builder.setIconUri(Uri.parse(uri));
        }
        return new MediaItem(builder.build(), MediaItem.FLAG_PLAYABLE);
    }

    /**
     * Gathers the streams of every audio player feature in config order, dropping those excluded
     * from the car UI; the first one is the default stream.
     */
    private static List<Stream> getAllStreams(AppConfig config) {
        List<Stream> streams = new ArrayList<>();
        List<Feature> players = config.getFeaturesOfType(Feature.FeatureType.AUDIO_PLAYER);
        for (Feature feature : players) {
            for (Stream stream : ((AudioPlayer)feature).getStreams()) {
                if (!stream.excludeFromAuto()) {
                    streams.add(stream);
                }
            }
        }
        return streams;
    }

    /**
     * Builds wallaby.stream.<id>.<url>. The URL part may contain dots, so this ID is compared
     * whole and never split.
     */
    private static String getStreamMediaId(Stream stream) {
        return "wallaby.stream." + stream.getId() + "." + stream.getUrl();
    }

    /**
     * Builds wallaby.episode.<podcastId>.<index>, which playPodcastEpisode splits back into two
     * parts.
     */
    private static String getEpisodeMediaId(AudioRssFeed podcast, int index) {
        return "wallaby.episode." + podcast.getId() + "." + index;
    }

    /**
     * Collects the feature IDs of podcast entries at the top level and in one level of sub-items;
     * deeper nesting is not scanned. A repeated ID is stored once.
     */
    private static SparseBooleanArray getCustomPodcastIds(List<AutoSettings.PodcastMenuItem> topMenuItems) {
        SparseBooleanArray ids = new SparseBooleanArray();
        if (topMenuItems != null) {
            Iterator<AutoSettings.PodcastMenuItem> topItr = topMenuItems.iterator();
            while (topItr.hasNext()) {
                AutoSettings.PodcastMenuItem topItem = topItr.next();
                if (topItem.isPodcast()) {
                    ids.put(topItem.getFeatureId(), true);
                } else {
                    List<AutoSettings.PodcastMenuItem> subItems = topItem.getPodcastMenuItems();
                    if (subItems != null) {
                        Iterator<AutoSettings.PodcastMenuItem> subItr = subItems.iterator();
                        while (subItr.hasNext()) {
                            AutoSettings.PodcastMenuItem subItem = subItr.next();
                            if (subItem.isPodcast()) {
                                ids.put(subItem.getFeatureId(), true);
                            }
                        }
                    }
                }
            }
        }
        return ids;
    }

    /**
     * Owns one feed's episodes and two index-aligned lists: media items for browsing and queue
     * items for playback, where position i in both is episode i. A browse request that arrives
     * before the items exist is detached until onResponse. _positionsByFilename maps a downloaded
     * file to its index so download events can switch that queue item between the local file and
     * the feed URL.
     */
    private class PodcastRequestHandler implements
            Response.ErrorListener, Response.Listener<List<FeedItem>> {
        private final AudioRssFeed _podcast;
        /**
         * Null when dates are not shown in lists or the pattern is invalid; episodes then get no
         * date subtitle.
         */
        private final SimpleDateFormat _dateFormat;
        private List<FeedItem> _episodes;
        private List<MediaItem> _mediaItems;
        private List<QueueItem> _queueItems;
        private final SimpleArrayMap<String, Integer> _positionsByFilename = new SimpleArrayMap<>();
        /**
         * The in-flight feed request, kept so reload can cancel it.
         */
        private Request<?> _request;
        private Result<List<MediaItem>> _result;

        public PodcastRequestHandler(AudioRssFeed podcast) {
            _podcast = podcast;
            XmlTagSettings date = podcast.getDateTag();
            if (date != null && date.isInList) {
                SimpleDateFormat format;
                try {
                    // An invalid pattern from the feed settings is logged and turns off date
                    // subtitles instead of failing construction.
                    format = new SimpleDateFormat(date.outputFormat, Locale.getDefault());
                } catch (IllegalArgumentException e) {
                    Log.w(TAG, "Invalid date pattern: " + date.outputFormat, e);
                    format = null;
                }
                _dateFormat = format;
            } else {
                _dateFormat = null;
            }
            // With a cached list, items are built at once and no request is sent; episodes that
            // exist only as downloads are appended only on a loaded response.
            _episodes = podcast.getCachedList(true);
            if (_episodes == null) {
                reload();
            } else {
                buildMediaAndQueueItems();
            }
        }

        public AudioRssFeed getPodcast() {
            return _podcast;
        }

        public List<QueueItem> getQueueItems() {
            return _queueItems;
        }

        /**
         * Returns true when the result was sent now. False means it was detached and
         * sendResultIfWaiting will answer it; one pending result is held at a time.
         */
        public boolean loadEpisodes(Result<List<MediaItem>> result) {
            if (_mediaItems != null) {
                result.sendResult(_mediaItems);
                return true;
            } else {
                result.detach();
                _result = result;
                return false;
            }
        }

        /**
         * Ignored until items exist. Finds the feed episode whose recorded download has this
         * filename, points its queue item at the local file and records the index for later
         * deletion; only the first match changes.
         */
        public void onFileDownloadComplete(String filename) {
            if (_queueItems == null) {
                return;
            }
            // Episodes and queue items share the same index position
            for (int i = 0, s = _episodes.size(); i < s; ++i) {
                FeedItem episode = _episodes.get(i);
                Download download = _downloadManager.getDownload(episode);
                if (download != null && download.fileName.equals(filename)) {
                    _positionsByFilename.put(filename, i);
                    _queueItems.set(i, new SimpleQueueItem(episode.getMediaLink(),
                            Uri.fromFile(new File(download.filePath)).toString(),
                            _podcast.getTitleTag().isHtml
                                ? Html.fromHtml(episode.getTitle()).toString()
                                : episode.getTitle(),
                            TextUtils.isEmpty(episode.getImageLink())
                                ? _podcast.getDefaultImage()
                                : episode.getImageLink()));
                    break;
                }
            }
        }

        /**
         * Reverses onFileDownloadComplete: the queue item at the recorded index goes back to the
         * feed URL with no file URI. Files this handler does not track are ignored.
         */
        public void onDownloadDeleted(String filename) {
            Integer indexObj = _positionsByFilename.remove(filename);
            if (indexObj != null) {
                FeedItem episode = _episodes.get(indexObj);
                _queueItems.set(indexObj, new SimpleQueueItem(episode.getMediaLink(),
                        _podcast.getTitleTag().isHtml
                            ? Html.fromHtml(episode.getTitle()).toString()
                            : episode.getTitle(),
                        TextUtils.isEmpty(episode.getImageLink())
                            ? _podcast.getDefaultImage()
                            : episode.getImageLink()));
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            _request = null;
            if (error instanceof VolleyErrorWithCachedResponse) {
                VolleyErrorWithCachedResponse errorWithCache =
                        (VolleyErrorWithCachedResponse)error;
                try {
                    //noinspection unchecked
                    onResponse((List<FeedItem>)errorWithCache.response);
                    return;
                } catch (ClassCastException e) {
                    Log.w(TAG, "cached data was not of correct type: " + e.getMessage(), e);
                    error = (VolleyError)errorWithCache.getCause();
                }
            }
            Log.w(TAG, "Error loading feed: " + error.getMessage(), error);
            // Fallback to empty response
            onResponse(new ArrayList<FeedItem>(0));
        }

        @Override
        public void onResponse(List<FeedItem> response) {
            _request = null;
            _episodes = response;
            _positionsByFilename.clear();
            buildMediaAndQueueItems();
            addDownloadedItems();
            sendResultIfWaiting();

            if (_playPodcastOnLoad == _podcast.getId()) {
                _playPodcastOnLoad = 0;
                // A play that arrived before the load starts from the first episode.
                playPodcastEpisode(this, 0);
            }
        }

        /**
         * Cancels any request in flight so that only one response updates the state. The sign of
         * the feed limit is dropped, and the request is tagged so onDestroy's cancelAll stops it.
         */
        private void reload() {
            if (_request != null) {
                _request.cancel();
            }
            _request = _podcast.getFeedRequest(Math.abs(_podcast.getLimit()), this, this);
            _request.setTag(WallabyMediaBrowserService.this);
            _requestQueue.add(_request);
        }

        /**
         * Rebuilds both lists from _episodes. The default image falls back to the podcast image
         * when empty, for queue items only.
         */
        private void buildMediaAndQueueItems() {
            int count = _episodes.size();
            _mediaItems = new ArrayList<>(count);
            _queueItems = new ArrayList<>(count);
            boolean isTitleHtml = _podcast.getTitleTag().isHtml;
            String defaultImage = _podcast.getDefaultImage();
            if (TextUtils.isEmpty(defaultImage)) {
                defaultImage = _podcast.getImage();
            }
            for (int i = 0, s = count; i < s; ++i) {
                FeedItem episode = _episodes.get(i);
                _mediaItems.add(mediaItemForEpisode(_podcast, i, episode, _dateFormat));
                // Downloaded episodes have a different media url
                Download download = _downloadManager.getDownload(episode);
                // No download, or a download still in progress: the episode streams from its feed
                // URL.
                if (download == null || _activeDownloads.contains(download.fileName)) {
                    _queueItems.add(new SimpleQueueItem(episode.getMediaLink(),
                            isTitleHtml ? Html.fromHtml(episode.getTitle()).toString() : episode.getTitle(),
                            TextUtils.isEmpty(episode.getImageLink())
                                    ? defaultImage
                                    : episode.getImageLink()));
                } else {
                    // Finished download: its index is recorded and the local file URI is queued
                    // alongside the feed URL.
                    _positionsByFilename.put(download.fileName, i);
                    _queueItems.add(new SimpleQueueItem(episode.getMediaLink(),
                            Uri.fromFile(new File(download.filePath)).toString(),
                            isTitleHtml ? Html.fromHtml(episode.getTitle()).toString() : episode.getTitle(),
                            TextUtils.isEmpty(episode.getImageLink())
                                    ? defaultImage
                                    : episode.getImageLink()));
                }
            }
        }

        /**
         * Appends episodes that were downloaded but are not already in the feed, numbering them
         * after the feed items. For example, with 10 feed episodes and two extra downloads, those
         * get index 10 and 11 in all three lists and in _positionsByFilename.
         */
        private void addDownloadedItems() {
            List<Download> downloadedList = _downloadManager.getDownloadsForPodcast(_podcast);
            Iterator<Download> itr = downloadedList.iterator();
            while (itr.hasNext()) {
                // Skip downloads still in progress or already added from the feed
                Download download = itr.next();
                // Downloads still running, or already placed from the feed by
                // buildMediaAndQueueItems, are dropped from the list before appending.
                if (_activeDownloads.contains(download.fileName)
                        || _positionsByFilename.containsKey(download.fileName)) {
                    itr.remove();
                }
            }

            boolean isTitleHtml = _podcast.getTitleTag().isHtml;
            String defaultImage = _podcast.getDefaultImage();
            // Indexes continue after the feed items so the lists stay aligned.
            int i = _episodes.size();
            // A copy, so the downloads are not added to the list RssFeed caches for other screens.
            _episodes = new ArrayList<>(_episodes);
            for (Download download : downloadedList) {
                FeedItem episode = download.episode;
                _episodes.add(episode);
                _mediaItems.add(mediaItemForEpisode(_podcast, i, episode, _dateFormat));

                _positionsByFilename.put(download.fileName, i);
                _queueItems.add(new SimpleQueueItem(episode.getMediaLink(),
                        Uri.fromFile(new File(download.filePath)).toString(),
                        isTitleHtml
                            ? Html.fromHtml(episode.getTitle()).toString()
                            : episode.getTitle(),
                        TextUtils.isEmpty(episode.getImageLink())
                            ? defaultImage
                            : episode.getImageLink()));
                ++i;
            }
        }

        /**
         * Sends the detached browse result once, then clears it.
         */
        private void sendResultIfWaiting() {
            if (_result != null) {
                _result.sendResult(_mediaItems);
                _result = null;
            }
        }
    }

    /**
     * Session callbacks passed on by MediaService. Both return true, so each request counts as
     * handled even when nothing plays.
     */
    private class WallabyMediaSessionDelegate extends MediaSessionDelegate {
        @Override
        public boolean onPlayFromMediaId(String mediaId, Bundle extras) {
            Log.d(TAG, "onPlayFromMediaId: " + mediaId);
            // Any explicit play cancels a pending deferred episode play.
            _playPodcastOnLoad = 0;
            // Only stream and episode IDs play; browsable IDs and unknown prefixes are ignored.
            if (mediaId != null) {
                if (mediaId.startsWith("wallaby.stream.")) {
                    playStream(mediaId);
                } else if (mediaId.startsWith("wallaby.episode.")) {
                    playPodcastEpisode(mediaId);
                }
            }
            return true;
        }

        @Override
        public boolean onPlayFromSearch(String query, Bundle extras) {
            _playPodcastOnLoad = 0;
            VoiceSearchParams params = new VoiceSearchParams(query, extras);
            Log.d(TAG, "onPlayFromSearch: " + params);
            if (params.isAny) {
                playDefaultItem();
            } else {
                String id = searchForTitle(params.query);
                if (id != null) {
                    // Goes through onPlayFromMediaId so that searched stream and episode IDs share
                    // one play path.
                    onPlayFromMediaId(id, null);
                } else {
                    boolean matchesApp = false;
                    if (!TextUtils.isEmpty(params.query)) {
                        String appName = getString(R.string.app_name).toLowerCase(LOCALE);
                        String queryName = params.query.toLowerCase(LOCALE);
                        matchesApp = appName.contains(queryName) || queryName.contains(appName);
                    }
                    if (matchesApp) {
                        playDefaultItem();
                    } else {
                        Log.d(TAG, "onPlayFromSearch no matches");
                        MediaService.error(WallabyMediaBrowserService.this,
                                getString(R.string.auto_no_matching_content_format, getDefaultItemName()));
                    }
                }
            }
            return true;
        }
    }
}
