/*
 * Embeds a YouTube iframe player in a WebView inside this FrameLayout and bridges it to Java.
 * loadVideoWithId writes the player parameters as JSON into an HTML page and replaces any previous
 * WebView. The page reports player events by navigating to ytplayer URLs, which the WebViewClient
 * intercepts and notifyListener turns into listener calls with enum values. Control methods send
 * script through evaluateJavaScript, so they need loadVideoWithId to have created _webView first.
 */
package com.quavaren.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YTPlayerView extends FrameLayout {
    private static final String TAG = YTPlayerView.class.getSimpleName();
    /**
     * Maps each iframe API event name to the page function that handles it; onError goes to
     * onPlayerError, which still reports the host onError.
     */
    private static final Map<String, String> PLAYER_CALLBACKS = new HashMap<>(4);
    /**
     * Matches http or https embed URLs on youtube.com, with or without www; handleUri lets the
     * WebView load only these.
     */
    private static final Pattern EMBED_PATTERN = Pattern.compile("^https?://(?:www\\.)?youtube\\.com/embed/");

    static {
        PLAYER_CALLBACKS.put("onReady", "onReady");
        PLAYER_CALLBACKS.put("onStateChange", "onStateChange");
        PLAYER_CALLBACKS.put("onPlaybackQualityChange", "onPlaybackQualityChange");
        PLAYER_CALLBACKS.put("onError", "onPlayerError");
    }


    /**
     * Holds the single callback waiting for a result on the javascript URL path; a new request
     * made before the old result arrives replaces it.
     */
    private ValueCallback<String> _javascriptCallback;

    public enum PlayerState {
        UNSTARTED,
        ENDED,
        PLAYING,
        PAUSED,
        BUFFERING,
        QUEUED,
        UNKNOWN
    }

    public enum PlaybackQuality {
        SMALL,
        MEDIUM,
        LARGE,
        HD720,
        HD1080,
        HIGHRES,
        UNKNOWN
    }

    public enum PlayerError {
        INVALID_PARAM,
        HTML5_ERROR,
        VIDEO_NOT_FOUND,
        NOT_EMBEDDABLE,
        UNKNOWN
    }

    public interface YTPlayerViewListener {
        void onReady(YTPlayerView ytPlayerView);
        void onStateChanged(YTPlayerView ytPlayerView, PlayerState playerState);
        void onQualityChanged(YTPlayerView ytPlayerView, PlaybackQuality playbackQuality);
        void onError(YTPlayerView ytPlayerView, PlayerError error);
        void onTouch(YTPlayerView view);
    }


    /**
     * Uses the v query parameter first. Failing that, it splits the path on /v/ and then on
     * /embed/, taking the second piece only when the split gives exactly two. For example, path
     * /embed/abc splits into an empty string and abc, giving abc; a link matching none of these
     * returns null.
     */
    public static String extractYouTubeIdFromLink(String link) {
        Uri uri = Uri.parse(link);
        String id = uri.getQueryParameter("v");
        if (id == null) {
            String path = uri.getPath();
            if (path != null) {
                String[] components = path.split("/v/");
                if (components.length == 2) {
                    id = components[1];
                } else {
                    components = path.split("/embed/");
                    if (components.length == 2) {
                        id = components[1];
                    }
                }

            }
        }
        return id;
    }
    private WebView _webView;
    private YTPlayerViewListener _listener;

    /**
     * Routes each page navigation: ytplayer URLs carry player events and are consumed here, and
     * any other non-web scheme returns false so the WebView loads it.
     */
    private WebViewClient _webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean returnValue = false;
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            if ("ytplayer".equalsIgnoreCase(scheme)) {
                notifyListener(uri);
                returnValue = true;
            } else if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                // All http and https links are handled by handleUri, so the WebView follows only
                // embed player links itself.
                returnValue = handleUri(uri);
            }

            return returnValue;
        }
    };

    public YTPlayerView(Context context) {
        super(context);
    }

    public YTPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YTPlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setListener(YTPlayerViewListener listener) {
        _listener = listener;
    }

    /**
     *
     * @param url The URL of the video to load
     * @param playerVars Player vars.
     * @return True if loaded.
     */
    public boolean loadVideoWithUrl(String url, Map<String, String> playerVars) {
        // A link with no recognisable ID returns false and leaves the current WebView untouched.
        String id = extractYouTubeIdFromLink(url);
        if (id != null) {
            return loadVideoWithId(id, playerVars);
        }
        return false;
    }

    /**
     *
     * @param videoId The video ID to load
     * @param playerVars Player vars.
     * @return True if loaded.
     */
    public boolean loadVideoWithId(String videoId, Map<String, String> playerVars) {
        // A null map becomes empty so the playerVars object can always be built.
        if (playerVars == null) {
            playerVars = new HashMap<>(0);
        }

        JSONObject playerParams = new JSONObject();
        try {
            playerParams.put("videoId", videoId);
            playerParams.put("height", "100%");
            playerParams.put("width", "100%");
            // Handlers are named as the page's global functions, so these names must match the
            // embed script below.
            playerParams.put("events", new JSONObject(PLAYER_CALLBACKS));
            playerParams.put("playerVars", new JSONObject(playerVars));
        } catch (JSONException e) {
            // The current WebView and video stay in place here, because the view is replaced only
            // after the parameters are built.
            return false;
        }


        // Each load discards the previous WebView and player, then adds a fresh one filling this
        // layout (-1 is match parent).
        removeAllViews();
        _webView = createNewWebView();
        addView(_webView, -1, -1);

        String embedHtml;
        // The page creates the player once the API is ready and forwards each event as a ytplayer
        // URL whose host names the event and whose data parameter holds its value; the
        // onYouTubeIframeAPIReady navigation is intercepted too but notifyListener ignores it.
        embedHtml =
            "<!DOCTYPE html>\n" +
            "<html>\n" +
            "<head>\n" +
            "    <style>\n" +
            "        body { margin: 0;}\n" +
            "    </style>\n" +
            "</head>\n" +
            "<body>\n" +
            "    <div style=\"position:absolute;\" id=\"player\"></div>\n" +
            "    <script src=\"https://www.youtube.com/iframe_api\"></script>\n" +
            "    <script>\n" +
            "    var player;\n" +
            "    YT.ready(function() {\n" +
            "      player = new YT.Player('player', %@);\n" +
            "      window.location.href = 'ytplayer://onYouTubeIframeAPIReady';\n" +
            "    });\n" +
            "    function onReady(event) {\n" +
            "        window.location.href = 'ytplayer://onReady?data=' + event.data;\n" +
            "    }\n" +
            "    function onStateChange(event) {\n" +
            "        window.location.href = 'ytplayer://onStateChange?data=' + event.data;\n" +
            "    }\n" +
            "\n" +
            "    function onPlaybackQualityChange(event) {\n" +
            "        window.location.href = 'ytplayer://onPlaybackQualityChange?data=' + event.data;\n" +
            "    }\n" +
            "    function onPlayerError(event) {\n" +
            "        window.location.href = 'ytplayer://onError?data=' + event.data;\n" +
            "    }\n" +
            "    </script>\n" +
            "</body>\n" +
            "</html>";
        // JSON text is valid as a JavaScript object literal, so it can stand directly as the
        // constructor argument.
        embedHtml = embedHtml.replace("%@", playerParams.toString());

        _webView.loadData(embedHtml, "text/html", "UTF-8");

        // True means only that the page was handed to the WebView; readiness and errors arrive
        // later through the listener.
        return true;
    }

    /**
     * Has an effect only after the page has assigned player.
     */
    public void playVideo() {
        evaluateJavaScript("player.playVideo();", null);
    }

    public void pauseVideo() {
        evaluateJavaScript("player.pauseVideo();", null);
    }

    public void stopVideo() {
        evaluateJavaScript("player.stopVideo();", null);
    }

    public void seekTo(int milliseconds, boolean allowSeekAhead) {
        // Converts to seconds for the API, e.g. 1500 ms becomes 1.5; Locale.US keeps a decimal
        // point, giving player.seekTo(1.500000, true);.
        float seconds = milliseconds / 1000.0f;
        String command = String.format(Locale.US, "player.seekTo(%f, %s);", seconds, stringForBoolean(allowSeekAhead));
        evaluateJavaScript(command, null);
    }

    public void getCurrentPosition(final ValueCallback<Integer> callback) {
        evaluateJavaScript("player.getCurrentTime();", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                // The result arrives as text; 12.5 seconds becomes 12500 ms, and unparsable text
                // reports 0.
                try {
                    float seconds = Float.parseFloat(value);
                    callback.onReceiveValue((int)(seconds * 1000));
                } catch (NumberFormatException e) {
                    callback.onReceiveValue(0);
                }
            }
        });
    }

    public void getDuration(final ValueCallback<Integer> callback) {
        evaluateJavaScript("player.getDuration();", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                try {
                    // Like the position, the duration is reported in fractional seconds. A result
                    // that is not a number gives -1.
                    double seconds = Double.parseDouble(value);
                    // The cast truncates toward zero, so 212.75 s gives 212750 ms.
                    callback.onReceiveValue((int)(seconds * 1000));
                } catch (NumberFormatException e) {
                    callback.onReceiveValue(-1);
                }
            }
        });

    }

    public void getDurationAndPosition(final ValueCallback<Integer[]> callback)
    {
        Log.d(TAG, "getDurationAndPosition");
        evaluateJavaScript("[player.getDuration(), player.getCurrentTime()];", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {

                try {
                    // Expects array text such as [212.4,37.25]; getInt truncates the duration to
                    // whole seconds before scaling, giving {212000, 37250}, while a wrong length
                    // or unparsable text delivers null.
                    JSONArray json = new JSONArray(value);
                    if (json.length() == 2) {
                        int duration = json.getInt(0);
                        double position = json.getDouble(1);
                        callback.onReceiveValue(new Integer[]{duration * 1000, (int)(position * 1000)});
                        return;
                    }
                } catch (JSONException e) {
                    // Do nothing
                }

                callback.onReceiveValue(null);
            }
        });
    }

    /**
     * Called by page script through the wallaby interface on the javascript URL path; it delivers
     * at most one result, then clears the slot so a later call reaches no callback.
     */
    @JavascriptInterface
    public void receiveJavaScriptData(String value) {
        if (_javascriptCallback != null) {
            _javascriptCallback.onReceiveValue(value);
        }
        _javascriptCallback = null;
    }

    /**
     *
     * @param script The script to run in the WebView
     * @param resultCallback An optional callback which will be called with the result of the script run
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void evaluateJavaScript(String script, ValueCallback<String> resultCallback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            _webView.evaluateJavascript(script, resultCallback);
        } else {
            if (resultCallback != null) {
                _javascriptCallback = resultCallback;
                // The trailing semicolon is dropped so the script can be a function argument, e.g.
                // player.getCurrentTime(); becomes
                // javascript:wallaby.receiveJavaScriptData(player.getCurrentTime());, which suits
                // only single expressions.
                if (script.endsWith(";")) {
                    script = script.substring(0, script.length() - 1);
                }
                script = "javascript:wallaby.receiveJavaScriptData(" + script + ");";
                _webView.loadUrl(script);
            } else {
                // Without a callback the script runs as a javascript URL and its result is
                // discarded.
                script = "javascript:" + script;
                _webView.loadUrl(script);
            }
        }
    }

    private void notifyListener(Uri uri) {
        if (_listener != null) {
            String command = uri.getHost();
            String data = uri.getQueryParameter("data");

            if ("onReady".equals(command)) {
                _listener.onReady(this);
            } else if ("onStateChange".equals(command)) {
                _listener.onStateChanged(this, playerStateForString(data));
            } else if ("onPlaybackQualityChange".equals(command)) {
                _listener.onQualityChanged(this, playbackQualityForString(data));
            } else if ("onError".equals(command)) {
                _listener.onError(this, playerErrorForString(data));
            }
        }
    }

    private boolean handleUri(Uri uri) {

        if (EMBED_PATTERN.matcher(uri.toString()).find()) {
            return false;
        } else {
            // Any other web link goes to an activity that views it, and returning true keeps the
            // WebView from loading it.
            getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }


        return true;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private WebView createNewWebView() {
        WebView webView = new WebView(getContext());
        webView.setWebViewClient(_webViewClient);
        WebSettings settings = webView.getSettings();
        // Script is needed both for the iframe API and for the ytplayer event bridge.
        settings.setJavaScriptEnabled(true);
        // Enable local storage.
        settings.setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // Registered only where evaluateJavascript is unavailable, matching the branch in
            // evaluateJavaScript that calls wallaby.
            webView.addJavascriptInterface(this, "wallaby");
        }
        // Every touch event, not only taps, reaches the listener; returning false lets the WebView
        // still handle the touch, so the player controls keep working.
        webView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (_listener != null) {
                    _listener.onTouch(YTPlayerView.this);
                }

                // If this is the up event, perform click, and allow the event to propagate.
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    v.performClick();
                }

                return false;
            }
        });
        return webView;
    }

    private static String stringForBoolean(boolean value) {
        return value ? "true" : "false";
    }

    /**
     * Package-visible because YTPlayerView$3 also calls it; any string not listed, including null
     * when data is missing, gives UNKNOWN.
     */
    static PlayerState playerStateForString(String data) {
        if ("-1".equals(data)) {
            return PlayerState.UNSTARTED;
        } else if ("0".equals(data)) {
            return PlayerState.ENDED;
        } else if ("1".equals(data)) {
            return PlayerState.PLAYING;
        } else if ("2".equals(data)) {
            return PlayerState.PAUSED;
        } else if ("3".equals(data)) {
            return PlayerState.BUFFERING;
        } else if ("5".equals(data)) {
            return PlayerState.QUEUED;
        } else {
            return PlayerState.UNKNOWN;
        }
    }

    /**
     * Only exact lowercase names match; any other string or null gives UNKNOWN.
     */
    private static PlaybackQuality playbackQualityForString(String data) {
        if ("small".equals(data)) {
            return PlaybackQuality.SMALL;
        } else if ("medium".equals(data)) {
            return PlaybackQuality.MEDIUM;
        } else if ("large".equals(data)) {
            return PlaybackQuality.LARGE;
        } else if ("hd720".equals(data)) {
            return PlaybackQuality.HD720;
        } else if ("hd1080".equals(data)) {
            return PlaybackQuality.HD1080;
        } else if ("highres".equals(data)) {
            return PlaybackQuality.HIGHRES;
        } else {
            return PlaybackQuality.UNKNOWN;
        }
    }

    /**
     * Both 100 and 105 give VIDEO_NOT_FOUND; any other code or null gives UNKNOWN.
     */
    private static PlayerError playerErrorForString(String data) {
        if ("2".equals(data)) {
            return PlayerError.INVALID_PARAM;
        } else if ("5".equals(data)) {
            return PlayerError.HTML5_ERROR;
        } else if ("100".equals(data) || "105".equals(data)) {
            return PlayerError.VIDEO_NOT_FOUND;
        } else if ("101".equals(data)) {
            return PlayerError.NOT_EMBEDDABLE;
        } else {
            return PlayerError.UNKNOWN;
        }
    }

}
