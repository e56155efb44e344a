/*
 * Models one streamable SoundCloud track parsed from JSON, and fetches lists of them. The
 * constructor rejects any object that is not of kind track with a stream URL, which lets the list
 * request skip such entries and keep the rest. The list request parses a tracks array, sorts it
 * newest first with compareTo and trims it to a limit. When the connection fails or times out, it
 * tries to rebuild the list from the cached copy of the same URL and attaches that list to the
 * error.
 */
package com.quavaren.wallaby.data;

import android.util.Log;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.quavaren.volley.QuavaRenRetryPolicy;
import com.quavaren.volley.VolleyErrorWithCachedResponse;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SoundCloudTrack implements Shareable, Comparable<SoundCloudTrack> {
    /**
     * SimpleDateFormat is not thread-safe, so the constructor parses under a lock on this shared
     * instance.
     */
    private static final SimpleDateFormat DATE_FORMAT =
            new SimpleDateFormat("yyyy/MM/dd hh:mm:ss Z", Locale.US);

    private final String _id;
    private final String _title;
    private final Date _date;
    private final String _permalinkUrl;
    private final String _streamUrl;
    private final long _duration;
    private final int _playbackCount;
    private final int _favoriteCount;

    public SoundCloudTrack(JSONObject jsonObject) throws JSONException {
        // Throwing JSONException lets callers handle a non-track or non-streamable entry like any
        // other malformed one.
        if (!"track".equals(jsonObject.optString("kind")) || !jsonObject.has("stream_url")) {
            throw new JSONException("Not a streaming SoundCloud track.");
        }
        _id = jsonObject.getString("id");
        _title = jsonObject.getString("title");
        try {
            synchronized (DATE_FORMAT) {
                // A parse failure is rethrown as JSONException so that callers have only one
                // exception type to catch.
                _date = DATE_FORMAT.parse(jsonObject.getString("created_at"));
            }
        } catch (ParseException pe) {
            throw new JSONException("Invalid date format: " + pe.getMessage());
        }
        _permalinkUrl = jsonObject.getString("permalink_url");
        _streamUrl = jsonObject.getString("stream_url");
        _duration = jsonObject.getLong("duration");
        _playbackCount = jsonObject.getInt("playback_count");
        _favoriteCount = jsonObject.getInt("favoritings_count");
    }

    public String getId() {
        return _id;
    }

    public String getTitle() {
        return _title;
    }

    public Date getDate() {
        return _date;
    }

    public String getPermalinkUrl() {
        return _permalinkUrl;
    }

    /**
     * The client id is appended as a query parameter; clientId abc gives the stream URL followed
     * by "?client_id=abc".
     */
    public String getStreamUrl(String clientId) {
        return _streamUrl + "?client_id=" + clientId;
    }

    public long getDuration() {
        return _duration;
    }

    public int getPlaybackCount() {
        return _playbackCount;
    }

    public int getFavoriteCount() {
        return _favoriteCount;
    }

    /**
     * Compares in reverse so sorting puts later dates first: a newer track sorts before an older
     * one.
     */
    @Override
    public int compareTo(SoundCloudTrack another) {
        // Newest tracks first
        return another._date.compareTo(_date);

    }

    /**
     * Tracks have no subject; both message forms are the title, and the link is the permalink
     * page.
     */
    @Override
    public String getSubject() {
        return null;
    }

    @Override
    public String getShortMessage() {
        return _title;
    }

    @Override
    public String getFullMessage() {
        return _title;
    }

    @Override
    public String getLink() {
        return _permalinkUrl;
    }

    @Override
    public boolean isBrowsable() {
        return true;
    }

    public static class SoundCloudTrackListRequest extends Request<List<SoundCloudTrack>> {
        private static final String TAG = SoundCloudTrackListRequest.class.getSimpleName();

        private final int _limit;
        private final Response.Listener<List<SoundCloudTrack>> _listener;
        /**
         * Captured when the request is queued, so parseNetworkError can reach the queue's cache.
         */
        private RequestQueue _requestQueue;

        public SoundCloudTrackListRequest(String url,
                                    int limit,
                                    Response.Listener<List<SoundCloudTrack>> listener,
                                    Response.ErrorListener errorListener) {
            super(Method.GET, url, errorListener);
            setRetryPolicy(new QuavaRenRetryPolicy());
            _listener = listener;
            _limit = limit;
        }

        @Override
        public Request<?> setRequestQueue(RequestQueue requestQueue) {
            _requestQueue = requestQueue;
            return super.setRequestQueue(requestQueue);
        }

        @Override
        protected Response<List<SoundCloudTrack>> parseNetworkResponse(NetworkResponse response) {
            Response<List<SoundCloudTrack>> parsed;
            try {
                String jsonString = new String(response.data,
                        HttpHeaderParser.parseCharset(response.headers));
                JSONArray jsonTracks = new JSONObject(jsonString).getJSONArray("tracks");
                int numTracks = jsonTracks.length();
                List<SoundCloudTrack> tracks = new ArrayList<SoundCloudTrack>(numTracks);
                // A bad entry is logged and skipped instead of failing the whole list; only an
                // unreadable body or a missing tracks array fails the response.
                for (int i = 0; i < numTracks; i++) try {
                    tracks.add(new SoundCloudTrack(jsonTracks.getJSONObject(i)));
                } catch (JSONException je) {
                    Log.w(TAG, "Exception parsing SoundCloud track: " + je.getMessage(), je);
                }
                Collections.sort(tracks);
                // Trimming after the sort keeps the newest tracks, and a limit of zero or less
                // means no limit. For example, 30 tracks with a limit of 10 keep the 10 newest.
                if (_limit > 0 && tracks.size() > _limit) {
                    tracks.subList(_limit, tracks.size()).clear();
                }
                parsed = Response.success(tracks, HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                parsed = Response.error(new ParseError(e));
            } catch (JSONException je) {
                parsed = Response.error(new ParseError(je));
            }
            return parsed;
        }

        @Override
        protected VolleyError parseNetworkError(VolleyError volleyError) {
            // Only for a lost connection or a timeout: parses the cached body for this URL through
            // the same path as a live reply. If that yields a list, it is wrapped into the error
            // so the error listener can still show the older tracks. Other errors and cache misses
            // pass through unchanged.
            if (volleyError instanceof NoConnectionError || volleyError instanceof TimeoutError) {
                Cache cache = _requestQueue.getCache();
                Cache.Entry entry = cache.get(getUrl());
                if (entry != null && entry.data != null) {
                    Response<List<SoundCloudTrack>> response =
                            parseNetworkResponse(new NetworkResponse(entry.data, entry.responseHeaders));
                    // result is null when the cached body failed to parse, and the original error
                    // is then kept.
                    if (response.result != null)
                        volleyError = new VolleyErrorWithCachedResponse(volleyError, response.result);
                }
            }
            return volleyError;
        }

        @Override
        protected void deliverResponse(List<SoundCloudTrack> response) {
            _listener.onResponse(response);
        }
    }

}
