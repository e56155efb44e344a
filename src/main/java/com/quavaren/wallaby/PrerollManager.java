/*
 * Decides whether a preroll ad should run and resolves it into one of the listener's play calls,
 * fetching remote data through Volley where the ad type needs it. doPreroll applies a per-id
 * frequency limit, using a process-wide map of start times, then dispatches on the preroll's type.
 * VAST and Abacast types download XML that a SAX handler reads for media, companion and impression
 * links. XML-feed types download a list of prerolls, cache it for one feed id and pick random
 * unplayed entries from it. Every request made here carries one shared tag so cancelAll can drop
 * them together.
 */
package com.quavaren.wallaby;

import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.quavaren.volley.DefaultHandlerXmlRequest;
import com.quavaren.volley.VolleyErrorWithCachedResponse;
import com.quavaren.wallaby.data.Preroll;
import com.quavaren.wallaby.data.PrerollXmlFeed;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PrerollManager {

    private static final String TAG = PrerollManager.class.getSimpleName();
    /**
     * Set on each request this class makes, so cancelAll removes exactly these and leaves other
     * requests on the same queue alone.
     */
    private static final Object REQUEST_TAG = new Object();

    /**
     * Last start time in epoch milliseconds per preroll id, kept for the life of the process and
     * never cleared here; a missing entry means never played.
     */
    private static SparseArray<Long> __lastPlayed = new SparseArray<Long>();

    private PrerollManager() {
        // disable instantiation
    }

    public interface PrerollListener {
        void playNoPreroll();
        void playVideoPreroll(String videoLink, String impressionConfirmationLink);
        void playAudioPreroll(String audioLink, String companionLink, String impressionConfirmationLink, boolean companionIsImage);
        void playVideoWithLinkPreroll(String videoLink, String webLink, String webLinkText, boolean webLinkExternal);
        void playXappPreroll(String dfpAdUnit);
        void playDfpVideoPreroll(String dfpTagUrl);
    }

    public static void doPreroll(Preroll preroll, RequestQueue requestQueue, final PrerollListener listener) {
        Log.d(TAG, "doPreroll");

        int limit = preroll.getLimit();

        Long object = __lastPlayed.get(preroll.getId());
        // A missing entry becomes 0, which the limit test reads as never played. The test skips
        // the ad while it is still limited. With limit 5 and a start 3 minutes ago, 180000 ms is
        // at most 300000 ms, so no preroll; at 6 minutes it plays again. With -1, any earlier
        // start skips; with 0, the first clause fails and it always plays.
        long lastPlayedTime = (object == null ? 0 : object);

        // Limit options:
        // 0: no limit, always play
        // -1: play only once
        // >0: play again once x minutes have passed

        if (limit != 0 && (limit != -1 || lastPlayedTime != 0) && (limit <= 0 || System.currentTimeMillis() - lastPlayedTime <= limit * 60000L)) {
            listener.playNoPreroll();
        } else {
            // The time is recorded when the ad is chosen, before any network fetch, so a failed
            // fetch still counts toward the limit.
            __lastPlayed.put(preroll.getId(), System.currentTimeMillis());

            if (preroll.isQuavaren()) {
                doQuavarenPreroll(preroll, listener);
            } else if (preroll.isVast()) {
                doVastStylePreroll(false, preroll, requestQueue, listener);
            } else if (preroll.isAbacast()) {
                doVastStylePreroll(true, preroll, requestQueue, listener);
            } else if (preroll.isXapp()) {
                doXappStylePreroll(preroll, listener);
            } else if (preroll.isDfp()) {
                doDfpStylePreroll(preroll, listener);
            } else if (preroll.isQuavarenXml()) {
                doQuavarenXmlPreroll(preroll, requestQueue, listener);
            } else {
                listener.playNoPreroll();
            }
        }
    }

    /**
     * Sends a request to the impression link and discards the body; null or empty links send
     * nothing, and failures are only logged.
     */
    public static void confirm(String confirmationLink, RequestQueue requestQueue) {
        if (!TextUtils.isEmpty(confirmationLink)) {
            StringRequest request = new StringRequest(confirmationLink, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // do nothing
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "Error loading confirmation link: " + error, error);
                }
            });
            request.setTag(REQUEST_TAG);
            requestQueue.add(request);
        }
    }

    public static void cancelAll(RequestQueue requestQueue) {
        requestQueue.cancelAll(REQUEST_TAG);
    }

    /**
     * Id of the feed preroll whose entries are cached. Together with a non-null list it forms the
     * cache check, so only one feed is cached at a time and a different id refetches.
     */
    private static int __xmlPrerollId;
    private static List<Preroll> __xmlPrerollList = null;
    /**
     * Indices into the cached list already played in the current round, cleared when every index
     * has played or a new feed is fetched.
     */
    private static SparseBooleanArray __xmlPrerollPlayed = null;

    private static void doQuavarenXmlPreroll(Preroll preroll, RequestQueue requestQueue, final PrerollListener listener) {
        if (__xmlPrerollId == preroll.getId() && __xmlPrerollList != null) {
            final int n = __xmlPrerollList.size();
            // An empty feed, including a null response stored as an empty list, plays nothing
            // without refetching.
            if (n == 0) {
                listener.playNoPreroll();
            } else {
                if (__xmlPrerollPlayed == null) {
                    __xmlPrerollPlayed = new SparseBooleanArray(n);
                } else if (__xmlPrerollPlayed.size() >= n) {
                    __xmlPrerollPlayed.clear();
                }

                // pick a random entry not played yet; after 20 misses accept a repeat
                Preroll next = null;
                // Counts repeat draws: fails++ < 20 rejects up to 20 draws of played indices, and
                // the 21st is accepted. With n = 3 and two played, each draw hits the unplayed
                // entry with chance 1/3.
                int fails = 0;
                while (next == null) {
                    int index = (int)(Math.random() * n);

                    if (__xmlPrerollPlayed.get(index)) {
                        if (fails++ < 20) {
                            continue;
                        }
                    }

                    next = __xmlPrerollList.get(index);
                    __xmlPrerollPlayed.put(index, true);
                }

                // The chosen entry is dispatched like a top-level preroll, but doPreroll's
                // frequency limit is not applied to it.
                if (next.isQuavaren()) {
                    doQuavarenPreroll(next, listener);
                } else if (next.isVast()) {
                    doVastStylePreroll(false, next, requestQueue, listener);
                } else if (next.isAbacast()) {
                    doVastStylePreroll(true, next, requestQueue, listener);
                } else if (next.isXapp()) {
                    doXappStylePreroll(next, listener);
                } else if (next.isDfp()) {
                    doDfpStylePreroll(next, listener);
                } else if (next.isQuavarenXml()) {
                    doQuavarenXmlPreroll(next, requestQueue, listener);
                } else {
                    listener.playNoPreroll();
                }
            }
        } else if (requestQueue != null) {
            // Indices from the old list mean nothing for the new one, so the round restarts.
            if (__xmlPrerollPlayed != null) {
                __xmlPrerollPlayed.clear();
            }

            final Response.Listener<List<Preroll>> responseListener = new Response.Listener<List<Preroll>>() {
                @Override
                public void onResponse(List<Preroll> response) {
                    // Fills the cache, turning a null response into an empty list, then re-enters
                    // with a null queue. The id now matches, so the cached branch runs, and the
                    // null queue stops any second fetch.
                    __xmlPrerollId = preroll.getId();
                    __xmlPrerollList = (response == null ? Collections.<Preroll>emptyList() : response);
                    doQuavarenXmlPreroll(preroll, null, listener);
                }
            };
            PrerollXmlFeed.PrerollXmlFeedRequest request = preroll.getXmlFeed().getRequest(preroll, responseListener, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A VolleyErrorWithCachedResponse carries a stale response that is used like a
                    // fresh one. The unchecked cast only checks that it is a List; otherwise the
                    // underlying cause is logged in its place.
                    if (error instanceof VolleyErrorWithCachedResponse) {
                        VolleyErrorWithCachedResponse cache = (VolleyErrorWithCachedResponse) error;
                        try {
                            @SuppressWarnings("unchecked")
                            List<Preroll> response = (List<Preroll>) cache.response;
                            responseListener.onResponse(response);
                            return;
                        } catch (ClassCastException e) {
                            Log.e(TAG, "Wrong type in cached repsonse.", e);
                            error = (VolleyError) cache.getCause();
                        }
                    }

                    Log.e(TAG, "Error getting XML Preroll Feed: " + error.getMessage(), error);
                    listener.playNoPreroll();
                }
            });
            request.setTag(REQUEST_TAG);
            requestQueue.add(request);
        } else {
            listener.playNoPreroll();
        }
    }

    /**
     * A non-empty video link takes priority over audio. Link text chooses the video-with-link
     * call, and no impression link is passed on this path.
     */
    private static void doQuavarenPreroll(Preroll preroll, PrerollListener listener) {
        String videoLink = preroll.getVideoLink();
        if (!TextUtils.isEmpty(videoLink)) {
            if (TextUtils.isEmpty(preroll.getWebLinkText())) {
                listener.playVideoPreroll(videoLink, null);
            } else {
                listener.playVideoWithLinkPreroll(videoLink, preroll.getWebLink(), preroll.getWebLinkText(), preroll.isWebLinkExternal());
            }
        } else {
            listener.playAudioPreroll(preroll.getAudioLink(), preroll.getCompanionLink(), null, preroll.isCompanionImage());
        }
    }

    private static void doVastStylePreroll(final boolean isAbacastFormat, Preroll preroll, RequestQueue requestQueue, final PrerollListener listener) {
        final Response.Listener<DefaultHandler> responseListener = new Response.Listener<DefaultHandler>() {
            @Override
            public void onResponse(DefaultHandler response) {
                // A response that is not a PrerollInfo, or has no media link, ends in no preroll.
                if (response instanceof PrerollInfo) {
                    PrerollInfo info = (PrerollInfo) response;

                    String audioLink = info.getMediaFileLink();
                    if (!TextUtils.isEmpty(audioLink)) {
                        Log.d(TAG, "Vast Style Preroll Media Link: " + audioLink);

                        // The extension is checked in lowercase, so AD.MP3 plays as audio with its
                        // companion, .flv gives no preroll, and any other media link plays as
                        // video.
                        if (audioLink.toLowerCase(Locale.US).endsWith(".mp3")) {
                            listener.playAudioPreroll(audioLink, info.getCompanionLink(), info.getImpressionConfirmationLink(), false);
                            return;
                        } else if (audioLink.toLowerCase(Locale.US).endsWith(".flv")) {
                            listener.playNoPreroll();
                            return;
                        } else {
                            listener.playVideoPreroll(audioLink, info.getImpressionConfirmationLink());
                            return;
                        }
                    }
                }

                Log.d(TAG, "Vast Style Preroll No Media");
                listener.playNoPreroll();
            }
        };

        DefaultHandlerXmlRequest request = new DefaultHandlerXmlRequest(preroll.getVastLink(), new PrerollInfo(isAbacastFormat), responseListener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A cached response is parsed as if fresh; a wrong type or any other error ends in
                // no preroll.
                if (error instanceof VolleyErrorWithCachedResponse) {
                    VolleyErrorWithCachedResponse cache = (VolleyErrorWithCachedResponse) error;
                    try {
                        DefaultHandler response = (DefaultHandler) cache.response;
                        responseListener.onResponse(response);
                        return;
                    } catch (ClassCastException e) {
                        Log.e(TAG, "Wrong type in cached response.", e);
                    }
                } else {
                    Log.e(TAG, "Error getting vast style data: " + error.getMessage(), error);
                }
                listener.playNoPreroll();
            }
        });
        request.setTag(REQUEST_TAG);
        requestQueue.add(request);
    }

    private static void doXappStylePreroll(Preroll preroll, PrerollListener listener) {
        listener.playXappPreroll(preroll.getXappSettings().dfpAdUnit);
    }

    private static void doDfpStylePreroll(Preroll preroll, PrerollListener listener) {
        listener.playDfpVideoPreroll(preroll.getDfpLink());
    }

    /**
     * SAX handler that tracks one current tag as a small state machine. Text goes into a single
     * buffer that is reset only when a captured element starts. If several elements match, the
     * last one read overwrites the earlier values.
     */
    private static class PrerollInfo extends DefaultHandler {

        private enum Tag {
            NONE, IMPRESSION, MEDIAFILE, COMPANION, COMPANIONCONTENT
        }

        private final boolean _isAbacastFormat;
        private Tag _currentTag = Tag.NONE;
        private String _impressionConfirmationLink;
        private String _mediaFileLink;
        private String _companionLink;
        private StringBuilder _value = new StringBuilder();

        PrerollInfo(boolean isAbacastFormat) {
            this._isAbacastFormat = isAbacastFormat;
        }

        /**
         * These getters report empty and unset values alike as null.
         */
        String getImpressionConfirmationLink() {
            return TextUtils.isEmpty(_impressionConfirmationLink) ? null : _impressionConfirmationLink;
        }

        String getMediaFileLink() {
            return TextUtils.isEmpty(_mediaFileLink) ? null : _mediaFileLink;
        }

        String getCompanionLink() {
            return TextUtils.isEmpty(_companionLink) ? null : _companionLink;
        }

        @Override
        public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
            // Abacast mode matches only mediaUrl and bannerHref and leaves the state untouched on
            // other elements. VAST mode needs attributes: an Impression with that id, a MediaFile
            // at bitrate 64, or a 300x250 Companion. Any unmatched element resets the state.
            if (_isAbacastFormat) {
                if ("mediaUrl".equals(localName)) {
                    _currentTag = Tag.MEDIAFILE;
                    _value.setLength(0);
                } else if ("bannerHref".equals(localName)) {
                    _currentTag = Tag.COMPANIONCONTENT;
                    _value.setLength(0);
                }
            } else {
                if ("Impression".equals(localName) && "ImpressionConfirmationURL".equals(attributes.getValue("id"))) {
                    _currentTag = Tag.IMPRESSION;
                    _value.setLength(0);
                } else if ("MediaFile".equals(localName) && "64".equals(attributes.getValue("bitrate"))) {
                    _currentTag = Tag.MEDIAFILE;
                    _value.setLength(0);
                } else if ("Companion".equals(localName) && "300".equals(attributes.getValue("width")) && "250".equals(attributes.getValue("height"))) {
                    // The buffer is not reset here, because the companion link is taken from the
                    // IFrameResource child.
                    _currentTag = Tag.COMPANION;
                } else if (_currentTag == Tag.COMPANION && "IFrameResource".equals(localName)) {
                    _currentTag = Tag.COMPANIONCONTENT;
                    _value.setLength(0);
                } else {
                    _currentTag = Tag.NONE;
                }
            }
        }

        @Override
        public void endElement(String uri, String localName, String name) throws SAXException {
            // Acts on the state, not on which element is closing, so the first end tag after a
            // capture starts stores the buffered text.
            switch (_currentTag) {
                case COMPANION:
                    _currentTag = Tag.NONE;
                    break;
                case COMPANIONCONTENT:
                    this._companionLink = this._value.toString().trim();
                    // In VAST mode this returns to COMPANION, so the Companion's own end tag then
                    // resets the state through the COMPANION case.
                    _currentTag = (this._isAbacastFormat ? Tag.NONE : Tag.COMPANION);
                    break;
                case IMPRESSION:
                    this._impressionConfirmationLink = this._value.toString().trim();
                    _currentTag = Tag.NONE;
                    break;
                case MEDIAFILE:
                    this._mediaFileLink = this._value.toString().trim();
                    _currentTag = Tag.NONE;
                    break;
                default:
                    break;
            }
        }

        @Override
        public void characters(char ch[], int start, int length) throws SAXException {
            // May be called several times for one text node, so chunks are appended rather than
            // assigned.
            this._value.append(ch, start, length);
        }
    }
}
