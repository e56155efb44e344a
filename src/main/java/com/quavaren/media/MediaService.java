package com.quavaren.media;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveVideoTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.images.WebImage;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumer;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.CastException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;
import com.quavaren.media.cast.QuavarenCastApplication;
import com.quavaren.media.cast.QuavarenCastManager;
import com.quavaren.media.companion.MediaCompanionApplication;
import com.quavaren.media.companion.MediaCompanionService;
import com.quavaren.media.exo.IcyHttpDataSourceFactory;
import com.quavaren.media.exo.IcyInputStream;
import com.quavaren.media.exo.PlaylistHttpDataSource;
import com.quavaren.media.exo.PlaylistHttpDataSourceFactory;
import com.quavaren.media.queue.PlayQueue;
import com.quavaren.media.queue.QueueItem;
import com.quavaren.media.volley.AlbumArtLinkRequest;
import com.quavaren.newmedialibrary.R;
import com.quavaren.volley.QuavaRenVolley;
import com.nielsen.app.sdk.AppSdk;
import com.tritondigital.player.TritonPlayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The service itself is the listener for every source of events. It is passed as "this" to
 * MediaPlayer, ExoPlayer, TritonPlayer, the album-art Volley request, the AudioManager focus
 * request and the IcyHttpDataSourceFactory, so each callback below works on the same shared
 * fields.
 */
public class MediaService extends Service implements AudioManager.OnAudioFocusChangeListener,
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener, Response.ErrorListener, Response.Listener<String>,
        ExoPlayer.EventListener, IcyInputStream.IcyMetadataListener,
        com.tritondigital.player.MediaPlayer.OnCuePointReceivedListener,
        com.tritondigital.player.MediaPlayer.OnStateChangedListener {

    /**
     * The stream type decides which player is built: LIVE_STREAM gets ExoPlayer in
     * initializeMediaPlayer, TRITON gets TritonPlayer in playTriton, and PODCAST falls to
     * MediaPlayer. Its name() travels through intent extras and Cast custom data and is read back
     * with valueOf, so renaming a constant breaks those round trips.
     */
    public enum StreamType {
        LIVE_STREAM, PODCAST, TRITON
    }

    private static final String TAG = MediaService.class.getSimpleName();
    /**
     * Below Lollipop the MediaButtonReceiver component is registered with AudioManager each time
     * audio focus is taken and unregistered in cleanup; on newer releases only the media session
     * receives button events.
     */
    private static final boolean USE_MEDIA_BUTTONS =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    /**
     * One static meter is shared by the HTTP data source factories and the adaptive track
     * selection, so bandwidth estimates carry over from one stream to the next and between service
     * instances.
     */
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
    /**
     * This manager backs the OkHttp cookie jar built in onCreate, so cookies set by a stream
     * server are sent back on later requests from the same process.
     */
    private static final CookieManager DEFAULT_COOKIE_MANAGER = new CookieManager();

    static {
        // ACCEPT_ORIGINAL_SERVER keeps only cookies whose domain matches the server that sent
        // them.
        DEFAULT_COOKIE_MANAGER.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    /**
     * The fully qualified class name serves as the private preferences file; it holds only the
     * "queue_autoplay" flag.
     */
    private static final String PREFS_NAME = MediaService.class.getName();

    /**
     * Handed to clients in onBind; it gives in-process callers a direct reference to this service
     * through LocalBinder.getService.
     */
    private final LocalBinder _binder = new LocalBinder();
    /**
     * initializeMediaPlayer, playTriton and playCast release the other players before creating
     * one, so normally only one of these three player fields is non-null. Which one is set is how
     * isNormalPlaying, getNormalPosition, getDuration and seekTo pick the active player.
     */
    private MediaPlayer _mediaPlayer;
    private wakeLocks _wakeLocks;
    /**
     * Started from updatePlaybackState whenever the session reaches playing, buffering or paused;
     * it is stopped in onUnbind when nothing plays and in cleanup.
     */
    private MediaNotificationManager _mediaNotificationManager;
    private SimpleExoPlayer _exoPlayer;
    private TritonPlayer _tritonPlayer;
    private MediaSessionCompat _mediaSession;
    private ComponentName _mediaEventReceiver;
    private NoisyAudioStreamReceiver _noisyAudioStreamReceiver;
    /**
     * A single Volley queue carries album-art, Live365Metadata and TuneGenieRequest lookups, and
     * it also feeds the ImageLoader.
     */
    private RequestQueue _requestQueue;
    private ImageLoader _imageLoader;
    private QuavarenCastManager _castManager;
    /**
     * At most one album-art lookup is live at a time: onNewSong cancels the previous one, and
     * stops and errors cancel it so a late answer cannot attach art to the wrong song.
     */
    private AlbumArtLinkRequest _albumArtLinkRequest;
    private SongManager _songManager;
    private MediaSessionDelegate _mediaSessionDelegate;
    /**
     * This is the last stream title accepted by onMetadataReceived. It is reset to "" whenever a
     * new stream is set up.
     */
    private String _lastMetadata = "";
    /**
     * _originalStreamUrl is the URL as first requested, for example a .pls link. _lastStreamUrl is
     * the URL actually handed to the player after playlist resolution. Broadcasts carry the
     * original, while replays use the resolved one.
     */
    private String _originalStreamUrl;
    private String _lastStreamUrl;
    /**
     * Zero means the stream has no id; addToPlaylist then files songs under the stream name
     * instead.
     */
    private int _lastStreamId = 0;
    private String _lastStreamName;
    private String _lastStreamImageLink;
    private StreamType _lastStreamType;
    private Song _lastSong;
    /**
     * The delimiter and artist-first flag are handed to Song.createFromMetadata to split titles
     * such as "Artist - Title".
     */
    private String _lastMetadataDelimiter = " - ";
    private boolean _lastMetadataArtistFirst = true;
    /**
     * When set, stream titles that do not contain one of the required "~entry~" markers are
     * treated as carrying no song; see buildRequireMetaPattern.
     */
    private Pattern _lastRequireMetaPattern;
    private boolean _lastCaptureMetadata = false;
    private boolean _lastLoadAlbumArt = false;
    private boolean _lastIsAdtsStream = false;
    /**
     * Stays true from the moment a play starts until the player reports ready or playing, or an
     * error. While it is true, isNormalPlaying counts the stream as playing and stopNormal cancels
     * the stream instead of stopping it.
     */
    private boolean _isPreparing = false;
    /**
     * A pause requested while still preparing. The prepared callbacks (onPrepared, STATE_READY and
     * Triton state 203) consume it and leave the stream paused instead of starting it.
     */
    private boolean _pauseWhenPrepared = false;
    private boolean _isPaused = false;
    /**
     * Set by stopNormal when a stop arrives during preparation. Pending playlist resolutions and
     * late prepared callbacks check it and stop instead of playing.
     */
    private boolean _isCancelled = false;
    private boolean _wasCompleted = false;
    /**
     * Focus is requested once by play, playTriton or resume and then kept; only a permanent loss
     * or cleanup clears it, which makes the next start request focus again.
     */
    private boolean _hasAudioFocus = false;
    /**
     * Records that a transient focus loss stopped or paused playback, so that AUDIOFOCUS_GAIN
     * restarts it; updatePlaybackState also keeps the pause or stop action offered meanwhile.
     */
    private boolean _wasPlayingBeforeAudioFocusLoss = false;
    private boolean _didDuckForAudioFocusLoss = false;
    /**
     * True while items come from PlayQueue. Broadcasts then carry QUEUE_POSITION, the session
     * offers skip actions, and finished items may advance automatically.
     */
    private boolean _isPlayingQueue = false;
    /**
     * Loaded from preferences in onCreate with a default of true, and written back by
     * setQueueAutoplay.
     */
    private boolean _queueAutoplay;
    private ConnectivityActionReceiver _connectivityActionReceiver;
    /**
     * Set by updateCastPlaybackState while the receiver is playing, paused or buffering.
     * onDisconnected uses it to decide whether local playback should take over.
     */
    private boolean _wasCasting = false;
    /**
     * Milliseconds at which the next player, local or Cast, should start. It is set when playback
     * moves between the phone and the receiver and reset to 0 once it has been used.
     */
    private int _castStartupPosition = 0;
    /**
     * When set, each new song is looked up through TuneGenieRequest before it is added to the
     * playlist and broadcast.
     */
    private String _tuneGenieLink;
    private TuneGenieRequest _tuneGenieRequest;
    private String _userAgent;
    private OkHttpClient _okHttpClient;
    private PlayQueue _queue;
    /**
     * Both factories are built by buildDataSourceFactory. buildMediaSource picks the playlist one
     * when the URL's last path segment looks like a playlist.
     */
    private DataSource.Factory _playlistDataSourceFactory;
    private DataSource.Factory _mediaDataSourceFactory;
    // Custom metadata handler for Live365 streams
    private String _customMetadataUrl;
    /**
     * The poll currently in flight; _customMetadataHandler cancels it before sending the next one.
     */
    private Live365Metadata.Live365MetadataRequest _customMetadataRequest;
    /**
     * Holds the full key/value map of the latest metadata block, kept even when the block has no
     * title.
     */
    private Map<String, String> _fullMetadata;
    // Nielsen metadata handler.
    private String _nielsenAppInfo;
    /**
     * Parsed from the NIELSEN_METADATA extra and passed to AppSdk.loadMetadata each time
     * measurement starts.
     */
    private JSONObject _nielsenMetadata;
    /**
     * Recreated only when the app-info JSON changes; clearNielsen and cleanup close it.
     */
    private AppSdk _nielsen;
    /**
     * Non-null only while measurement runs; startNielsen creates it once and stopNielsen
     * interrupts and drops it.
     */
    private PlayerPositionUpdaterThread _playerPositionUpdaterThread;
    // For podcasts that are remote files locally cached to play
    private String _originalRemoteUrl;
    // Companion Application
    private MediaCompanionService _companionService;
    /**
     * Bound only when the Application implements MediaCompanionApplication, and unbound in
     * onDestroy.
     */
    private ServiceConnection _companionServiceConnection;

    /**
     * Registered with the Cast manager in initializeCasting and removed in cleanup. It moves
     * playback to the receiver when a session connects and back to the phone when it drops.
     */
    private VideoCastConsumer _castConsumer = new VideoCastConsumerImpl() {

        @Override
        public void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId,
                                           boolean wasLaunched) {
            // When a receiver app connects, local playback is handed over: a paused stream keeps
            // its position and is loaded paused, a playing podcast resumes at its position, and a
            // live stream starts from the beginning. Triton streams cannot be cast, so a playing
            // one keeps playing locally and the session is disconnected.
            Log.d(TAG, "onApplicationConnected");
            if (_lastStreamType != StreamType.TRITON) {
                if (isPaused()) {
                    // playCast later reads this position as the receiver's start offset.
                    _castStartupPosition = getNormalPosition();
                    Log.d(TAG, "paused at position " + _castStartupPosition);
                    // false suppresses the STOPPED broadcast, because playback continues on the
                    // receiver rather than ending.
                    stopNormal(false);
                    pauseCast();
                } else if (isNormalPlaying()) {
                    if (_lastStreamType == StreamType.PODCAST) {
                        _castStartupPosition = getNormalPosition();
                    } else {
                        _castStartupPosition = 0;
                    }
                    stopNormal(false);
                    playCast(true);
                }
            } else if (isNormalPlaying()) {
                Toast.makeText(MediaService.this,
                        R.string.mediaplayer_stream_not_supported_on_cast, Toast.LENGTH_LONG).show();
                _castManager.disconnect();
            }
        }

        @Override
        public void onApplicationConnectionFailed(int errorCode) {
            Log.d(TAG, "onApplicationConnectionFailed: " + errorCode);
        }

        @Override
        public void onApplicationStatusChanged(String appStatus) {
            Log.d(TAG, "onApplicationStatusChanged: " + appStatus);
        }

        @Override
        public void onApplicationDisconnected(int errorCode) {
            Log.d(TAG, "onApplicationDisconnected: " + errorCode);
        }

        @Override
        public void onRemoteMediaPlayerMetadataUpdated() {
            Log.d(TAG, "onRemoteMediaPlayerMetdataUpdated");
        }

        @Override
        public void onRemoteMediaPlayerStatusUpdated() {
            // updateCastPlaybackState turns the receiver's status into the same broadcasts and
            // session state that the local players produce.
            updateCastPlaybackState();
        }

        @Override
        public void onApplicationStopFailed(int errorCode) {
            Log.d(TAG, "onApplicationStopFailed: " + errorCode);
        }

        @Override
        public void onMediaLoadResult(int statusCode) {
            Log.d(TAG, "onMediaLoadResult: " + statusCode);
        }

        @Override
        public void onConnected() {
            Log.d(TAG, "onConnected");
        }

        @Override
        public void onDisconnected() {
            Log.d(TAG, "onDisconnected");
            // Only a session that was actually playing, paused or buffering gets its stream taken
            // back; a session that had gone idle leaves local playback alone.
            if (_wasCasting) {
                boolean wasPaused = false;
                if (_lastStreamType == StreamType.PODCAST) {
                    try {
                        // For podcasts the receiver's position and paused state are read so the
                        // local player can continue where the receiver stopped; if the receiver
                        // cannot be reached, playback starts from 0 and is not paused.
                        _castStartupPosition = (int) _castManager.getCurrentMediaPosition();
                        wasPaused = _castManager.isRemoteMediaPaused();
                    } catch (TransientNetworkDisconnectionException
                            | NoConnectionException e) {
                        Log.w(TAG, "Exception getting current media position on disconnect: " +
                                e.getMessage(), e);
                        _castStartupPosition = 0;
                    }
                } else {
                    _castStartupPosition = 0;
                }
                // checkCast is false so this play cannot route straight back to the receiver.
                // isOriginalMediaUrl is false so _originalStreamUrl keeps the URL first requested.
                play(false, _lastStreamUrl, _lastStreamType, _lastStreamId, _lastStreamName,
                        _lastStreamImageLink, _lastCaptureMetadata, _lastLoadAlbumArt,
                        _lastMetadataDelimiter, _lastMetadataArtistFirst, _lastRequireMetaPattern,
                        _lastIsAdtsStream, false);
                // These flags are set after play() because play() clears both of them on entry.
                // The prepared callback reads them later, once the asynchronous prepare finishes,
                // and leaves the stream paused.
                if (wasPaused) {
                    _pauseWhenPrepared = true;
                    _isPaused = true;
                }
            }
        }

        @Override
        public void onConnectionFailed(ConnectionResult result) {
            Log.d(TAG, "onConnectionFailed: " + result.getErrorCode());
        }

        @Override
        public void onConnectionSuspended(int cause) {
            Log.d(TAG, "onConnectionSuspended: " + cause);
        }

        @Override
        public void onConnectivityRecovered() {
            Log.d(TAG, "onConnectivityRecovered");
        }

        @Override
        public void onReconnectionStatusChanged(int status) {
            Log.d(TAG, "onReconnectionStatusChanged: " + status);
        }
    };
    /**
     * Receives Live365Metadata poll results and schedules the next poll.
     */
    private final CustomMetadataListener _customMetadataListener = new CustomMetadataListener();
    /**
     * Created along with the service, so its callbacks run on the thread that constructs the
     * service. It also delivers ExoPlayer media source events and stream metadata.
     */
    private final Handler _handler = new Handler();
    /**
     * One poll step: any earlier request is cancelled, then a new one is sent if a metadata URL is
     * still set. CustomMetadataListener reposts this runnable after each answer, so clearing
     * _customMetadataUrl or removing the callbacks ends the loop.
     */
    private final Runnable _customMetadataHandler = new Runnable() {

        @Override
        public void run() {
            if (_customMetadataRequest != null) {
                _customMetadataRequest.cancel();
            }
            if (_customMetadataUrl != null && _requestQueue != null) {
                _customMetadataRequest = new Live365Metadata.Live365MetadataRequest(_customMetadataUrl,
                        _customMetadataListener, _customMetadataListener);
                _requestQueue.add(_customMetadataRequest);
            }
        }
    };

    /**
     * Builds "triton:" URIs with the four ids as the scheme-specific part and banners as the
     * fragment. For example ("b1","a1","s1","WXYZAAC","x") gives the part "b1/a1/s1/WXYZAAC".
     * createStationBundle needs exactly four slash-separated parts, so none of the four values may
     * contain "/".
     */
    public static Uri buildTritonUri(String broadcasterId, String appId, String stationId,
                                     String callsign, String banners) {
        return Uri.fromParts("triton", String.format(Locale.getDefault(), "%1$s/%2$s/%3$s/%4$s",
                broadcasterId, appId, stationId, callsign), banners);
    }

    /**
     * Starts a Triton stream without measurement. onStartCommand spots the "triton" scheme and
     * routes it to playTriton, which ignores the delimiter settings passed here.
     */
    public static void playTritonStream(Context context, String broadcasterId, String appId,
                                        String stationId, String callSign, int streamId,
                                        String streamName, String streamImageLink, String banners) {
        playStream(context, buildTritonUri(broadcasterId, appId, stationId, callSign, banners),
                streamId, streamName, streamImageLink, " - ", true, null, null, null);
    }

    /**
     * The same as the shorter overload, but with AppSdk app info and metadata JSON; both must be
     * non-null for measurement to start.
     */
    public static void playTritonStream(Context context, String broadcasterId, String appId,
                                        String stationId, String callSign, int streamId,
                                        String streamName, String streamImageLink, String banners,
                                        String nielsenAppInfo, String nielsenMetadata) {
        playStream(context, buildTritonUri(broadcasterId, appId, stationId, callSign, banners),
                streamId, streamName, streamImageLink, " - ", true, null, nielsenAppInfo,
                nielsenMetadata);
    }

    /**
     * Returns the Intent instead of starting the service, for callers that need it wrapped, for
     * example in a PendingIntent.
     */
    public static Intent createTritonPlayIntent(Context context, String broadcasterId, String appId,
                                                String stationId, String callSign, int streamId,
                                                String streamName, String streamImageLink,
                                                String banners) {
        return createTritonPlayIntent(context, broadcasterId, appId, stationId, callSign, streamId,
                streamName, streamImageLink, banners, null, null);
    }

    public static Intent createTritonPlayIntent(Context context, String broadcasterId, String appId,
                                                String stationId, String callSign, int streamId,
                                                String streamName, String streamImageLink,
                                                String banners, String nielsenAppInfo,
                                                String nielsenMetadata) {
        return createPlayIntent(context, buildTritonUri(broadcasterId, appId, stationId, callSign,
                banners), streamId, streamName, streamImageLink, " - ", true, null, nielsenAppInfo,
                nielsenMetadata);
    }

    /**
     * Plays a live stream with no id and no image, splitting titles on " - " with the artist
     * first.
     */
    public static void playStream(Context context, Uri streamUri, String streamName) {
        playStream(context, streamUri, 0, streamName, null, " - ", true, null, null,
                null);
    }

    public static void playStream(Context context, Uri streamUri, int streamId, String streamName,
                                  String streamImageLink, String metadataDelimiter,
                                  boolean isArtistFirst, String[] metaRequireList,
                                  String nielsenAppInfo, String nielsenMetadata) {
        Intent playIntent = createPlayIntent(context, streamUri, streamId, streamName,
                streamImageLink, metadataDelimiter, isArtistFirst, metaRequireList, nielsenAppInfo,
                nielsenMetadata);
        context.startService(playIntent);
    }

    /**
     * Intents from this method are always live streams with metadata capture and album art
     * switched on. The Nielsen extras are added even when null; the key still exists, so
     * onStartCommand calls initializeNielsen, which clears measurement when either value is null.
     */
    public static Intent createPlayIntent(Context context, Uri streamUri, int streamId,
                                          String streamName, String streamImageLink,
                                          String metadataDelimiter, boolean isArtistFirst,
                                          String[] metaRequireList, String nielsenAppInfo,
                                          String nielsenMetadata) {
        return new Intent("com.quavaren.media.PLAY", streamUri, context, MediaService.class)
                .putExtra("com.quavaren.media.STREAM_ID", streamId)
                .putExtra("com.quavaren.media.STREAM_NAME", streamName)
                .putExtra("com.quavaren.media.STREAM_IMAGE_LINK", streamImageLink)
                .putExtra("com.quavaren.media.STREAM_TYPE", StreamType.LIVE_STREAM.name())
                .putExtra("com.quavaren.media.CAPTURE_METADATA", true)
                .putExtra("com.quavaren.media.LOAD_ALBUM_ART", true)
                .putExtra("com.quavaren.media.METADATA_DELIMITER", metadataDelimiter)
                .putExtra("com.quavaren.media.METADATA_ARTIST_FIRST", isArtistFirst)
                .putExtra("com.quavaren.media.META_REQUIRE_LIST", metaRequireList)
                .putExtra("com.quavaren.media.NIELSEN_APP_INFO", nielsenAppInfo)
                .putExtra("com.quavaren.media.NIELSEN_METADATA", nielsenMetadata);
    }

    /**
     * Podcasts play on MediaPlayer with no metadata capture or album-art lookup, and with stream
     * id 0.
     */
    public static void playPodcast(Context context, Uri podcastUri, String streamName) {
        playPodcast(context, podcastUri, streamName, null);
    }

    public static void playPodcast(Context context, Uri podcastUri, String streamName,
                                   String streamImageLink) {
        Intent playIntent = new Intent("com.quavaren.media.PLAY", podcastUri, context,
                MediaService.class)
                .putExtra("com.quavaren.media.STREAM_NAME", streamName)
                .putExtra("com.quavaren.media.STREAM_IMAGE_LINK", streamImageLink)
                .putExtra("com.quavaren.media.STREAM_TYPE", StreamType.PODCAST.name())
                .putExtra("com.quavaren.media.CAPTURE_METADATA", false)
                .putExtra("com.quavaren.media.LOAD_ALBUM_ART", false);
        context.startService(playIntent);
    }

    /**
     * Plays a locally cached copy while keeping the remote URL as REMOTE_URI. buildStreamMediaInfo
     * sends that remote URL to a Cast receiver in place of the local file.
     */
    public static void playFile(Context context, Uri fileUri, String remoteUri, String streamName,
                                String streamImageLink) {
        Intent playIntent = new Intent("com.quavaren.media.PLAY", fileUri, context, MediaService.class)
                .putExtra("com.quavaren.media.STREAM_NAME", streamName)
                .putExtra("com.quavaren.media.STREAM_IMAGE_LINK", streamImageLink)
                .putExtra("com.quavaren.media.STREAM_TYPE", StreamType.PODCAST.name())
                .putExtra("com.quavaren.media.REMOTE_URI", remoteUri)
                .putExtra("com.quavaren.media.CAPTURE_METADATA", false)
                .putExtra("com.quavaren.media.LOAD_ALBUM_ART", false);
        context.startService(playIntent);
    }

    /**
     * Plays the current PlayQueue item through the PLAY_QUEUE action.
     */
    public static void playQueue(Context context) {
        Intent playIntent = new Intent(context, MediaService.class);
        playIntent.setAction("com.quavaren.media.PLAY_QUEUE");
        context.startService(playIntent);
    }

    /**
     * Replays the last stream with its stored settings; nothing happens if nothing has been played
     * or initialized.
     */
    public static void restart(Context context) {
        Intent restartIntent = new Intent("com.quavaren.media.RESTART", null, context,
                MediaService.class);
        context.startService(restartIntent);
    }

    /**
     * STOP also cancels any automatic network restart that is pending.
     */
    public static void stop(Context context) {
        Intent stopIntent = new Intent("com.quavaren.media.STOP", null, context, MediaService.class);
        context.startService(stopIntent);
    }

    /**
     * Podcasts pause in place. A live stream whose player has already been released ignores the
     * pause, while Triton streams are stopped.
     */
    public static void pause(Context context) {
        Intent pauseIntent = new Intent("com.quavaren.media.PAUSE", null, context,
                MediaService.class);
        context.startService(pauseIntent);
    }

    public static void resume(Context context) {
        Intent resumeIntent = new Intent("com.quavaren.media.RESUME", null, context,
                MediaService.class);
        context.startService(resumeIntent);
    }

    /**
     * The new setting is persisted, and a QUEUE_AUTOPLAY_ON broadcast confirms it.
     */
    public static void queueAutoplayOn(Context context) {
        Intent autoPlayIntent = new Intent("com.quavaren.media.QUEUE_AUTOPLAY_ON",
                null, context, MediaService.class);
        context.startService(autoPlayIntent);
    }

    /**
     * The service pauses a podcast or stops any other stream, then puts the message into the
     * session as an error playback state.
     */
    public static void error(Context context, String errorMessage) {
        Intent errorIntent = new Intent("com.quavaren.media.ERROR", null, context, MediaService.class)
                .putExtra("com.quavaren.media.ERROR_MESSAGE", errorMessage);
        context.startService(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created first so that stop and error paths can release wake locks from any later point.
        _wakeLocks = new wakeLocks();
        // Set up the Exoplayer data source
        OkHttpClient.Builder okHttpBuilder = new OkHttpClient.Builder()
                .cookieJar(new JavaNetCookieJar(DEFAULT_COOKIE_MANAGER));
        // A resource flag can restrict OkHttp to HTTP/1.1 for servers that misbehave on HTTP/2.
        if (getResources().getBoolean(R.bool.com_quavaren_media_service_only_http_1_1)) {
            okHttpBuilder.protocols(Collections.singletonList(Protocol.HTTP_1_1));
        }
        _okHttpClient = okHttpBuilder.build();
        // The OkHttp client and user agent must exist before buildDataSourceFactory, because both
        // factories capture them.
        _userAgent = Util.getUserAgent(this, getString(R.string.app_name));
        buildDataSourceFactory(true);

        _requestQueue = QuavaRenVolley.newRequestQueue(this);
        _imageLoader = new ImageLoader(_requestQueue, QuavaRenVolley.getSharedImageCache());
        // The component must exist before createMediaSession, which passes it to the
        // MediaSessionCompat constructor.
        _mediaEventReceiver =
                new ComponentName(getPackageName(), MediaButtonReceiver.class.getName());
        createMediaSession();

        // Tapping the session, for example in the notification, opens the app's launch activity.
        // If the package declares no launcher activity this is null and no session activity is
        // set.
        Intent mainActivityIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (mainActivityIntent != null) {
            mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            _mediaSession.setSessionActivity(PendingIntent.getActivity(getApplicationContext(), 0, mainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        _mediaNotificationManager = new MediaNotificationManager(this);
        _songManager = SongManager.getInstance(this);

        _noisyAudioStreamReceiver = new NoisyAudioStreamReceiver();
        // Registered here and unregistered in cleanup; each receiver can be unregistered only
        // once, so cleanup must run only once.
        registerReceiver(_noisyAudioStreamReceiver,
                new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));

        _connectivityActionReceiver = new ConnectivityActionReceiver();
        registerReceiver(_connectivityActionReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Casting is wired only when the Application is a QuavarenCastApplication; otherwise
        // _castManager stays null and every cast check is skipped.
        initializeCasting();
        // Defaults to true when the preference has never been written.
        _queueAutoplay = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                .getBoolean("queue_autoplay", true);
        if (getApplication() instanceof MediaCompanionApplication) {
            initializeCompanionService(((MediaCompanionApplication) getApplication()));
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d(TAG, "onTaskRemoved");
        // Stopping the service when the app's task is removed leads to onDestroy and so to
        // cleanup, which releases the players.
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // The companion is told before cleanup, while the players and session still exist; then
        // the binding is dropped.
        if (_companionService != null) {
            _companionService.onMediaServiceDestroyed(this);
            _companionService = null;
            unbindService(_companionServiceConnection);
        }
        cleanup();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every client gets the same LocalBinder, which returns this instance directly.
        return _binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // If not playing, stop the notification.
        if (!isPlaying()) {
            // The notification stays up while audio plays, so playback survives the UI unbinding.
            _mediaNotificationManager.stopNotification();
        }
        // Returning true asks the system to call onRebind rather than onBind when a client binds
        // again later.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each action maps to one private method. A null intent or action is ignored, and
        // START_NOT_STICKY means the system does not recreate the service with a null intent after
        // killing it.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "com.quavaren.media.PLAY_QUEUE":
                        playQueue();
                        break;
                    case "com.quavaren.media.PLAY":
                        // A direct PLAY leaves queue mode, so broadcasts stop carrying
                        // QUEUE_POSITION and skip actions disappear.
                        _isPlayingQueue = false;
                        // Each play request either configures measurement or clears it, so
                        // settings never carry over from the previous station.
                        if (intent.hasExtra("com.quavaren.media.NIELSEN_APP_INFO")) {
                            initializeNielsen(intent.getStringExtra("com.quavaren.media.NIELSEN_APP_INFO"),
                                    intent.getStringExtra("com.quavaren.media.NIELSEN_METADATA"));
                        } else {
                            clearNielsen();
                        }
                        if (intent.hasExtra("com.quavaren.media.TUNE_GENIE_LINK")) {
                            _tuneGenieLink = intent.getStringExtra("com.quavaren.media.TUNE_GENIE_LINK");
                        } else {
                            _tuneGenieLink = null;
                        }
                        // A missing REMOTE_URI gives null here, which clears the remote URL of the
                        // previous file.
                        _originalRemoteUrl = intent.getStringExtra("com.quavaren.media.REMOTE_URI");
                        // A PLAY intent must carry a data URI; "triton" URIs go to TritonPlayer,
                        // and the delimiter, metadata and album-art extras are ignored for them.
                        if ("triton".equals(intent.getData().getScheme())) {
                            playTriton(intent.getData(), intent.getIntExtra("com.quavaren.media.STREAM_ID", 0),
                                    intent.getStringExtra("com.quavaren.media.STREAM_NAME"),
                                    intent.getStringExtra("com.quavaren.media.STREAM_IMAGE_LINK"));
                        } else {
                            // A non-empty ADTS_STREAM is played in place of the data URI. The data
                            // URI is kept as the remote URL unless REMOTE_URI was given, so Cast
                            // receives it instead of the ADTS URL.
                            String adtsStream = intent.getStringExtra("com.quavaren.media.ADTS_STREAM");
                            boolean isAdtsStream = false;
                            if (!TextUtils.isEmpty(adtsStream)) {
                                isAdtsStream = true;
                                if (TextUtils.isEmpty(_originalRemoteUrl)) {
                                    _originalRemoteUrl = intent.getDataString();
                                }
                            }
                            // STREAM_TYPE must be present because valueOf throws on null.
                            // checkCast true lets play hand the stream to a connected receiver,
                            // and isOriginalMediaUrl true records this URL as the original.
                            play(true,
                                    isAdtsStream ? adtsStream : intent.getDataString(),
                                    StreamType.valueOf(
                                            intent.getStringExtra("com.quavaren.media.STREAM_TYPE")),
                                    intent.getIntExtra("com.quavaren.media.STREAM_ID", 0),
                                    intent.getStringExtra("com.quavaren.media.STREAM_NAME"),
                                    intent.getStringExtra("com.quavaren.media.STREAM_IMAGE_LINK"),
                                    intent.getBooleanExtra("com.quavaren.media.CAPTURE_METADATA",
                                            false),
                                    intent.getBooleanExtra("com.quavaren.media.LOAD_ALBUM_ART",
                                            false),
                                    intent.getStringExtra("com.quavaren.media.METADATA_DELIMITER"),
                                    intent.getBooleanExtra("com.quavaren.media.METADATA_ARTIST_FIRST",
                                            true),
                                    buildRequireMetaPattern(intent.getStringArrayExtra(
                                            "com.quavaren.media.META_REQUIRE_LIST")), isAdtsStream, true);
                        }
                        break;
                    case "com.quavaren.media.STOP":
                        // If we're stopping, a restart will make no sense because it will be stopped again in it's original state.
                        _connectivityActionReceiver.reset();
                        // stop() stops both the receiver and local playback, then releases the
                        // wake locks.
                        stop();
                        break;
                    case "com.quavaren.media.PAUSE":
                        pause();
                        break;
                    case "com.quavaren.media.RESUME":
                        resume();
                        break;
                    case "com.quavaren.media.RESTART":
                        restartLastStream();
                        break;
                    case "com.quavaren.media.QUEUE_AUTOPLAY_OFF":
                        setQueueAutoplay(false);
                        break;
                    case "com.quavaren.media.QUEUE_AUTOPLAY_ON":
                        setQueueAutoplay(true);
                        break;
                    case "com.quavaren.media.QUEUE_AUTOPLAY_INFO":
                        broadcastQueueAutoPlay();
                        break;
                    case "com.quavaren.media.INITIALIZE":
                        // INITIALIZE stops whatever plays and records a new stream without
                        // starting a player. Later, RESTART, the play key or the session's onPlay
                        // plays it from the stored fields.
                        stop();
                        _isPlayingQueue = false;
                        _isPlayingQueue = false;
                        if (intent.hasExtra("com.quavaren.media.NIELSEN_APP_INFO")) {
                            initializeNielsen(intent.getStringExtra("com.quavaren.media.NIELSEN_APP_INFO"),
                                    intent.getStringExtra("com.quavaren.media.NIELSEN_METADATA"));
                        } else {
                            clearNielsen();
                        }
                        if (intent.hasExtra("com.quavaren.media.TUNE_GENIE_LINK")) {
                            _tuneGenieLink = intent.getStringExtra("com.quavaren.media.TUNE_GENIE_LINK");
                        } else {
                            _tuneGenieLink = null;
                        }
                        _originalRemoteUrl = intent.getStringExtra("com.quavaren.media.REMOTE_URI");
                        String adtsStream = intent.getStringExtra("com.quavaren.media.ADTS_STREAM");
                        boolean isAdtsStream = false;
                        if (!TextUtils.isEmpty(adtsStream)) {
                            isAdtsStream = true;
                            if (TextUtils.isEmpty(_originalRemoteUrl)) {
                                _originalRemoteUrl = intent.getDataString();
                            }
                        }
                        // For non-live streams, initializeOnly may resolve a .pls or .m3u URL in
                        // the background before storing it.
                        initializeOnly(isAdtsStream ? adtsStream : intent.getDataString(),
                                StreamType.valueOf(
                                        intent.getStringExtra("com.quavaren.media.STREAM_TYPE")),
                                intent.getIntExtra("com.quavaren.media.STREAM_ID", 0),
                                intent.getStringExtra("com.quavaren.media.STREAM_NAME"),
                                intent.getStringExtra("com.quavaren.media.STREAM_IMAGE_LINK"),
                                intent.getBooleanExtra("com.quavaren.media.CAPTURE_METADATA", false),
                                intent.getBooleanExtra("com.quavaren.media.LOAD_ALBUM_ART", false),
                                intent.getStringExtra("com.quavaren.media.METADATA_DELIMITER"),
                                intent.getBooleanExtra("com.quavaren.media.METADATA_ARTIST_FIRST", true),
                                buildRequireMetaPattern(intent.getStringArrayExtra("com.quavaren.media.META_REQUIRE_LIST")),
                                isAdtsStream, true);
                        break;
                    case "com.quavaren.media.ERROR":
                        // Routes to the private error(String), not the static helper of the same
                        // name.
                        error(intent.getStringExtra("com.quavaren.media.ERROR_MESSAGE"));
                        break;
                }
            }
        }
        // Commands are not redelivered, and the service is not restarted after the process is
        // killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        //Error requesting album art link. Send out a metadata broadcast so that at least we show the artist/song info.
        Log.e(TAG, "Error loading album art link: " + volleyError.getMessage(), volleyError);
        // A null response makes onResponse fall back to the stream's own image.
        onResponse(null);
    }

    @Override
    public void onResponse(String response) {
        // The song is read from the request that just finished; onNewSong cancels older requests,
        // so this is the song currently announced.
        Song song = _albumArtLinkRequest.getSong();
        //If we have a tune genie link, we will add to playlist and broadcast metadata after retrieving that info
        if (!TextUtils.isEmpty(_tuneGenieLink)) {
            //If we got a link, make sure to use so that the tune genie code can build off it
            if (!TextUtils.isEmpty(response)) {
                // Setting the link first keeps TuneGenieRequest from asking for art of its own,
                // since it fetches art only when the song has none.
                song.setImageLink(response);
            }
            // We specifically don't broadcast metadata here, the tune genie info can call that if it fails
            getTuneGenieInfo(song);
        } else {
            // An empty response, for example after an error, falls back to the station image; the
            // song is still added and broadcast.
            song.setImageLink(TextUtils.isEmpty(response) ? _lastStreamImageLink : response);
            addToPlaylist(song);
            broadcastMetadata(song);
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Responds to focus changes as follows: a permanent loss pauses podcasts and stops other
        // streams for good, a transient loss does the same but remembers to restart, a duckable
        // loss lowers the volume, and a gain undoes whichever happened.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                Log.d(TAG, "onAudioFocusChange: gain");
                //If we were playing before focus request, start it up.
                if (_wasPlayingBeforeAudioFocusLoss) {
                    // Podcasts were only paused, so they resume in place. Triton and live streams
                    // were stopped, so they are played again from their stored settings.
                    _wasPlayingBeforeAudioFocusLoss = false;
                    if (_lastStreamType == StreamType.PODCAST) {
                        resume();
                    } else if (_lastStreamType == StreamType.TRITON) {
                        playTriton(Uri.parse(_lastStreamUrl), _lastStreamId, _lastStreamName,
                                _lastStreamImageLink);
                    } else {
                        play(true, _lastStreamUrl, _lastStreamType, _lastStreamId, _lastStreamName,
                                _lastStreamImageLink, _lastCaptureMetadata, _lastLoadAlbumArt,
                                _lastMetadataDelimiter, _lastMetadataArtistFirst,
                                _lastRequireMetaPattern, _lastIsAdtsStream, false);
                    }
                } else if (_didDuckForAudioFocusLoss) {
                    _didDuckForAudioFocusLoss = false;
                    // The duck set the volume to 0.1, so full volume is restored here.
                    setVolume(1.0f);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                Log.d(TAG, "onAudioFocusChange: loss");
                // Both flags are cleared so that a later gain does not restart playback the user
                // lost to another app.
                _wasPlayingBeforeAudioFocusLoss = false;
                _didDuckForAudioFocusLoss = false;

                if (_lastStreamType == StreamType.PODCAST) {
                    pause();
                } else {
                    //we reset on loss, no restart.
                    stop();
                }
                // Restores the volume in case a duck came before this permanent loss.
                setVolume(1.0f);

                // play, playTriton and resume will ask for focus again on the next start.
                _hasAudioFocus = false;
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                Log.d(TAG, "onAudioFocusChange: transient can duck");
                //If we're still playing, just duck the volume.
                if (isPlaying()) {
                    // Only a stream that is actually playing is ducked; the flag tells the next
                    // gain to restore the volume.
                    _didDuckForAudioFocusLoss = true;
                    setVolume(0.1f);
                } else {
                    _didDuckForAudioFocusLoss = false;
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                Log.d(TAG, "onAudioFocusChange: transient");
                //If we were playing before, and will likely be able to resume, stop/pause and keep track that we were playing
                if (isPlaying()) {
                    // stop() also releases the wake locks, and the remembered flag keeps a pause
                    // or stop action in the session until focus returns.
                    _wasPlayingBeforeAudioFocusLoss = true;
                    if (_lastStreamType == StreamType.PODCAST) {
                        pause();
                    } else {
                        stop();
                    }
                } else {
                    _wasPlayingBeforeAudioFocusLoss = false;
                }
                break;
        }

    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Only buffering start and end are translated into broadcasts. Other info codes return
        // false so MediaPlayer treats them as not handled.
        boolean handled = true;
        // Any info event means the media is active again, so a previous completion no longer
        // applies.
        _wasCompleted = false;
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                broadcastBuffering();
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                broadcastPlaying();
                break;
            default:
                handled = false;
        }
        return handled;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        _wasCompleted = false;
        // MediaPlayer reports how much of the content has been buffered, as a percentage from 0 to
        // 100.
        broadcastBufferingUpdate(percent);
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // After a seek the session position is stale, so the state is rebuilt and the duration is
        // reapplied when it is known.
        updatePlaybackState();
        int duration = getDuration();
        if (duration > 0) {
            setMetadataDuration(duration);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The album-art lookup is cancelled, and the stream is shown as stopped with the error
        // flag set.
        Log.e(TAG, "MediaPlayer error: " + what + ":" + extra);
        if (_albumArtLinkRequest != null) {
            _albumArtLinkRequest.cancel();
        }
        _isPreparing = false;
        _isPaused = false;
        _wasCompleted = false;
        //still broadcast this as a thing that stopped
        broadcastStopped(false, true);
        stopNielsen();
        // Returning true tells MediaPlayer the error is handled, so it does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // MediaPlayer finished its asynchronous prepare. The flags set while waiting decide
        // between three outcomes: cancelled, start paused, or start.
        _isPreparing = false;
        _wasCompleted = false;
        try {
            if (!_isCancelled) {
                // getDuration returns 0 while _isPreparing is true, which is why that flag is
                // cleared first.
                int duration = getDuration();
                if (duration > 0) {
                    setMetadataDuration(duration);
                }
                // When a pause was requested during preparation, the player is prepared but never
                // started; a podcast coming back from Cast is moved to the receiver's position.
                if (_pauseWhenPrepared) {
                    _pauseWhenPrepared = false;
                    if (_lastStreamType == StreamType.PODCAST && _castStartupPosition > 0) {
                        mp.seekTo(_castStartupPosition);
                        _castStartupPosition = 0;
                    }
                    broadcastPaused();
                } else {
                    // The stream is started before seeking to the Cast handoff position, and the
                    // position is then cleared so later resumes do not jump back to it.
                    _isPaused = false;
                    mp.start();
                    if (_lastStreamType == StreamType.PODCAST && _castStartupPosition > 0) {
                        mp.seekTo(_castStartupPosition);
                        _castStartupPosition = 0;
                    }
                    broadcastPlaying();
                    startNielsen();
                }
            } else {
                // A stop came in while preparing, so the prepared player is stopped and reset
                // without ever being played.
                _isPaused = false;
                mp.stop();
                stopForeground(true);
                broadcastStopped(false, false);
                mp.reset(); //Reset for the next url.
            }
        } catch (IllegalStateException e) {
            // A player that was released or reset while this callback was pending throws here;
            // this is reported as a stopped stream with an error.
            Log.e(TAG, "IllegalStateException after on prepared.", e);
            broadcastStopped(false, true);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (_albumArtLinkRequest != null) {
            _albumArtLinkRequest.cancel();
        }

        // With autoplay on and another queue item, the queue advances. If the network receiver
        // stopped playback for a reconnect, nothing happens, because the restart will replay the
        // item.
        if (_isPlayingQueue && _queueAutoplay && _queue.hasNext()) {
            if (!_connectivityActionReceiver.wasPlayingBeforeNetworkAction()) {
                _queue.moveToNext();
                this.playQueue();
            }
        } else {
            // Otherwise the stream ended for good: STOPPED is sent with the completed flag, unless
            // a network restart is pending, and measurement stops.
            _wasCompleted = true;
            if (!_connectivityActionReceiver.wasPlayingBeforeNetworkAction()) {
                broadcastStopped(true, false);
            }
            stopNielsen();
        }
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {
        //No dynamic content
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        //Not showing track info
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        //Nothing to do with this
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // ExoPlayer, which plays only live streams, reports through states rather than separate
        // callbacks; each state below takes over the work of the matching MediaPlayer callback.
        switch (playbackState) {
            case ExoPlayer.STATE_ENDED:
                if (_albumArtLinkRequest != null) {
                    _albumArtLinkRequest.cancel();
                }

                // This branch mirrors onCompletion, and it also releases the wake locks that play
                // took for the live stream.
                if (_isPlayingQueue && _queueAutoplay && _queue.hasNext()) {
                    if (!_connectivityActionReceiver.wasPlayingBeforeNetworkAction()) {
                        _queue.moveToNext();
                        this.playQueue();
                    }
                } else {
                    _wasCompleted = true;
                    if (!_connectivityActionReceiver.wasPlayingBeforeNetworkAction()) {
                        broadcastStopped(true, false);
                    }
                    stopNielsen();
                    _wakeLocks.release();
                }
                break;
            case ExoPlayer.STATE_BUFFERING:
                _wasCompleted = false;
                broadcastBuffering();
                break;
            case ExoPlayer.STATE_IDLE:
                // ExoPlayer goes idle after a stop or a failure, so a pending album-art answer is
                // dropped.
                if (_albumArtLinkRequest != null) {
                    _albumArtLinkRequest.cancel();
                }
                break;
            // READY is reported again after every buffering phase and after every change to
            // play-when-ready, so this branch runs on each of them and sends the matching
            // broadcast again.
            case ExoPlayer.STATE_READY:
                _isPreparing = false;
                _wasCompleted = false;
                try {
                    if (!_isCancelled) {
                        int duration = getDuration();
                        if (duration > 0) {
                            setMetadataDuration(duration);
                        }
                        // !playWhenReady covers a pause() that cleared play-when-ready; the player
                        // stays ready but silent, and the paused state is broadcast again.
                        if (_pauseWhenPrepared || !playWhenReady) {
                            _pauseWhenPrepared = false;
                            _exoPlayer.setPlayWhenReady(false);
                            if (_lastStreamType == StreamType.PODCAST && _castStartupPosition > 0) {
                                _exoPlayer.seekTo(_castStartupPosition);
                                _castStartupPosition = 0;
                            }
                            broadcastPaused();
                        } else {
                            _isPaused = false;
                            if (_lastStreamType == StreamType.PODCAST && _castStartupPosition > 0) {
                                _exoPlayer.seekTo(_castStartupPosition);
                                _castStartupPosition = 0;
                            }
                            broadcastPlaying();
                            startNielsen();
                        }
                    } else {
                        // A stop arrived during preparation, so the ready player is stopped
                        // instead of being heard.
                        _isPaused = false;
                        _exoPlayer.stop();
                        broadcastStopped(false, false);
                    }
                } catch (IllegalStateException e) {
                    Log.e(TAG, "IllegalStateException after on prepared.", e);
                    broadcastStopped(false, true);
                }
                break;
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        if (_albumArtLinkRequest != null) {
            _albumArtLinkRequest.cancel();
        }
        _isPreparing = false;
        _isPaused = false;
        _wasCompleted = false;
        //still broadcast this as a thing that stopped
        broadcastStopped(false, true);
        stopNielsen();
        // The live-stream wake locks are released here because no stop() follows an error.
        _wakeLocks.release();
    }

    @Override
    public void onPositionDiscontinuity() {

    }

    @Override
    public void onMetadataReceived(String title, Map<String, String> metadata) {
        _fullMetadata = metadata;
        // A block without StreamTitle says nothing about the song, so the current one stays.
        if (title == null) {
            return;
        }
        // Titles may use "~" separators. For example, "Artist~Song~music" turns into "Artist -
        // Song" below, provided the required pattern (if any) matches the raw title.
        String[] songtital = title.split("~");
        // With require list ["music"] the pattern is "~music~", so a title without that marker is
        // treated as carrying no song.
        if (_lastRequireMetaPattern != null && !_lastRequireMetaPattern.matcher(title).find()) {
            //Required pattern not found, this update doesn't count.
            title = "";
        } else {
            //do some data cleanup
            if (songtital.length > 1) {
                // Only the first two "~" fields are kept, joined with " - ".
                title = songtital[0] + " - " + songtital[1];
            }
            // Titles carrying these ad and break markers are cleared, so the generic station
            // metadata shows instead of a song.
            if (title.contains("BREAK -")
                    || title.contains("TARGETED -")
                    || title.contains("ENDBREAK -")
                    || title.contains("TARGETSPOT -")
                    || title.contains("NORMAL -")) {
                title = "";
            } else {
                try {
                    // URL-decoding turns, for example, "Artist+One%26Two" into "Artist One&Two".
                    title = URLDecoder.decode(title, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    Log.e(TAG, "UnsupportedEncodingException decoding metadata.", e);
                    title = "";
                } catch (IllegalArgumentException e) {
                    // A malformed % escape leaves the title as it arrived instead of dropping it.
                    Log.w(TAG, "IllegalArgumentException decoding metadata: " + e.getMessage(), e);
                }
            }
        }

        // An empty title or a bare " - " goes to onNewSong(null), which restores the station
        // metadata.
        if (title.length() > 0 && !title.equals(" - ")) {
            _lastMetadata = title;
            // isPlaying is true while preparing, so titles read during startup still count. Titles
            // that arrive while paused are remembered but not announced.
            if (isPlaying()) {
                onNewSong(Song.createFromMetadata(title, _lastStreamId, _lastStreamName,
                        _lastMetadataDelimiter, _lastMetadataArtistFirst));
            }
        } else {
            onNewSong(null);
        }
    }

    @Override
    public void onStateChanged(com.tritondigital.player.MediaPlayer mediaPlayer, int state) {
        // TritonPlayer reports numeric states, and each branch here mirrors the MediaPlayer
        // callback with the same role.
        switch (state) {
            case 201: // buffering
                _wasCompleted = false;
                broadcastBuffering();
                break;
            case 205: // stopped
                if (_albumArtLinkRequest != null) {
                    _albumArtLinkRequest.cancel();
                }
                broadcastStopped(false, false);
                stopNielsen();
                break;
            case 202: // error
                Log.e(TAG, "TritonPlayer error: " + mediaPlayer.getErrorCode() + " - " + TritonPlayer.debugErrorToStr(mediaPlayer.getErrorCode()));
                if (_albumArtLinkRequest != null) {
                    _albumArtLinkRequest.cancel();
                }
                _isPreparing = false;
                _isPaused = false;
                _wasCompleted = false;
                //still broadcast this as a thing that stopped
                broadcastStopped(false, true);
                stopNielsen();
                break;
            case 203: // playing
                _isPreparing = false;
                _wasCompleted = false;
                // TritonPlayer has no pause or seek, so a pending pause is carried out by stopping
                // the player, and the Cast handoff position is not used.
                if (!_isCancelled) {
                    int duration = getDuration();
                    if (duration > 0) {
                        setMetadataDuration(duration);
                    }
                    if (_pauseWhenPrepared) {
                        _pauseWhenPrepared = false;
                        broadcastPaused();
                        mediaPlayer.stop(); //makes sure the player is paused.
                    } else {
                        _isPaused = false;
                        broadcastPlaying();
                        startNielsen();
                    }
                } else {
                    _isPaused = false;
                    mediaPlayer.stop(); //make stopped
                    broadcastStopped(false, false);
                }
                break;
            case 204: // released
                // The field is dropped once the player reports it has been released, so no later
                // call uses a dead instance.
                _tritonPlayer = null;
                break;
            default:
                break;
        }
    }

    @Override
    public void onCuePointReceived(com.tritondigital.player.MediaPlayer mediaPlayer, Bundle cuePoint) {
        if (cuePoint == null) {
            Log.w(TAG, "TritonPlayer sent null cue point.");
        } else {
            // Cue points without a "cue_type" key fall into the "unknown" branch, which shows
            // station metadata.
            switch (cuePoint.getString("cue_type", "unknown")) {
                case "track":
                    // Track cues carry their own cover URL; when it is present, onNewSong skips
                    // the album-art lookup.
                    Song song = new Song(cuePoint.getString("track_artist_name"),
                            cuePoint.getString("cue_title"),
                            cuePoint.getString("track_cover_url"),
                            _lastStreamId, _lastStreamName);
                    onNewSong(song);
                    break;
                case "ad":
                    String vastXmlUrl = cuePoint.getString("ad_vast_url");
                    // A VAST URL is passed to the UI in a TRITON_AD broadcast; an ad without one
                    // clears the song display.
                    if (!TextUtils.isEmpty(vastXmlUrl)) {
                        broadcastTritonAd(vastXmlUrl);
                    } else {
                        broadcastMetadata(null);
                    }
                    break;
                case "unknown":
                default:
                    broadcastMetadata(null);
                    break;
            }
        }
    }

    public ImageLoader getImageLoader() {
        // Backed by the service's Volley queue and the shared image cache.
        return _imageLoader;
    }

    // For Media Button receiver and media session button events
    public boolean handleMediaKey(KeyEvent keyEvent) {
        // Only the first ACTION_DOWN of a press counts, so key-up events and held-key repeats
        // return false. Any key in the switch returns true even when it changes nothing.
        boolean handled = false;
        if (keyEvent != null) {
            Log.d(TAG, "handleMediaKey: " + keyEvent.getKeyCode() +
                    (keyEvent.getAction() == KeyEvent.ACTION_DOWN ? " down" : " not down"));
        }
        if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN &&
                keyEvent.getRepeatCount() == 0) {
            switch (keyEvent.getKeyCode()) {
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    handled = true;
                    // Play/pause acts as a toggle. Playing podcasts pause and other playing
                    // streams stop, a paused stream resumes, and a stopped stream with a known URL
                    // is played again.
                    if (isPlaying()) {
                        if (_lastStreamType == StreamType.PODCAST) {
                            pause();
                        } else {
                            stop();
                        }
                    } else if (isPaused()) {
                        resume();
                    } else if (_lastStreamUrl != null) {
                        if (_lastStreamType == StreamType.TRITON) {
                            playTriton(Uri.parse(_lastStreamUrl), _lastStreamId, _lastStreamName,
                                    _lastStreamImageLink);
                        } else {
                            play(true, _lastStreamUrl, _lastStreamType, _lastStreamId,
                                    _lastStreamName, _lastStreamImageLink, _lastCaptureMetadata,
                                    _lastLoadAlbumArt, _lastMetadataDelimiter, _lastMetadataArtistFirst,
                                    _lastRequireMetaPattern, _lastIsAdtsStream, false);
                        }
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    handled = true;
                    // Next and previous act only in queue mode; outside it the key is swallowed
                    // with no effect.
                    if (_isPlayingQueue && _queue.hasNext()) {
                        _queue.moveToNext();
                        this.playQueue();
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    handled = true;
                    if (_isPlayingQueue && _queue.hasPrevious()) {
                        _queue.moveToPrevious();
                        this.playQueue();
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    handled = true;
                    // Pause and stop keys behave the same: podcasts pause, while live and Triton
                    // streams stop because they cannot hold a position.
                    if (_lastStreamType == StreamType.PODCAST) {
                        pause();
                    } else {
                        stop();
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    handled = true;
                    // Unlike play/pause, this never stops a stream that is already playing; with
                    // nothing paused and no URL known it does nothing.
                    if (isPaused()) {
                        resume();
                    } else if (_lastStreamUrl != null) {
                        if (_lastStreamType == StreamType.TRITON) {
                            playTriton(Uri.parse(_lastStreamUrl), _lastStreamId, _lastStreamName,
                                    _lastStreamImageLink);
                        } else {
                            play(true, _lastStreamUrl, _lastStreamType, _lastStreamId,
                                    _lastStreamName, _lastStreamImageLink, _lastCaptureMetadata,
                                    _lastLoadAlbumArt, _lastMetadataDelimiter, _lastMetadataArtistFirst,
                                    _lastRequireMetaPattern, _lastIsAdtsStream, false);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        return handled;
    }

    public MediaSessionCompat.Token getSessionToken() {
        // Null only before onCreate has built the session.
        return _mediaSession != null ? _mediaSession.getSessionToken() : null;
    }

    public void setMediaSessionDelegate(MediaSessionDelegate mediaSessionDelegate) {
        // The delegate gets the first chance at play-from-media-id, search and URI requests from
        // the session.
        _mediaSessionDelegate = mediaSessionDelegate;
    }

    public String getStreamUrl() {
        // When nothing was played locally, for example after the service restarts during a Cast
        // session, the stream details are adopted from the receiver; this overwrites the _last*
        // fields.
        if (_lastStreamUrl == null) {
            getStreamInfosFromCast();
        }
        return _lastStreamUrl;
    }

    public String getOriginalStreamUrl() {
        if (_lastStreamUrl == null) {
            getStreamInfosFromCast();
        }
        return _originalStreamUrl;
    }

    public StreamType getStreamType() {
        if (_lastStreamUrl == null) {
            getStreamInfosFromCast();
        }
        return _lastStreamType;
    }

    public Song getSong() {
        return _lastSong;
    }

    public boolean isBuffering() {
        // For local playback, buffering means a player exists and is preparing, with no pause
        // pending or applied. Rebuffering later in a stream is reported through broadcasts and
        // does not show here.
        boolean isBuffering = true;
        if (_castManager != null && _castManager.isConnected()) {
            isBuffering = _castManager.getPlaybackStatus() == MediaStatus.PLAYER_STATE_BUFFERING;
        } else if (_pauseWhenPrepared || _isPaused ||
                (_exoPlayer == null && _mediaPlayer == null && _tritonPlayer == null) ||
                !_isPreparing) {
            isBuffering = false;
        }
        return isBuffering;
    }

    public boolean isPlaying() {
        boolean isPlaying;
        // With a connected receiver, only the remote state counts; if the receiver cannot be
        // reached, the stream counts as not playing.
        if (_castManager != null && _castManager.isConnected()) {
            try {
                isPlaying = _castManager.isRemoteMediaPlaying();
            } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
                Log.e(TAG, "Exception checking if cast is playing: " + e.getMessage(), e);
                isPlaying = false;
            }
        } else {
            isPlaying = isNormalPlaying();
        }
        return isPlaying;
    }

    protected void newMetadataBitmap(Bitmap bitmap) {
        // Before Lollipop the compat session exposes a RemoteControlClient, and the artwork is set
        // on it directly. An immutable copy of the bitmap is handed over in place of the bitmap
        // that was passed in.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Object rccObj = _mediaSession.getRemoteControlClient();
            if (rccObj != null) {
                Log.d(TAG, "newMetadataBitmap");
                Bitmap bmp = bitmap.copy(bitmap.getConfig(), false);
                RemoteControlClient rcc = (RemoteControlClient) rccObj;
                rcc.editMetadata(false)
                        .putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, bmp)
                        .apply();
            }
        }
    }

    private boolean isNormalPlaying() {
        boolean isPlaying = false;
        // A pending or applied pause makes the stream not playing. Preparing counts as playing;
        // otherwise the active player is asked, with ExoPlayer counting while ready or buffering
        // and Triton only in state 203.
        if (!_pauseWhenPrepared && !_isPaused &&
                (_isPreparing || _exoPlayer != null || _mediaPlayer != null || _tritonPlayer
                        != null)) {
            if (_isPreparing) {
                isPlaying = true;
            } else {
                try {
                    if (_mediaPlayer != null) {
                        isPlaying = _mediaPlayer.isPlaying();
                    } else if (_exoPlayer != null) {
                        isPlaying = _exoPlayer.getPlaybackState() == ExoPlayer.STATE_READY
                                || _exoPlayer.getPlaybackState() == ExoPlayer.STATE_BUFFERING;
                    } else {
                        //TritonPlayer is the only player left
                        isPlaying = _tritonPlayer.getState() == 203;
                    }
                } catch (IllegalStateException e) {
                    Log.w(TAG, "IllegalStateException while checking if playing.", e);
                    isPlaying = false;
                }
            }
        }
        return isPlaying;
    }

    public boolean isPaused() {
        boolean isPaused;
        try {
            // Short-circuiting means the receiver is queried only when the local flag is false, so
            // an unreachable receiver can only turn a false into false.
            isPaused = _isPaused || (_castManager != null && _castManager.isConnected()
                    && _castManager.isRemoteMediaPaused());
        } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
            Log.e(TAG, "Exception checking if cast is paused: " + e.getMessage(), e);
            isPaused = false;
        }
        return isPaused;
    }

    public boolean canRestart() {
        // True if we have or should have a stream url to play against
        return _lastStreamUrl != null;
    }

    public int getCurrentPosition() {
        int position;
        // Positions are in milliseconds; a receiver that cannot be reached reports 0.
        if (_castManager != null && _castManager.isConnected()) {
            try {
                position = (int) _castManager.getCurrentMediaPosition();
            } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
                Log.e(TAG, "Exception getting cast position: " + e.getMessage(), e);
                position = 0;
            }
        } else {
            position = getNormalPosition();
        }
        return position;
    }

    private int getNormalPosition() {
        // Live streams on ExoPlayer and Triton streams report 0, since they have no meaningful
        // position; only podcasts and MediaPlayer sources report one.
        int position = 0;
        if (_mediaPlayer != null) {
            position = _mediaPlayer.getCurrentPosition();
        } else if (_exoPlayer != null && _lastStreamType == StreamType.PODCAST) {
            position = (int) _exoPlayer.getCurrentPosition();
        }
        return position;
    }

    public int getDuration() {
        // Returns 0 while preparing, for Triton, and when nothing plays. Callers apply the value
        // only when it is greater than zero.
        int duration = 0;
        if (_castManager != null && _castManager.isConnected()) {
            try {
                duration = (int) _castManager.getMediaDuration();
            } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
                Log.e(TAG, "Exception getting cast duration: " + e.getMessage(), e);
            }
        } else if (_exoPlayer != null) {
            if (!_isPreparing) {
                duration = (int) _exoPlayer.getDuration();
            }
        } else if (!_isPreparing && _mediaPlayer != null) {
            duration = _mediaPlayer.getDuration();
        }
        return duration;
    }

    public void seekTo(int position) {
        // Positions are in milliseconds. TritonPlayer has no seek, so Triton streams ignore this.
        if (_castManager != null && _castManager.isConnected()) {
            try {
                _castManager.seek(position);
            } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
                Log.e(TAG, "Exception seeking with cast: " + e.getMessage(), e);
            }
        } else if (_exoPlayer != null) {
            _exoPlayer.seekTo(position);
        } else if (_mediaPlayer != null) {
            try {
                _mediaPlayer.seekTo(position);
            } catch (IllegalStateException e) {
                Log.e(TAG, "IllegalStateException while seeking to position.", e);
            }
        }
    }

    public void setVolume(float volume) {
        // The volume is set on every player that exists. The duck uses 0.1 and the restore uses
        // 1.0.
        if (_mediaPlayer != null) {
            _mediaPlayer.setVolume(volume, volume);
        }
        if (_exoPlayer != null) {
            _exoPlayer.setVolume(volume);
        }
        if (_tritonPlayer != null) {
            _tritonPlayer.setVolume(volume);
        }
    }

    private void setQueueAutoplay(boolean autoplay) {
        // The setting is kept in memory for onCompletion, saved so it survives restarts, and
        // echoed so the UI can update its toggle.
        _queueAutoplay = autoplay;
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()
                .putBoolean("queue_autoplay", autoplay).apply();
        broadcastQueueAutoPlay();
    }

    private void broadcastQueueAutoPlay() {
        // The command action names are reused as broadcast actions that report the current
        // setting.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(_queueAutoplay ? "com.quavaren.media.QUEUE_AUTOPLAY_ON"
                        : "com.quavaren.media.QUEUE_AUTOPLAY_OFF"));
    }

    private void cleanup() {
        // The teardown runs in onDestroy: it cancels pending network work first, then releases the
        // session and players, and finally gives up focus, the notification and the wake locks.
        if (_castManager != null) {
            _castManager.removeVideoCastConsumer(_castConsumer);
        }
        if (_albumArtLinkRequest != null) {
            _albumArtLinkRequest.cancel();
        }
        // Removing the poll runnable before cancelling the request ensures no new Live365Metadata
        // request starts after destruction.
        _handler.removeCallbacks(_customMetadataHandler);
        if (_customMetadataRequest != null) {
            _customMetadataRequest.cancel();
        }
        unregisterReceiver(_noisyAudioStreamReceiver);
        // Clearing the connectivity state first cancels the 10-second give-up runnable, so it
        // cannot broadcast from a destroyed service.
        _connectivityActionReceiver.reset();
        unregisterReceiver(_connectivityActionReceiver);
        _mediaSession.release();
        if (_tritonPlayer != null) {
            _tritonPlayer.release();
            _tritonPlayer = null;
        }
        if (_mediaPlayer != null) {
            _mediaPlayer.release();
            _mediaPlayer = null;
        }
        if (_exoPlayer != null) {
            _exoPlayer.release();
            _exoPlayer = null;
        }
        stopNielsen();
        if (_nielsen != null) {
            _nielsen.close();
        }

        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (USE_MEDIA_BUTTONS) {
            audioManager.unregisterMediaButtonEventReceiver(_mediaEventReceiver);
        }

        // Focus is marked lost only when AudioManager confirms it was abandoned.
        if (audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            _hasAudioFocus = false;
        }

        if (_mediaNotificationManager != null) {
            _mediaNotificationManager.stopNotification();
        }

        _wakeLocks.release();
    }

    private void startNielsen() {
        // Measurement covers only live and Triton streams. The channel name is reported first,
        // then the metadata JSON from the last PLAY intent.
        if ((_lastStreamType == StreamType.LIVE_STREAM || _lastStreamType == StreamType.TRITON) &&
                _nielsen != null) {
            Log.d(TAG, "Nielsen - startNielsen");
            try {
                _nielsen.play(new JSONObject().put("channelName", _lastStreamName));
                _nielsen.loadMetadata(_nielsenMetadata);
                //Set ups the playhead thread to report every 2 seconds so we don't ruin our battery
                if (_playerPositionUpdaterThread == null) {
                    // Only one reporting thread runs at a time; a second start while it runs
                    // leaves the existing thread in place.
                    _playerPositionUpdaterThread = new PlayerPositionUpdaterThread();
                    _playerPositionUpdaterThread.start();
                }
            } catch (JSONException e) {
                Log.e(TAG, "JSONException creating channel info object: " + e.getMessage(), e);
            }
        }
    }

    private void stopNielsen() {
        // The thread is stopped for every stream type; the AppSdk stop call is made only for
        // stream types that started it.
        if (_playerPositionUpdaterThread != null) {
            _playerPositionUpdaterThread.interrupt();
            _playerPositionUpdaterThread = null;
        }
        if ((_lastStreamType == StreamType.LIVE_STREAM || _lastStreamType == StreamType.TRITON) &&
                _nielsen != null) {
            Log.d(TAG, "Nielsen - stopNielsen");
            _nielsen.stop();
        }
    }

    private void initializeNielsen(String appInfo, String metadata) {
        //We'll go to live stream life cycle if we have both of these in the intent (the only way to re-initialize)
        if (appInfo != null && metadata != null) {
            // Both values are required; with either one missing, clearNielsen runs instead.
            try {
                _nielsenMetadata = new JSONObject(metadata);
                // The AppSdk is rebuilt only when the app info changes. Switching stations under
                // the same app info keeps one instance and only swaps the metadata.
                if (_nielsen == null || !appInfo.equals(_nielsenAppInfo)) {
                    //We have new app info, close the old (if there is one), hook up the new one
                    if (_nielsen != null) {
                        stopNielsen();
                        _nielsen.close();
                    }
                    Log.d(TAG, "Nielsen - initializeNielsen");
                    _nielsenAppInfo = appInfo;
                    _nielsen = new AppSdk(this, new JSONObject(_nielsenAppInfo), null);
                }
            } catch (JSONException e) {
                Log.e(TAG, "JSONException creating Nielsen metadata or app info: " +
                        e.getMessage(), e);
                // In this case, we just leave Nielsen unconfigured.
                if (_nielsen != null) {
                    stopNielsen();
                    _nielsen.close();
                    _nielsen = null;
                }
            }
        } else {
            //Otherwise, null the metadata and app info and close the SDK, no more ad tracking.
            clearNielsen();
        }
    }

    private void clearNielsen() {
        // Clears both the stored configuration and the SDK, so startNielsen does nothing until a
        // later PLAY supplies both values again.
        _nielsenAppInfo = null;
        _nielsenMetadata = null;
        if (_nielsen != null) {
            stopNielsen();
            _nielsen.close();
            _nielsen = null;
        }
    }

    private void playQueue() {
        _isPlayingQueue = true;
        if (_queue == null) {
            // PlayQueue is a shared singleton, so the UI and the service see the same position.
            _queue = PlayQueue.getInstance();
        }
        // Queue items always play as podcasts without metadata capture, and each plays as a new
        // original URL so broadcasts name it.
        QueueItem item = _queue.current();
        if (item != null) {
            if (TextUtils.isEmpty(item.getFileUri())) {
                //No local file for this item
                _originalRemoteUrl = null;
                play(true, item.getMediaLink(), StreamType.PODCAST, 0, item.getName(),
                        item.getImageLink(), false, false, null, false,
                        null, false, true);
            } else {
                // A cached file plays locally, while its media link is kept so a Cast receiver can
                // stream the remote copy.
                _originalRemoteUrl = item.getMediaLink();
                play(true, item.getFileUri(), StreamType.PODCAST, 0, item.getName(),
                        item.getImageLink(), false, false, null, false,
                        null, false, true);
            }
        } else {
            // An empty queue leaves queue mode without any broadcast.
            _isPlayingQueue = false;
        }
    }

    private void playTriton(Uri data, int streamId, String streamName, String imageLink) {
        // A new request cancels any pending automatic network restart.
        _connectivityActionReceiver.reset();
        // Triton streams cannot be cast, so remote playback is stopped and the session
        // disconnected before playing locally.
        if (_castManager != null && _castManager.isConnected()) {
            try {
                if (_castManager.isRemoteMediaPlaying()) {
                    _castManager.stop();
                }
            } catch (TransientNetworkDisconnectionException | NoConnectionException | CastException e) {
                Log.e(TAG, "Exception while stopping cast for Triton Player: " + e.getMessage(), e);
            }
            _castManager.disconnect();
            Toast.makeText(MediaService.this,
                    R.string.mediaplayer_stream_not_supported_on_cast, Toast.LENGTH_LONG).show();
        }
        _customMetadataUrl = null;
        _pauseWhenPrepared = false;
        _isPaused = false;
        if (_mediaPlayer != null) {
            _mediaPlayer.release();
            _mediaPlayer = null;
        }
        if (_exoPlayer != null) {
            _exoPlayer.release();
            _exoPlayer = null;
        }
        // A URI that does not split into exactly four parts gives null, and then nothing plays and
        // nothing is broadcast.
        Bundle station = createStationBundle(data);
        if (station != null) {
            if (_tritonPlayer != null) {
                // A request for the station that is already buffering or playing just repeats the
                // current state instead of reconnecting; any other state, or a different station,
                // rebuilds the player.
                if (equalBundles(station, _tritonPlayer.getSettings())) {
                    switch (_tritonPlayer.getState()) {
                        case 201:
                            broadcastBuffering();
                            //No need to go on, still buffering.
                            return;
                        case 203:
                            broadcastPlaying();
                            //No need to go on, still playing.
                            return;
                    }
                }
                _tritonPlayer.release();
            }
            _lastMetadata = null;
            _lastSong = null;

            // Audio focus is requested only when it is not already held; a refusal ends the
            // request with a toast and STOPPED with the error flag.
            if (!_hasAudioFocus) {
                AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                if (USE_MEDIA_BUTTONS) {
                    audioManager.registerMediaButtonEventReceiver(_mediaEventReceiver);
                }
                int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);

                if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    //Couldn't get audio focus, we'll stop with an error
                    Toast.makeText(this, R.string.mediaplayer_audiofocus_request_failed,
                            Toast.LENGTH_LONG).show();
                    broadcastStopped(false, true);
                    return;
                }
                _hasAudioFocus = true;
            }
            _tritonPlayer = new TritonPlayer(this, station);
            _tritonPlayer.setOnCuePointReceivedListener(this);
            _tritonPlayer.setOnStateChangedListener(this);
            // The Triton URI serves as both original and resolved URL, so restartLastStream and
            // the audio-focus gain can parse it back with Uri.parse.
            _originalStreamUrl = _lastStreamUrl = data.toString();
            _lastStreamId = streamId;
            _lastStreamName = streamName;
            _lastStreamImageLink = imageLink;
            _lastStreamType = StreamType.TRITON;

            // Preparation lasts until the player reports state 203 (playing) or 202 (error).
            _isPreparing = true;
            _isCancelled = false;

            // Station-level metadata is shown until cue points supply song titles.
            _mediaSession.setMetadata(buildGenericMetadata());
            if (!_mediaSession.isActive()) {
                _mediaSession.setActive(true);
            }
            _tritonPlayer.play();
            broadcastBuffering();
        }
    }

    private void play(final boolean checkCast, final String data, final StreamType streamType,
                      final int streamId, final String streamName, final String imageLink,
                      final boolean captureMetadata, final boolean loadAlbumArt,
                      final String metadataDelimiter, final boolean isArtistFirst,
                      final Pattern requireMetaPattern, final boolean isAdtsStream,
                      final boolean isOriginalMediaUrl) {
        // Starts or replays a non-Triton stream. checkCast allows handing off to a connected
        // receiver, and isOriginalMediaUrl is false for replays and resolved playlist URLs so
        // _originalStreamUrl keeps what was first requested.
        _connectivityActionReceiver.reset();
        _pauseWhenPrepared = false;
        _isPaused = false;

        if ((_mediaPlayer != null || _exoPlayer != null) && _lastStreamUrl != null &&
                (_originalStreamUrl.equals(data) || _lastStreamUrl.equals(data))) {
            // The Live365Metadata poll is restarted even when playback itself is left untouched.
            if (streamType == StreamType.LIVE_STREAM && useCustomMetadataHandler(data)) {
                startCustomMetadataHandler(data);
            }
            if (_isPreparing) {
                broadcastBuffering();
                return;
            }
            try {
                if ((_mediaPlayer != null && _mediaPlayer.isPlaying()) ||
                        (_exoPlayer != null && _exoPlayer.getPlayWhenReady()
                                && (_exoPlayer.getPlaybackState() == ExoPlayer.STATE_READY ||
                                _exoPlayer.getPlaybackState() == ExoPlayer.STATE_BUFFERING))) {
                    broadcastPlaying();
                    return;
                }
            } catch (IllegalStateException e) {
                Log.w(TAG, "IllegalStateException while checking if stream should play.", e);
            }
        }
        // The per-stream state is reset before the new values are recorded, so metadata from the
        // old stream cannot leak into the new one.
        _customMetadataUrl = null;
        _lastMetadata = "";
        _lastSong = null;
        stopNielsen();

        if (isOriginalMediaUrl) {
            _originalStreamUrl = data;
        }
        _lastStreamUrl = data;
        _lastStreamId = streamId;
        _lastStreamName = streamName;
        _lastStreamImageLink = imageLink;
        _lastStreamType = streamType;
        _lastMetadataDelimiter = metadataDelimiter;
        _lastMetadataArtistFirst = isArtistFirst;
        _lastRequireMetaPattern = requireMetaPattern;
        _lastCaptureMetadata = captureMetadata;
        _lastLoadAlbumArt = loadAlbumArt;
        _lastIsAdtsStream = isAdtsStream;

        // From here until the player reports ready, stop() cancels instead of stopping, and
        // pause() defers.
        _isPreparing = true;
        _isCancelled = false;

        _mediaSession.setMetadata(buildGenericMetadata());
        if (!_mediaSession.isActive()) {
            _mediaSession.setActive(true);
        }

        // isCast decides routing. A live stream played locally goes straight to ExoPlayer, which
        // reads playlists itself. Cast and podcast URLs containing ".pls" or ".m3u" anywhere,
        // ".m3u8" included, are first resolved in the background.
        boolean isCast = checkCast && _castManager != null && _castManager.isConnected();
        // Live streams played locally hand playlists to ExoPlayer; otherwise resolve them first
        if ((!isCast && streamType == StreamType.LIVE_STREAM) || !data.contains(".pls")) {
            if ((!isCast && streamType == StreamType.LIVE_STREAM) || !data.contains(".m3u")) {
                if (isCast) {
                    // The receiver is loaded and plays on its own; its status updates reach the
                    // app through updateCastPlaybackState.
                    playCast(true);
                } else {

                    if (!_hasAudioFocus) {
                        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                        if (USE_MEDIA_BUTTONS) {
                            audioManager.registerMediaButtonEventReceiver(_mediaEventReceiver);
                        }
                        int result = audioManager.requestAudioFocus(this,
                                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

                        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                            //Couldn't get audio focus, we'll stop with an error
                            Toast.makeText(this, R.string.mediaplayer_audiofocus_request_failed,
                                    Toast.LENGTH_LONG).show();
                            broadcastStopped(false, true);
                            return;
                        }

                        _hasAudioFocus = true;
                    }

                    // initializeMediaPlayer clears _isPreparing, so it is set again right after.
                    initializeMediaPlayer(streamType);
                    _isPreparing = true;

                    // The Live365Metadata poll runs only for live streams with metadata capture
                    // and a matching URL.
                    if (captureMetadata && streamType == StreamType.LIVE_STREAM && useCustomMetadataHandler(data)) {
                        startCustomMetadataHandler(data);
                    }

                    if (streamType == StreamType.LIVE_STREAM) {
                        // Live streams hold CPU and Wi-Fi locks while they play. stop,
                        // STATE_ENDED, errors and cleanup release them, while MediaPlayer relies
                        // on its own wake mode.
                        _wakeLocks.aquire();
                        _exoPlayer.prepare(buildMediaSource(Uri.parse(data)));
                        _exoPlayer.setPlayWhenReady(true);
                    } else {
                        try {
                            _mediaPlayer.setDataSource(data);
                            _mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            _mediaPlayer.setLooping(false);
                            // Preparation is asynchronous, and the result arrives in onPrepared or
                            // onError.
                            _mediaPlayer.prepareAsync();
                        } catch (IOException e) {
                            Log.e(TAG, "IOException while starting media player: " +
                                    e.getMessage(), e);
                            // setDataSource failed, so the stream is reported stopped with an
                            // error.
                            broadcastStopped(false, true);
                            return;
                        }
                    }
                }
            } else {
                //It's an m3u, load it up!
                new LoadM3uTask() {

                    @Override
                    protected void onPostExecute(final String result) {
                        // If stop ran during resolution it set _isCancelled, so the resolved URL
                        // is thrown away instead of played.
                        if (!_isCancelled) {
                            play(checkCast, result, streamType, streamId, streamName, imageLink,
                                    captureMetadata, loadAlbumArt, metadataDelimiter, isArtistFirst,
                                    requireMetaPattern, isAdtsStream, false);
                        }
                    }
                }.execute(data);
            }
        } else {
            //We've got a pls file, download it and stream from the parsed url
            new LoadPlsTask() {

                @Override
                protected void onPostExecute(final String result) {
                    // The recursive call plays the resolved URL with isOriginalMediaUrl false, so
                    // broadcasts still name the .pls URL first asked for.
                    if (!_isCancelled) {
                        play(checkCast, result, streamType, streamId, streamName, imageLink,
                                captureMetadata, loadAlbumArt, metadataDelimiter, isArtistFirst,
                                requireMetaPattern, isAdtsStream, false);
                    }
                }
            }.execute(data);
        }
        // Every path that did not return sends BUFFERING, including while a playlist resolves and
        // after the hand-off to Cast.
        broadcastBuffering();
    }

    private void initializeOnly(final String data, final StreamType streamType,
                                final int streamId, final String streamName,
                                final String imageLink, final boolean captureMetadata,
                                final boolean loadAlbumArt, final String metadataDelimiter,
                                final boolean isArtistFirst, final Pattern requireMetaPattern,
                                final boolean isAdtsStream, final boolean isOriginalMediaUrl) {
        // Records a stream as current without creating a player, so the next restart or play key
        // starts it. The reset steps match play so stale metadata and measurement are cleared.
        _connectivityActionReceiver.reset();
        _pauseWhenPrepared = false;
        _isPaused = false;
        _customMetadataUrl = null;
        _lastMetadata = "";
        _lastSong = null;
        stopNielsen();

        if (isOriginalMediaUrl) {
            _originalStreamUrl = data;
        }
        _lastStreamUrl = data;
        _lastStreamId = streamId;
        _lastStreamName = streamName;
        _lastStreamImageLink = imageLink;
        _lastStreamType = streamType;
        _lastMetadataDelimiter = metadataDelimiter;
        _lastMetadataArtistFirst = isArtistFirst;
        _lastRequireMetaPattern = requireMetaPattern;
        _lastCaptureMetadata = captureMetadata;
        _lastLoadAlbumArt = loadAlbumArt;
        _lastIsAdtsStream = isAdtsStream;

        // No player is preparing, so isBuffering and isNormalPlaying report idle.
        _isPreparing = false;
        _isCancelled = false;

        _mediaSession.setMetadata(buildGenericMetadata());
        if (!_mediaSession.isActive()) {
            _mediaSession.setActive(true);
        }

        // Live streams are stored as given, while other types resolve .pls or .m3u URLs first and
        // store the result with isOriginalMediaUrl false.
        if (streamType != StreamType.LIVE_STREAM) {
            if (data.contains(".pls")) {
                //We've got a pls file, download it and stream from the parsed url
                new LoadPlsTask() {

                    @Override
                    protected void onPostExecute(final String result) {
                        if (!_isCancelled) {
                            initializeOnly(result, streamType, streamId, streamName, imageLink,
                                    captureMetadata, loadAlbumArt, metadataDelimiter, isArtistFirst,
                                    requireMetaPattern, isAdtsStream, false);
                        }
                    }
                }.execute(data);
            } else if (data.contains(".m3u")) {
                //It's an m3u, load it up!
                new LoadM3uTask() {

                    @Override
                    protected void onPostExecute(final String result) {
                        if (!_isCancelled) {
                            initializeOnly(result, streamType, streamId, streamName, imageLink,
                                    captureMetadata, loadAlbumArt, metadataDelimiter, isArtistFirst,
                                    requireMetaPattern, isAdtsStream, false);
                        }
                    }
                }.execute(data);
            }
        }
    }

    private void stop() {
        // A stop ends both remote and local playback, then releases the live-stream wake locks.
        if (_castManager != null && _castManager.isConnected()) {
            stopCast();
        }
        stopNormal(true);
        _wakeLocks.release();
    }

    private void stopNormal(boolean broadcast) {
        // Clearing the URL ends the Live365Metadata poll at its next response.
        _customMetadataUrl = null;
        _isPaused = false;
        if (_albumArtLinkRequest != null) {
            _albumArtLinkRequest.cancel();
        }
        // A player still preparing is replaced by a fresh one of the same type instead of being
        // stopped. _isCancelled must be set after initializeMediaPlayer, which clears it, so
        // pending playlist tasks and prepared callbacks stop instead of playing.
        if (_isPreparing) {
            initializeMediaPlayer(_lastStreamType);
            _isCancelled = true;
            broadcastStopped(false, false);
        } else {
            try {
                // Each player is stopped and released, and its field cleared, so isNormalPlaying
                // reports stopped afterwards.
                if (_tritonPlayer != null) {
                    _tritonPlayer.stop();
                    _tritonPlayer.release();
                    _tritonPlayer = null;
                }
                if (_mediaPlayer != null) {
                    _mediaPlayer.stop();
                    _mediaPlayer.release();
                    _mediaPlayer = null;
                }
                if (_exoPlayer != null) {
                    _exoPlayer.stop();
                    _exoPlayer.release();
                    _exoPlayer = null;
                }
            } catch (IllegalStateException e) {
                Log.e(TAG, "IllegalStateException while stopping stream.", e);
            }
            _lastMetadata = "";
            _lastSong = null;
            // STOPPED is not sent when broadcast is false, as in a Cast hand-off, or while a
            // network restart is pending, which keeps the UI in buffering.
            if (broadcast && !_connectivityActionReceiver.wasPlayingBeforeNetworkAction()) {
                broadcastStopped(false, false);
            }
            stopNielsen();
        }
    }

    private void pause() {
        // A connected receiver takes the pause. A live stream with no player, which is already
        // stopped, ignores it.
        if (_castManager != null && _castManager.isConnected()) {
            pauseCast();
        } else if (_lastStreamType == StreamType.LIVE_STREAM && _exoPlayer == null) {
            //Do nothing for Live Stream with no exoplayer, there is nothing to do here
        } else {
            // While preparing, the pause is only recorded, and the prepared callback applies it.
            if (_isPreparing) {
                _pauseWhenPrepared = true;
                _isPaused = true;
            } else {
                try {
                    // TritonPlayer has no pause, so it is stopped; a later resume calls play on
                    // the same instance.
                    if (_tritonPlayer != null) {
                        _tritonPlayer.stop();
                    }
                    if (_mediaPlayer != null) {
                        _mediaPlayer.pause();
                    }
                    if (_exoPlayer != null) {
                        _exoPlayer.setPlayWhenReady(false);
                    }

                    _isPaused = true;
                    broadcastPaused();
                } catch (IllegalStateException e) {
                    Log.e(TAG, "IllegalStateException while pausing stream.", e);
                    // A player in the wrong state could not pause, so the stream is not marked
                    // paused.
                    _isPaused = false;
                }
                stopNielsen();
            }
        }
    }

    private void resume() {
        if (_castManager != null && _castManager.isConnected()) {
            resumeCast();
        } else {
            // Resuming needs focus again after a loss; a refusal keeps the stream paused and lets
            // the user try again.
            if (!_hasAudioFocus) {
                AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                if (USE_MEDIA_BUTTONS) {
                    audioManager.registerMediaButtonEventReceiver(_mediaEventReceiver);
                }
                int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);

                if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    //Couldn't get audio focus, toast, don't resume, let the user try again
                    Toast.makeText(this, R.string.mediaplayer_audiofocus_request_failed,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                _hasAudioFocus = true;
            }

            _pauseWhenPrepared = false;
            _isPaused = false;
            // During preparation, clearing the flags is enough because the prepared callback will
            // start playback. A stopped live stream with no player has nothing to resume.
            if (_isPreparing || (_lastStreamType == StreamType.LIVE_STREAM && _exoPlayer == null)) {
                //Nothing else to do here, we'll resume when we are started
            } else {
                try {
                    if (_tritonPlayer != null) {
                        _tritonPlayer.play();
                    }
                    if (_mediaPlayer != null) {
                        _mediaPlayer.start();
                    }
                    if (_exoPlayer != null) {
                        _exoPlayer.setPlayWhenReady(true);
                    }

                    broadcastPlaying();
                    startNielsen();
                } catch (IllegalStateException e) {
                    Log.e(TAG, "IllegalStateException while resuming stream.", e);
                    // A player that cannot be resumed is reported stopped with the error flag.
                    broadcastStopped(false, true);
                }
            }
        }
    }

    private void error(String errorMessage) {
        // On error, stop unless we are podcast. Then we'll pause.
        if (_lastStreamType == StreamType.PODCAST) {
            pause();
        } else {
            stop();
        }
        // The error state is set after pause or stop, because their broadcasts would otherwise
        // replace it with a paused or stopped state.
        setErrorPlaybackState(errorMessage);
    }

    private void restartLastStream() {
        // Nothing happens until a stream has been played or initialized. Triton URIs go back
        // through playTriton; other streams replay with their stored settings and keep the
        // original URL.
        if (_lastStreamUrl != null) {
            if (_lastStreamType == StreamType.TRITON) {
                playTriton(Uri.parse(_lastStreamUrl), _lastStreamId,
                        _lastStreamName, _lastStreamImageLink);
            } else {
                play(true, _lastStreamUrl, _lastStreamType, _lastStreamId, _lastStreamName,
                        _lastStreamImageLink, _lastCaptureMetadata, _lastLoadAlbumArt,
                        _lastMetadataDelimiter, _lastMetadataArtistFirst, _lastRequireMetaPattern,
                        _lastIsAdtsStream, false);
            }
        }
    }

    private void addToPlaylist(Song song) {
        // _lastSong is updated even when no SongManager exists, so getSong reflects the latest
        // broadcast song.
        _lastSong = song;
        if (_songManager != null) {
            Log.d(TAG, "Adding " + song.getByLine() + " to play list.");
            // Stream id 0 means no id, so the song is filed under the stream name.
            if (_lastStreamId != 0) {
                _songManager.addToPlaylist(_lastStreamId, song);
            } else {
                _songManager.addToPlaylist(_lastStreamName, song);
            }
        }
    }

    private MediaMetadataCompat buildGenericMetadata() {
        // Station-level metadata shows the app label as title and the stream name in the
        // notification format string as subtitle.
        MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, getString(getApplicationInfo().labelRes))
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, getString(R.string.mediaplayer_notification_format, _lastStreamName));

        // The station image becomes the art URI only when one is known.
        if (!TextUtils.isEmpty(_lastStreamImageLink)) {
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ART_URI, _lastStreamImageLink);
        }

        return metadataBuilder.build();
    }

    private void broadcastBuffering() {
        Log.d(TAG, "broadcastBuffering");
        // The session state is refreshed before the broadcast, so the notification and the UI see
        // the same state.
        updatePlaybackState();
        Intent playIntent = new Intent("com.quavaren.media.BUFFERING")
                .putExtra("com.quavaren.media.STREAM_URL", _originalStreamUrl)
                .putExtra("com.quavaren.media.STREAM_NAME", _lastStreamName)
                .putExtra("com.quavaren.media.STREAM_TYPE", _lastStreamType != null ? _lastStreamType.name() : null);
        // The queue position is added only in queue mode.
        if (_isPlayingQueue) {
            playIntent.putExtra("com.quavaren.media.QUEUE_POSITION", _queue.getPosition());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(playIntent);
    }

    private void broadcastBufferingUpdate(int bufferingPercent) {
        // Progress updates leave the session state untouched and carry only the percent value.
        Intent playIntent = new Intent("com.quavaren.media.BUFFERING_UPDATE")
                .putExtra("com.quavaren.media.STREAM_URL", _originalStreamUrl)
                .putExtra("com.quavaren.media.STREAM_NAME", _lastStreamName)
                .putExtra("com.quavaren.media.BUFFERING_PERCENT", bufferingPercent)
                .putExtra("com.quavaren.media.STREAM_TYPE", _lastStreamType != null ? _lastStreamType.name() : null);
        if (_isPlayingQueue) {
            playIntent.putExtra("com.quavaren.media.QUEUE_POSITION", _queue.getPosition());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(playIntent);
    }

    private void broadcastPlaying() {
        Log.d(TAG, "broadcastPlaying");
        updatePlaybackState();
        Intent playIntent = new Intent("com.quavaren.media.PLAYING")
                .putExtra("com.quavaren.media.STREAM_URL", _originalStreamUrl)
                .putExtra("com.quavaren.media.STREAM_NAME", _lastStreamName)
                .putExtra("com.quavaren.media.STREAM_TYPE", _lastStreamType != null ? _lastStreamType.name() : null);
        if (_isPlayingQueue) {
            playIntent.putExtra("com.quavaren.media.QUEUE_POSITION", _queue.getPosition());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(playIntent);
    }

    private void broadcastStopped(boolean complete, boolean error) {
        Log.d(TAG, "broadcastStopped");
        // Any stop also cancels the next Live365Metadata poll.
        _handler.removeCallbacks(_customMetadataHandler);
        updatePlaybackState();
        Intent playIntent = new Intent("com.quavaren.media.STOPPED")
                .putExtra("com.quavaren.media.STREAM_URL", _originalStreamUrl)
                .putExtra("com.quavaren.media.STREAM_NAME", _lastStreamName)
                .putExtra("com.quavaren.media.STREAM_TYPE", _lastStreamType != null ? _lastStreamType.name() : null)
                .putExtra("com.quavaren.media.WAS_COMPLETED", complete)
                .putExtra("com.quavaren.media.WAS_ERROR", error);
        if (_isPlayingQueue) {
            playIntent.putExtra("com.quavaren.media.QUEUE_POSITION", _queue.getPosition());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(playIntent);
    }

    private void broadcastPaused() {
        Log.d(TAG, "broadcastPaused");
        updatePlaybackState();
        Intent playIntent = new Intent("com.quavaren.media.PAUSED")
                .putExtra("com.quavaren.media.STREAM_URL", _originalStreamUrl)
                .putExtra("com.quavaren.media.STREAM_NAME", _lastStreamName)
                .putExtra("com.quavaren.media.STREAM_TYPE", _lastStreamType != null ? _lastStreamType.name() : null);
        if (_isPlayingQueue) {
            playIntent.putExtra("com.quavaren.media.QUEUE_POSITION", _queue.getPosition());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(playIntent);
    }

    private void broadcastMetadata(Song song) {
        Log.d(TAG, "broadcastMetadata");
        // A null song restores the station metadata. A song replaces the whole session metadata,
        // using the stream name as album and the image link as album art.
        if (song != null) {
            MediaMetadataCompat.Builder mediaMetadataBuilder = new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, song.getStreamName())
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, song.getArtistName())
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, song.getTitle());
            if (!TextUtils.isEmpty(song.getImageLink())) {
                mediaMetadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI,
                        song.getImageLink());
            }
            _mediaSession.setMetadata(mediaMetadataBuilder.build());
        } else {
            _mediaSession.setMetadata(buildGenericMetadata());
        }
        // setMetadata replaces every field, so the known duration is added back afterwards.
        int duration = getDuration();
        if (duration > 0) {
            setMetadataDuration(duration);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.quavaren.media.NEW_SONG")
                        .putExtra("com.quavaren.media.STREAM_URL", _originalStreamUrl)
                        .putExtra("com.quavaren.media.STREAM_NAME", _lastStreamName)
                        .putExtra("com.quavaren.media.STREAM_TYPE", _lastStreamType != null ? _lastStreamType.name() : null)
                        .putExtra("com.quavaren.media.SONG", song));
    }

    private void broadcastTritonAd(String vastXmlUrl) {
        Log.d(TAG, "broadcastTritonAd");
        // The UI receives the ad's VAST URL to handle; the session metadata is left unchanged
        // here.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.quavaren.media.TRITON_AD")
                        .putExtra("com.quavaren.media.STREAM_URL", _originalStreamUrl)
                        .putExtra("com.quavaren.media.STREAM_NAME", _lastStreamName)
                        .putExtra("com.quavaren.media.STREAM_TYPE", _lastStreamType != null ? _lastStreamType.name() : null)
                        .putExtra("com.quavaren.media.TRITON_AD_URL", vastXmlUrl));
    }

    private void onNewSong(final Song song) {
        // Every new title, including null, cancels the pending art lookup for the previous song.
        if (_albumArtLinkRequest != null) {
            _albumArtLinkRequest.cancel();
        }
        if (song != null) {
            //If we're getting artwork for the media notification and we don't have it,
            //look it up. Otherwise, just add to playlist and update.
            if (_lastLoadAlbumArt && TextUtils.isEmpty(song.getImageLink())) {
                // A song without an image and with album art enabled goes to AlbumArtLinkRequest
                // first; onResponse or onErrorResponse then continues the chain.
                _albumArtLinkRequest = new AlbumArtLinkRequest(song, this, this);
                _requestQueue.add(_albumArtLinkRequest);
            } else if (!TextUtils.isEmpty(_tuneGenieLink)) {
                // With a TuneGenie link, the lookup ends in TuneGenieRequest.finish, which adds
                // and broadcasts the song.
                getTuneGenieInfo(song);
            } else {
                addToPlaylist(song);
                broadcastMetadata(song);
            }
        } else {
            // A null song shows station metadata but is not added to the playlist, and _lastSong
            // keeps its previous value.
            broadcastMetadata(null);
        }
    }

    private void getTuneGenieInfo(Song song) {
        // Only one lookup runs at a time; the cancelled request's listeners are not called, so a
        // stale song is not broadcast.
        if (_tuneGenieRequest != null) {
            _tuneGenieRequest.cancel();
        }
        _tuneGenieRequest = new TuneGenieRequest(song);
        _tuneGenieRequest.add();
    }

    private void buildDataSourceFactory(boolean useBandwidthMeter) {
        // One HTTP factory, which reads stream metadata and reports it to this service on
        // _handler, serves both the media factory and the playlist factory. The playlist factory
        // wraps it to read playlists before the audio.
        HttpDataSource.Factory httpDataSourceFactory =
                new IcyHttpDataSourceFactory(_okHttpClient, _userAgent,
                        useBandwidthMeter ? BANDWIDTH_METER : null, _handler, this);
        // DefaultDataSourceFactory also opens file, asset and content URIs; only network URIs go
        // through the HTTP factory.
        _mediaDataSourceFactory = new DefaultDataSourceFactory(this, useBandwidthMeter
                ? BANDWIDTH_METER : null, httpDataSourceFactory);
        _playlistDataSourceFactory = new DefaultDataSourceFactory(this, useBandwidthMeter
                ? BANDWIDTH_METER : null, new PlaylistHttpDataSourceFactory(_okHttpClient, _userAgent,
                httpDataSourceFactory));
    }

    private void initializeCompanionService(MediaCompanionApplication companionApplication) {
        // Binding auto-creates the companion service, which is told about this service once
        // connected; a dropped connection only clears the reference.
        _companionServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                _companionService = ((MediaCompanionService.MediaCompanionBinder) service).getCompanionService();
                _companionService.onBoundToMediaService(MediaService.this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                _companionService = null;
            }
        };
        bindService(companionApplication.getMediaCompanionIntent(),
                _companionServiceConnection, BIND_AUTO_CREATE);
    }

    private void initializeCasting() {
        if (getApplication() instanceof QuavarenCastApplication) {
            Log.d(TAG, "Initialize Casting");
            _castManager = QuavarenCastManager.getInstance();
            // Add a consumer to handle any global casting needs.
            _castManager.addVideoCastConsumer(_castConsumer);
        } else {
            Log.d(TAG, "Not Initializing Casting");
        }
    }

    private void playCast(boolean autoPlay) {
        //Release any players
        if (_tritonPlayer != null) {
            _tritonPlayer.release();
            _tritonPlayer = null;
        }

        if (_mediaPlayer != null) {
            _mediaPlayer.release();
            _mediaPlayer = null;
        }
        if (_exoPlayer != null) {
            _exoPlayer.release();
            _exoPlayer = null;
        }

        // Clear out playing booleans
        _isPaused = false;
        // The flags are cleared so that isNormalPlaying reports nothing local while casting.
        _isCancelled = false;
        _isPreparing = false;

        //Clear last metadata
        _lastMetadata = "";
        _lastSong = null;

        // Load the media into cast
        try {
            // The media is loaded at the handoff position; autoPlay false loads it paused, which
            // is what pauseCast relies on.
            MediaInfo mediaInfo = buildStreamMediaInfo();
            _castManager.loadMedia(mediaInfo, autoPlay, _castStartupPosition);
        } catch (TransientNetworkDisconnectionException | NoConnectionException e) {
            Log.e(TAG, "Exception loading cast media: " + e.getMessage(), e);
        }
        // The handoff position is consumed even if the load failed, so it cannot affect a later
        // load.
        _castStartupPosition = 0;
    }

    private void stopCast() {
        try {
            // Only media that is playing is stopped; paused media stays loaded on the receiver.
            if (_castManager.isRemoteMediaPlaying()) {
                _castManager.stop();
            }
        } catch (CastException | TransientNetworkDisconnectionException |
                NoConnectionException e) {
            Log.e(TAG, "Exception stopping cast playback: " + e.getMessage(), e);
        }
    }

    private void pauseCast() {
        try {
            // If nothing is loaded on the receiver yet, for example right after connecting, the
            // stream is loaded paused instead.
            if (_castManager.isRemoteMediaLoaded()) {
                Log.d(TAG, "remote media loaded");
                _castManager.pause();
            } else {
                playCast(false);
            }
        } catch (TransientNetworkDisconnectionException | CastException |
                NoConnectionException e) {
            Log.e(TAG, "Exception pausing cast playback: " + e.getMessage(), e);
        }
    }

    private void resumeCast() {
        try {
            // Unloaded media is loaded and started from the handoff position.
            if (_castManager.isRemoteMediaLoaded()) {
                _castManager.play();
            } else {
                playCast(true);
            }
        } catch (CastException | TransientNetworkDisconnectionException |
                NoConnectionException e) {
            Log.e(TAG, "Exception resuming cast playback: " + e.getMessage(), e);
        }
    }

    private void updateCastPlaybackState() {
        // Status is mapped only when a stream is known locally or can be read from the receiver;
        // otherwise the update is ignored.
        if (_lastStreamUrl != null || getStreamInfosFromCast()) {
            int status = _castManager.getPlaybackStatus();
            int idleReason = _castManager.getIdleReason();
            switch (status) {
                case MediaStatus.PLAYER_STATE_IDLE:
                    // Idle ends the Cast session's claim on playback; the FINISHED reason marks
                    // the stream as completed, so STOPPED goes out with the completed flag.
                    _wasCasting = false;
                    _wasCompleted = idleReason == MediaStatus.IDLE_REASON_FINISHED;
                    Log.d(TAG, "onRemoteMediaPlayerStatusUpdated: idle" +
                            (_wasCompleted ? " (finished)" : ""));
                    broadcastStopped(idleReason == MediaStatus.IDLE_REASON_FINISHED, false);
                    break;
                case MediaStatus.PLAYER_STATE_PLAYING:
                    Log.d(TAG, "onRemoteMediaPlayerStatusUpdated: playing");
                    // Playing, paused and buffering mark the session as active, so onDisconnected
                    // will take playback back locally.
                    _wasCasting = true;
                    _wasCompleted = false;
                    broadcastPlaying();
                    break;
                case MediaStatus.PLAYER_STATE_PAUSED:
                    Log.d(TAG, "onRemoteMediaPlayerStatusUpdated: paused");
                    _wasCasting = true;
                    _wasCompleted = false;
                    broadcastPaused();
                    break;
                case MediaStatus.PLAYER_STATE_BUFFERING:
                    Log.d(TAG, "onRemoteMediaPlayerStatusUpdated: buffering");
                    _wasCasting = true;
                    _wasCompleted = false;
                    broadcastBuffering();
                    break;
                default:
                    Log.d(TAG, "onRemoteMediaPlayerStatusUpdated unknown state: " + status);
                    _wasCasting = false;
                    _wasCompleted = false;
                    break;
            }
        }
    }

    private boolean getStreamInfosFromCast() {
        if (_castManager != null && _castManager.isConnected()) {
            try {
                // Reads the custom data written by buildCustomCastData, with the same keys. A
                // missing key throws JSONException, which is logged and returns false, but fields
                // assigned before that key keep their new values.
                MediaInfo mediaInfo = _castManager.getRemoteMediaInformation();
                if (mediaInfo != null) {
                    // The content id is the URL the receiver plays, which may be the remote copy
                    // of a locally cached file.
                    _lastStreamUrl = mediaInfo.getContentId();
                    MediaMetadata mediaMetadata = mediaInfo.getMetadata();
                    JSONObject customData = mediaInfo.getCustomData();
                    _originalStreamUrl = customData.getString("streamUrl");
                    _lastStreamId = customData.getInt("id");
                    _lastStreamName = mediaMetadata.getString(MediaMetadata.KEY_TITLE);
                    _lastStreamType = StreamType.valueOf(customData.getString("streamType"));
                    // A missing delimiter becomes null here, while the other keys are required.
                    _lastMetadataDelimiter = customData.optString("metadataDelimiter", null);
                    _lastMetadataArtistFirst = customData.getBoolean("isArtistFirst");
                    _lastCaptureMetadata = customData.getBoolean("captureMetadata");
                    _lastLoadAlbumArt = customData.getBoolean("loadAlbumArt");
                    if (customData.has("requireMetadataPattern")) {
                        _lastRequireMetaPattern = Pattern.compile(customData.getString(
                                "requireMetadataPattern"));
                    } else {
                        _lastRequireMetaPattern = null;
                    }

                    // The first image on the receiver's metadata becomes the stream image; if
                    // there is none the image link stays null.
                    _lastStreamImageLink = null;
                    if (mediaMetadata.hasImages()) {
                        List<WebImage> images = mediaMetadata.getImages();
                        if (images.size() > 0) {
                            _lastStreamImageLink = images.get(0).getUrl().toString();
                        }
                    }
                    return true;
                }
            } catch (TransientNetworkDisconnectionException | NoConnectionException |
                    JSONException e) {
                Log.e(TAG, "Exception getting stream info from cast: " + e.getMessage(), e);
            }
        }
        return false;
    }

    private MediaInfo buildStreamMediaInfo() {
        // Builds the receiver's load request from the current _last* fields.
        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
        metadata.putString(MediaMetadata.KEY_TITLE, _lastStreamName);
        if (!TextUtils.isEmpty(_lastStreamImageLink)) {
            WebImage image = new WebImage(Uri.parse(_lastStreamImageLink));
            metadata.addImage(image);
        } else {
            // Use current app icon
            try {
                // Without a stream image, the app icon is embedded as a PNG data URI; icons that
                // are not BitmapDrawable are skipped.
                Drawable appIcon = getPackageManager().getApplicationIcon(getPackageName());
                if (appIcon != null && appIcon instanceof BitmapDrawable) {
                    Bitmap appBmp = ((BitmapDrawable) appIcon).getBitmap();
                    String encodedBitmap = encodeBitmap(appBmp);
                    WebImage image = new WebImage(Uri.parse(encodedBitmap));
                    metadata.addImage(image);
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "Couldn't find our own package, which is very weird.");
            }
        }
        String streamUrl;
        // The remote URL wins over _lastStreamUrl, so the receiver gets the network copy rather
        // than the local file or ADTS URL.
        if (_originalRemoteUrl != null) {
            streamUrl = _originalRemoteUrl;
        } else {
            streamUrl = _lastStreamUrl;
        }
        Log.d(TAG, "Using stream URL: " + streamUrl);
        // Podcasts are sent as buffered (seekable) media and everything else as live. The content
        // type is fixed at audio/mp3.
        return new MediaInfo.Builder(streamUrl)
                .setContentType("audio/mp3")
                .setStreamType(
                        _lastStreamType == StreamType.PODCAST ? MediaInfo.STREAM_TYPE_BUFFERED :
                                MediaInfo.STREAM_TYPE_LIVE)
                .setMetadata(metadata)
                .setCustomData(buildCustomCastData())
                .build();
    }

    private JSONObject buildCustomCastData() {
        // Returns null when no stream is known. The pattern is stored as its source text so
        // getStreamInfosFromCast can compile it again.
        if (_lastStreamUrl != null) {
            try {
                JSONObject customData = new JSONObject();
                customData.put("streamUrl", _originalStreamUrl);
                customData.put("id", _lastStreamId);
                customData.put("streamType", _lastStreamType.name());
                customData.put("metadataDelimiter", _lastMetadataDelimiter);
                customData.put("isArtistFirst", _lastMetadataArtistFirst);
                customData.put("captureMetadata", _lastCaptureMetadata);
                customData.put("loadAlbumArt", _lastLoadAlbumArt);
                if (_lastRequireMetaPattern != null) {
                    customData.put("requireMetadataPattern", _lastRequireMetaPattern.pattern());
                }
                return customData;
            } catch (JSONException e) {
                Log.e(TAG, "JSONException building custom cast data: " + e.getMessage(), e);
            }
        }
        return null;
    }

    private static Bundle createStationBundle(Uri data) {
        Bundle stationInfoBundle = null;
        // For "b1/a1/s1/WXYZAAC:HLS" this gives broadcaster "b1", transport "hls", mount "WXYZAAC"
        // and station name "WXYZ". The second and third parts are not used, and the banners
        // fragment is not part of the scheme-specific part.
        String[] stationInfo = data.getSchemeSpecificPart().split("/");
        if (stationInfo.length == 4) {
            stationInfoBundle = new Bundle(6);
            stationInfoBundle.putString("station_broadcaster", stationInfo[0]);
            String mount = stationInfo[3];
            // A ":HLS" suffix on the mount selects HLS transport and is removed from the mount.
            if (mount.endsWith(":HLS")) {
                mount = mount.substring(0, mount.length() - ":HLS".length());
                stationInfoBundle.putString("transport", "hls");
            }
            // Only a trailing "AAC" is removed for the station name; the mount keeps it.
            String stationName = mount.replaceAll("AAC$", "");
            stationInfoBundle.putString("station_name", stationName);
            stationInfoBundle.putString("station_mount", mount);
        }
        return stationInfoBundle;
    }

    private MediaSource buildMediaSource(Uri uri) {
        // The factory is chosen from the last path segment. Util.inferContentType then picks
        // HlsMediaSource for HLS names such as "live.m3u8" and ExtractorMediaSource for everything
        // else.
        String uriString = uri.getLastPathSegment();
        DataSource.Factory dataSourceFactory;
        // Segments that PlaylistHttpDataSource.inferIsPlaylist accepts are read as playlists
        // first.
        if (PlaylistHttpDataSource.inferIsPlaylist(uriString)) {
            dataSourceFactory = _playlistDataSourceFactory;
        } else {
            dataSourceFactory = _mediaDataSourceFactory;
        }
        int type = Util.inferContentType(uriString);
        return type == C.TYPE_HLS ? new HlsMediaSource(uri, dataSourceFactory, _handler, null)
                : new ExtractorMediaSource(uri, dataSourceFactory, new DefaultExtractorsFactory(),
                _handler, null);
    }

    private void initializeMediaPlayer(StreamType streamType) {
        // Every existing player is released first, so only the new one stays active.
        if (_tritonPlayer != null) {
            _tritonPlayer.release();
            _tritonPlayer = null;
        }
        if (_mediaPlayer != null) {
            _mediaPlayer.release();
            _mediaPlayer = null;
        }
        if (_exoPlayer != null) {
            _exoPlayer.release();
            _exoPlayer = null;
        }
        // Live streams get a SimpleExoPlayer that shares the static bandwidth meter; the service
        // listens to its state changes.
        if (streamType == StreamType.LIVE_STREAM) {
            TrackSelection.Factory trackSelectionFactory =
                    new AdaptiveVideoTrackSelection.Factory(BANDWIDTH_METER);
            MappingTrackSelector trackSelector = new DefaultTrackSelector(trackSelectionFactory);
            _exoPlayer = ExoPlayerFactory.newSimpleInstance(this, trackSelector,
                    new DefaultLoadControl());
            _exoPlayer.addListener(this);
        } else if (streamType != StreamType.TRITON) {
            _mediaPlayer = new MediaPlayer();

            _mediaPlayer.setOnBufferingUpdateListener(this);
            _mediaPlayer.setOnCompletionListener(this);
            _mediaPlayer.setOnErrorListener(this);
            _mediaPlayer.setOnInfoListener(this);
            _mediaPlayer.setOnPreparedListener(this);
            _mediaPlayer.setOnSeekCompleteListener(this);
            _mediaPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        }
        // The flags are reset for a fresh player; callers that are starting playback set
        // _isPreparing again afterwards.
        _isPaused = false;
        _isCancelled = false;
        _isPreparing = false;

        //Clear last metadata
        _lastMetadata = "";
        _lastSong = null;
    }

    private void setMetadataDuration(long duration) {
        // The session's current metadata is copied and only the duration, in milliseconds, is
        // added. Song details survive, and station metadata is used when none is set yet.
        MediaMetadataCompat existingMetadata = _mediaSession.getController().getMetadata();
        if (existingMetadata == null) {
            existingMetadata = buildGenericMetadata();
        }
        MediaMetadataCompat newMetadata = new MediaMetadataCompat.Builder(existingMetadata)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration)
                .build();
        _mediaSession.setMetadata(newMetadata);
    }

    private long getPlaybackStatePosition() {
        // -1 is PlaybackStateCompat's unknown position. Only podcasts report a real position.
        long position = -1L;
        if (_lastStreamType == StreamType.PODCAST) {
            if (_mediaPlayer != null) {
                position = _mediaPlayer.getCurrentPosition();
            } else if (_exoPlayer != null) {
                position = _exoPlayer.getCurrentPosition();
            }
        }
        return position;
    }

    private void updatePlaybackState() {
        PlaybackStateCompat.Builder playbackstateBuilder = new PlaybackStateCompat.Builder();
        // Skip actions are offered only in queue mode.
        long prevNextActionFlags = _isPlayingQueue ? PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS : 0;
        // A pending network restart counts as playing, so the notification keeps its controls
        // during the reconnect.
        if (isPlaying() || _connectivityActionReceiver.wasPlayingBeforeNetworkAction()) {
            // Podcasts offer pause and other streams offer stop. For example, a queued podcast
            // that is playing offers next, previous and pause, in state PLAYING or BUFFERING.
            long playPauseFlag = _lastStreamType == StreamType.PODCAST ?
                    PlaybackStateCompat.ACTION_PAUSE : PlaybackStateCompat.ACTION_STOP;
            playbackstateBuilder.setActions(prevNextActionFlags | playPauseFlag);
            playbackstateBuilder.setState(
                    isBuffering() ? PlaybackStateCompat.STATE_BUFFERING : PlaybackStateCompat.STATE_PLAYING,
                    getPlaybackStatePosition(), 1.0f);
        } else {
            // After a transient focus loss, the pause or stop action stays offered alongside play
            // until focus returns.
            long stopWhenStoppedFlags = _wasPlayingBeforeAudioFocusLoss ?
                    (_lastStreamType == StreamType.PODCAST ?
                            PlaybackStateCompat.ACTION_PAUSE : PlaybackStateCompat.ACTION_STOP) : 0L;
            playbackstateBuilder.setActions(prevNextActionFlags | stopWhenStoppedFlags |
                    PlaybackStateCompat.ACTION_PLAY);
            // Before Lollipop, a stopped stream is reported as PAUSED instead of STOPPED.
            playbackstateBuilder.setState(!isPaused() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                            PlaybackStateCompat.STATE_STOPPED : PlaybackStateCompat.STATE_PAUSED,
                    getPlaybackStatePosition(), 1.0f);
        }
        PlaybackStateCompat playbackstate = playbackstateBuilder.build();
        _mediaSession.setPlaybackState(playbackstate);

        // The notification starts for playing, buffering and paused; stopped and error states
        // leave it as it is.
        int state = playbackstate.getState();
        if (state == PlaybackStateCompat.STATE_PLAYING ||
                state == PlaybackStateCompat.STATE_BUFFERING ||
                state == PlaybackStateCompat.STATE_PAUSED) {
            _mediaNotificationManager.startNotification();
        }
    }

    private void setErrorPlaybackState(String errorMessage) {
        // The error state offers play, plus skip actions in queue mode; both the position and the
        // error code are -1.
        PlaybackStateCompat.Builder playbackstateBuilder = new PlaybackStateCompat.Builder();
        long prevNextActionFlags = _isPlayingQueue ? PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS : 0;
        playbackstateBuilder.setActions(prevNextActionFlags | PlaybackStateCompat.ACTION_PLAY);
        playbackstateBuilder.setState(PlaybackStateCompat.STATE_ERROR, -1, 1.0f);
        playbackstateBuilder.setErrorMessage(-1, errorMessage);

        PlaybackStateCompat playbackState = playbackstateBuilder.build();

        //Set playback state without starting notification if we're in error.
        _mediaSession.setPlaybackState(playbackState);
    }

    private void createMediaSession() {
        // Create a MediaSessionCompat
        _mediaSession = new MediaSessionCompat(this, TAG, _mediaEventReceiver, null);
        // The session takes hardware media buttons and transport controls, with the receiver
        // component as the pre-Lollipop fallback.
        _mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        // Sets the callback to handle messages from headphones, bluetooth headsets, media controllers, etc.
        _mediaSession.setCallback(new ServiceMediaSessionCallback());

        //Make sure to also let the MediaButtonReceiver be able to control playback
        MediaButtonReceiver.setMediaService(this);
    }

    private static String parseM3u(String s) {

        StringBuilder buffer = new StringBuilder();
        try {
            URL urlToStream = new URL(s);
            URLConnection conn;
            InputStream inpStream;

            conn = urlToStream.openConnection();
            conn.connect();
            inpStream = conn.getInputStream();
            boolean ignore = false;
            int x = 0;
            buffer.delete(0, buffer.length());

            x = inpStream.read();

            while (x != -1) {

                // A '#' starts ignore mode, and the newline that ends a comment line is also
                // skipped, so comment lines leave nothing behind.
                if ((char) x == '#')
                    ignore = true;

                if (!ignore)
                    buffer.append((char) x);

                // A newline ends the ignore mode
                if ((char) x == '\n')
                    ignore = false;

                x = inpStream.read();

            }
            // After read all data close the stream connection

            inpStream.close();
        } catch (Exception e) {
            // Any failure is logged, and whatever was read before it is still parsed.
            Log.e(TAG, "Exception parsing M3U.", e);
        }

        String url = "";
        // An empty buffer returns "".
        if (buffer.length() > 0) {
            String[] lines = buffer.toString().split("\n");
            url = lines[0].trim(); //trim to clean out whitespace that may be around the URL
        }

        return url;
    }

    private static String parsePls(String urlString) {
        String retval = "";
        try {
            URL urlToStream = new URL(urlString);
            URLConnection conn;
            InputStream inpStream;

            // Create the connection to the server
            conn = urlToStream.openConnection();
            conn.connect();
            inpStream = conn.getInputStream();
            StringBuilder buffer = new StringBuilder();
            // Each byte is appended as a char, reading the whole response before parsing.
            int x = inpStream.read();

            while (x != -1) {
                buffer.append((char) x);
                x = inpStream.read();
            }
            inpStream.close();

            // Retrieve the radio stream url from playlist.
            retval = buffer.toString().split("File1=")[1].split("\n")[0].trim();
        } catch (Exception e) {
            // A missing "File1=" entry or a network failure lands here and returns "".
            Log.e(TAG, "Exception parsing PLS: " + e.getMessage(), e);
        }
        return retval;
    }

    private void startCustomMetadataHandler(String origUrl) {
        // Any scheduled poll is removed, so only one polling loop runs at a time.
        _handler.removeCallbacks(_customMetadataHandler);
        // The last path segment names the feed; for example ".../play/abc" puts "abc" into the
        // resource format string. A URL with no path segment starts no polling.
        String streamName = Uri.parse(origUrl).getLastPathSegment();
        if (streamName != null) {
            _customMetadataUrl = getString(R.string.mediaplayer_custom_meta_feed_format, streamName);
            _handler.post(_customMetadataHandler);
        }
    }

    private static String encodeBitmap(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The quality argument is ignored for lossless PNG.
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, baos);
        // Produces a data URI, so the image can travel inside the Cast metadata without a server.
        return "data:image/png;base64," + Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
    }

    private static Pattern buildRequireMetaPattern(String[] metaRequireList) {
        // Entries are wrapped in "~" and joined as alternatives; for example ["music","talk"]
        // gives "~music~|~talk~". Entries are not escaped, so regex characters in them act as
        // regex. A null or empty list means no requirement.
        Pattern retval = null;
        if (metaRequireList != null && metaRequireList.length != 0) {
            StringBuilder requireBuilder = new StringBuilder();
            requireBuilder.append("~").append(metaRequireList[0]).append("~");
            for (int i = 1; i < metaRequireList.length; i++) {
                requireBuilder.append("|~").append(metaRequireList[i]).append("~");
            }
            retval = Pattern.compile(requireBuilder.toString());
        }
        return retval;
    }

    private static boolean useCustomMetadataHandler(String url) {
        // Matches the host text anywhere in the URL, ignoring case.
        return url.toLowerCase(Locale.US).contains("live365.com");
    }

    private static boolean equalBundles(Bundle one, Bundle two) {
        // Bundles match when their sizes match and each key's value is equal, with nested bundles
        // compared recursively; playTriton uses this to see whether the running player already has
        // this station.
        if (one.size() == two.size()) {
            Set<String> keys = one.keySet();
            for (String key : keys) {
                Object valueOne = one.get(key);
                Object valueTwo = two.get(key);
                if (valueOne instanceof Bundle && valueTwo instanceof Bundle) {
                    if (!equalBundles((Bundle) valueOne, (Bundle) valueTwo)) {
                        return false;
                    }
                } else if (valueOne == null || !valueOne.equals(valueTwo)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Reports the playhead to AppSdk while measurement runs; startNielsen starts it and
     * stopNielsen interrupts it.
     */
    private class PlayerPositionUpdaterThread extends Thread {

        PlayerPositionUpdaterThread() {
            super("PlayerPositionUpdater");
        }

        @Override
        public void run() {
            // The loop ends on interrupt or when _nielsen becomes null.
            while (!isInterrupted() && _nielsen != null) {
                // The playhead is wall-clock time in whole seconds, sent every 2 seconds.
                long position = new Date().getTime() / 1000L;
                _nielsen.setPlayheadPosition(position);
                try {
                    sleep(2000L);
                } catch (InterruptedException e) {
                    // Interrupted while sleeping, stop reporting.
                    break;
                }
            }
        }
    }

    /**
     * Holds a partial CPU lock and a full Wi-Fi lock while live streams play.
     */
    private class wakeLocks {
        private final PowerManager.WakeLock _powerLock;
        private final WifiManager.WifiLock _wifiLock;

        @SuppressWarnings("SpellCheckingInspection")
        wakeLocks() {
            Context appContext = getApplicationContext();
            PowerManager powerManager = (PowerManager) appContext.getSystemService(POWER_SERVICE);
            _powerLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            WifiManager wifiManager = (WifiManager) appContext.getSystemService(WIFI_SERVICE);
            _wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
        }

        /**
         * Both locks count references by default, so the isHeld checks keep each acquired at most
         * once and a single release frees it.
         */
        void aquire() {
            if (!_powerLock.isHeld()) {
                _powerLock.acquire();
            }
            if (!_wifiLock.isHeld()) {
                _wifiLock.acquire();
            }
        }

        /**
         * Releasing when nothing is held does nothing, so stop and error paths may call this
         * freely.
         */
        void release() {
            if (_powerLock.isHeld()) {
                _powerLock.release();
            }
            if (_wifiLock.isHeld()) {
                _wifiLock.release();
            }
        }
    }

    /**
     * Resolves a .pls URL off the main thread; play and initializeOnly override onPostExecute to
     * use the result.
     */
    private static class LoadPlsTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... pls) {
            return parsePls(pls[0]);
        }
    }

    /**
     * Resolves an .m3u URL the same way.
     */
    private static class LoadM3uTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... m3u) {
            return parseM3u(m3u[0]);
        }
    }

    /**
     * Looks a song up in two steps. The first request goes to _tuneGenieLink; if the first result
     * matches, the song gets an info link and, when art is wanted and missing, a second request
     * fetches artwork. finish then adds and broadcasts the song whatever the outcome.
     */
    private class TuneGenieRequest implements Response.ErrorListener,
            Response.Listener<JSONObject> {

        private final Song _song;
        private JsonObjectRequest _request;
        /**
         * Both requests report to this one listener, so this flag tells the answers apart.
         */
        private boolean _isFirstRequest = true;

        TuneGenieRequest(Song song) {
            _song = song;
            // With no link set, add() finishes at once without a network call.
            if (TextUtils.isEmpty(_tuneGenieLink)) {
                _request = null;
            } else {
                _request = new JsonObjectRequest(Request.Method.GET, _tuneGenieLink, (JSONObject) null, this, this);
            }
        }

        void add() {
            if (_request == null) {
                finish();
            } else {
                // The response or error callback finishes the lookup.
                _requestQueue.add(_request);
            }
        }

        void cancel() {
            if (_request != null) {
                _request.cancel();
            }
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            Log.w(TAG, "Error getting info from Tune Genie: " + volleyError.getMessage(), volleyError);
            // A failed lookup still adds and broadcasts the song without the extra details.
            finish();
        }

        @Override
        public void onResponse(JSONObject jsonObject) {
            try {
                // The first answer is parsed for the base URL and the first track in the response
                // array.
                if (_isFirstRequest) {
                    //This was the first request, if response recognizes our song, then build out the
                    //second request to fetch a larger cover image.
                    _isFirstRequest = false;
                    //need to do some building out of the info to get at all our URLs
                    String baseUrl = jsonObject.getJSONObject("meta").getString("base_url");
                    // A missing key or empty array throws JSONException, and the song is published
                    // without the extra details.
                    JSONObject response = jsonObject.getJSONArray("response").getJSONObject(0);
                    String artist = response.getString("artist").toLowerCase(Locale.US);
                    String title = response.getString("song").toLowerCase(Locale.US);
                    // A match needs only one side. For example, a song artist "Adele" matches a
                    // response artist "adele feat. x", because the lowercase response contains the
                    // lowercase song value.
                    if (artist.contains(_song.getArtistName().toLowerCase(Locale.US)) ||
                            title.contains(_song.getTitle().toLowerCase(Locale.US))) {
                        _song.setInfoLink(baseUrl + "/mx" + response.getString("songlink"));
                        if (_lastLoadAlbumArt && TextUtils.isEmpty(_song.getImageLink())) {
                            // The art request reuses the original link's query string and adds the
                            // sslg and aslg values from the first answer.
                            Uri artUri = Uri.parse("http://api.tunegenie.com/v1/music/track/")
                                    .buildUpon()
                                    .encodedQuery(Uri.parse(_tuneGenieLink).getEncodedQuery())
                                    .appendQueryParameter("sslg", response.getString("sslg"))
                                    .appendQueryParameter("aslg", response.getString("aslg"))
                                    .build();
                            _request = new JsonObjectRequest(Request.Method.GET,
                                    artUri.toString(), (JSONObject) null, this, this);
                            _requestQueue.add(_request);
                            // finish is deferred until the artwork answer arrives.
                            return;
                        }
                    }
                } else {
                    String artwork = jsonObject.getJSONObject("response").getString("artwork");
                    // Only http(s) artwork values replace the image link.
                    if (artwork.startsWith("http")) {
                        _song.setImageLink(artwork);
                    }
                }
            } catch (JSONException jsonEx) {
                Log.w(TAG, "JSONException parsing Tune Genie info response: " + jsonEx.getMessage(),
                        jsonEx);
            }
            // Runs for every outcome of the first answer except a pending art request.
            finish();
        }

        private void finish() {
            addToPlaylist(_song);
            broadcastMetadata(_song);
        }
    }

    /**
     * Maps session transport controls to the service. Play resumes podcasts and replays other
     * streams from their stored settings; pause and stop both stop non-podcast streams.
     */
    private class ServiceMediaSessionCallback extends MediaSessionCompat.Callback {

        @Override
        public boolean onMediaButtonEvent(@Nullable Intent mediaButtonEvent) {
            // Session button events go through handleMediaKey, the same path as the
            // MediaButtonReceiver.
            return mediaButtonEvent != null && handleMediaKey(
                    mediaButtonEvent.<KeyEvent>getParcelableExtra(Intent.EXTRA_KEY_EVENT));
        }

        @Override
        public void onPlay() {
            if (_lastStreamType == StreamType.PODCAST) {
                resume();
            } else {
                restartLastStream();
            }
        }

        @Override
        public void onPause() {
            Log.d(TAG, "MediaSession onPause");
            if (_lastStreamType == StreamType.PODCAST) {
                pause();
            } else {
                // A user pause cancels any pending network restart before stopping.
                _connectivityActionReceiver.reset();
                stop();
            }
        }

        @Override
        public void onSkipToNext() {
            // Skipping works only in queue mode; otherwise the compat default is used.
            if (_isPlayingQueue && _queue.hasNext()) {
                _queue.moveToNext();
                playQueue();
            } else {
                super.onSkipToNext();
            }
        }

        @Override
        public void onSkipToPrevious() {
            if (_isPlayingQueue && _queue.hasPrevious()) {
                _queue.moveToPrevious();
                playQueue();
            } else {
                super.onSkipToPrevious();
            }
        }

        @Override
        public void onStop() {
            Log.d(TAG, "MediaSession onStop");
            if (_lastStreamType == StreamType.PODCAST) {
                pause();
            } else {
                _connectivityActionReceiver.reset();
                stop();
            }
        }

        @Override
        public void onSeekTo(long pos) {
            // The session gives a long position, which is cast to int milliseconds.
            seekTo((int) pos);
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            // The delegate decides first; if it returns false or there is none, the compat default
            // runs.
            if (_mediaSessionDelegate == null || !_mediaSessionDelegate.onPlayFromMediaId(mediaId, extras)) {
                super.onPlayFromMediaId(mediaId, extras);
            }
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            boolean handled = false;
            if (_mediaSessionDelegate != null) {
                handled = _mediaSessionDelegate.onPlayFromSearch(query, extras);
            }
            if (!handled) {
                super.onPlayFromSearch(query, extras);
            }
        }

        @Override
        public void onPlayFromUri(Uri uri, Bundle extras) {
            boolean handled = false;
            if (_mediaSessionDelegate != null) {
                handled = _mediaSessionDelegate.onPlayFromUri(uri, extras);
            }
            if (!handled) {
                super.onPlayFromUri(uri, extras);
            }
        }
    }

    /**
     * Each answer announces the song and schedules the next poll after the feed's refresh
     * interval. For example, a refresh of 30 schedules the next poll 30000 ms later.
     */
    private class CustomMetadataListener implements Response.ErrorListener,
            Response.Listener<Live365Metadata> {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            // A failed poll is not rescheduled, so polling ends until the stream is played again.
            Log.e(TAG, "Error loading custom metadata: " + volleyError.getMessage(), volleyError);
        }

        @Override
        public void onResponse(Live365Metadata customMetadata) {
            // A null result or a cleared URL ends the loop without announcing a song.
            if (customMetadata != null && _customMetadataUrl != null) {
                onNewSong(new Song(customMetadata.getArtist(),
                        customMetadata.getTitle(), customMetadata.getAlbumArtLink(),
                        _lastStreamId, _lastStreamName));
                _handler.postDelayed(_customMetadataHandler, customMetadata.getRefresh() * 1000L);
            }
        }
    }

    /**
     * Recovers non-podcast streams from network changes. It remembers the last network type and
     * whether a restart is pending, and gives up after 10 seconds without a connection.
     */
    private class ConnectivityActionReceiver extends BroadcastReceiver {
        /**
         * -1 means no network was active at the last broadcast.
         */
        private int _lastNetworkType = -1;
        private boolean _wasPlayingBeforeNetworkAction = false;
        private ConnectivityManager _connectivityManager;
        /**
         * Runs when no connection returned within the timeout: the pending restart is cleared and
         * the stop is finally broadcast.
         */
        private Runnable _clearRestartRunnable = new Runnable() {
            @Override
            public void run() {
                _wasPlayingBeforeNetworkAction = false;
                broadcastStopped(false, false);
            }
        };

        /**
         * stopNormal, onCompletion, STATE_ENDED and updatePlaybackState check this so the UI stays
         * in buffering instead of stopped during a reconnect.
         */
        public boolean wasPlayingBeforeNetworkAction() {
            return _wasPlayingBeforeNetworkAction;
        }

        /**
         * Called at each user-driven play or stop, so a user action overrides an automatic restart
         * and the give-up timer is cancelled.
         */
        public void reset() {
            _handler.removeCallbacks(_clearRestartRunnable);
            _wasPlayingBeforeNetworkAction = false;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The manager is looked up once, on the first broadcast.
            if (_connectivityManager == null) {
                _connectivityManager =
                        (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            }

            NetworkInfo networkInfo = _connectivityManager.getActiveNetworkInfo();


            // When a restart is pending and a connection comes back, the stream is replayed at
            // once.
            if (_wasPlayingBeforeNetworkAction) {
                if (networkInfo != null && networkInfo.isConnected()) {
                    // We were playing before the disconnection, and have now returned. Go again.
                    _handler.removeCallbacks(_clearRestartRunnable);
                    // The flag is cleared before restarting so play's own reset does not race with
                    // it.
                    _wasPlayingBeforeNetworkAction = false;
                    restartLastStream();
                }
            } else if (_lastStreamType != StreamType.PODCAST && isNormalPlaying()) {
                // If we lost connectivity or it changes while media is playing, recover
                if (networkInfo != null && networkInfo.isConnected()) {
                    // If we've changed network types, go around again. Otherwise leave playing.
                    if (networkInfo.getType() != _lastNetworkType) {
                        // Changed network types, restart
                        _wasPlayingBeforeNetworkAction = true;
                        // The flag is set before stop() here, so the STOPPED broadcast is
                        // suppressed. stop() also releases the wake locks, and the stream is
                        // restarted 250 ms later on the new network, for example after switching
                        // from Wi-Fi to mobile data.
                        stop();
                        broadcastBuffering();
                        // Give it a quarter second to play resume
                        _handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                restartLastStream();
                            }
                        }, 250L);
                    }
                } else {
                    // Lost connection. Stop and wait for a connection
                    stop();
                    // Here stop() runs before the flag is set, so listeners get STOPPED followed
                    // by BUFFERING. The give-up timer then starts, and a returning connection
                    // restarts the stream.
                    _wasPlayingBeforeNetworkAction = true;
                    // If we haven't restarted in 10 seconds, send a stopped broadcast
                    _handler.postDelayed(_clearRestartRunnable, 10000L);
                    broadcastBuffering();
                }
            }
            // Keep track of the last type. If no network, use -1
            _lastNetworkType = networkInfo != null ? networkInfo.getType() : -1;
        }
    }

    /**
     * Reacts when audio is about to switch to the speaker, for example when headphones are
     * unplugged: live streams stop and podcasts and Triton streams pause, the Triton pause
     * stopping its player.
     */
    private class NoisyAudioStreamReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                if (isPlaying()) {
                    if (_lastStreamType == StreamType.LIVE_STREAM) {
                        stop();
                    } else {
                        pause();
                    }
                }
            }
        }
    }

    public class LocalBinder extends Binder {

        public MediaService getService() {
            // Valid only for clients in the same process, since the service object is returned
            // directly.
            return MediaService.this;
        }
    }

    /**
     * Builds PLAY or INITIALIZE intents with more options than createPlayIntent, including the
     * TuneGenie link and ADTS stream; its defaults match createPlayIntent.
     */
    public static class PlayStreamCommandBuilder {

        private final Context _context;
        private final Uri _streamUri;
        private final String _streamName;
        private int _streamId = 0;
        private String _imageLink;
        private boolean _captureMetadata = true;
        private boolean _loadAlbumArt = true;
        private String _metadataDelimiter = " - ";
        private boolean _isArtistFirst = true;
        private String[] _metaRequireList;
        private StreamType _streamType = StreamType.LIVE_STREAM;
        private boolean _initializeOnly = false;
        private String _nielsenAppInfo;
        private String _nielsenMetadata;
        private String _tuneGenieLink;
        private String _adtsStream;

        public PlayStreamCommandBuilder(@NonNull Context context,
                                        @NonNull Uri streamUri,
                                        @NonNull String streamName) {
            // The three required values are stored as given; all other fields keep their defaults
            // until a setter changes them.
            _context = context;
            _streamUri = streamUri;
            _streamName = streamName;
        }

        public PlayStreamCommandBuilder setStreamId(int streamId) {
            _streamId = streamId;
            return this;
        }

        public PlayStreamCommandBuilder setImageLink(String imageLink) {
            _imageLink = imageLink;
            return this;
        }

        /**
         * Both values are needed; if either is null, onStartCommand clears measurement.
         */
        public PlayStreamCommandBuilder setNeilsenInfo(String nielsenAppInfo, String nielsenMetadata) {
            _nielsenAppInfo = nielsenAppInfo;
            _nielsenMetadata = nielsenMetadata;
            return this;
        }

        public PlayStreamCommandBuilder setCaptureMetadata(boolean captureMetadata) {
            _captureMetadata = captureMetadata;
            return this;
        }

        public PlayStreamCommandBuilder setLoadAlbumArt(boolean loadAlbumArt) {
            _loadAlbumArt = loadAlbumArt;
            return this;
        }

        /**
         * For example " - " with artist first splits "Artist - Title" into artist "Artist" and
         * title "Title".
         */
        public PlayStreamCommandBuilder setMetadataDelimiter(String metadataDelimiter,
                                                             boolean isArtistFirst) {
            _metadataDelimiter = metadataDelimiter;
            _isArtistFirst = isArtistFirst;
            return this;
        }

        /**
         * When set, each new song is looked up through TuneGenieRequest before it is broadcast.
         */
        public PlayStreamCommandBuilder setTuneGenieLink(String tuneGenieLink) {
            _tuneGenieLink = tuneGenieLink;
            return this;
        }

        /**
         * When non-empty, this URL is played in place of the stream URI, and the stream URI is
         * kept for Cast.
         */
        public PlayStreamCommandBuilder setAdtsStream(String adtsStream) {
            _adtsStream = adtsStream;
            return this;
        }

        public Intent build() {
            // Every extra is written, even when null. onStartCommand therefore sees the Nielsen
            // and TuneGenie keys and clears the previous station's values.
            return new Intent(_initializeOnly ? "com.quavaren.media.INITIALIZE" :
                    "com.quavaren.media.PLAY", _streamUri, _context, MediaService.class)
                    .putExtra("com.quavaren.media.STREAM_ID", _streamId)
                    .putExtra("com.quavaren.media.STREAM_NAME", _streamName)
                    .putExtra("com.quavaren.media.STREAM_IMAGE_LINK", _imageLink)
                    .putExtra("com.quavaren.media.STREAM_TYPE", _streamType.name())
                    .putExtra("com.quavaren.media.CAPTURE_METADATA", _captureMetadata)
                    .putExtra("com.quavaren.media.LOAD_ALBUM_ART", _loadAlbumArt)
                    .putExtra("com.quavaren.media.METADATA_DELIMITER", _metadataDelimiter)
                    .putExtra("com.quavaren.media.METADATA_ARTIST_FIRST", _isArtistFirst)
                    .putExtra("com.quavaren.media.META_REQUIRE_LIST", _metaRequireList)
                    .putExtra("com.quavaren.media.NIELSEN_APP_INFO", _nielsenAppInfo)
                    .putExtra("com.quavaren.media.NIELSEN_METADATA", _nielsenMetadata)
                    .putExtra("com.quavaren.media.TUNE_GENIE_LINK", _tuneGenieLink)
                    .putExtra("com.quavaren.media.ADTS_STREAM", _adtsStream);
        }

        public void execute() {
            // Sends the built intent to the service through startService.
            Intent serviceIntent = build();
            _context.startService(serviceIntent);
        }
    }
}
