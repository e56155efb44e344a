/*
 * Looks up album artwork for a song through a search web service and delivers the artwork URL as a
 * string. The constructor builds a GET URL whose term parameter is the artist and title joined by
 * a space. Volley then hands the response to parseNetworkResponse, which runs matchers of falling
 * strictness over the results array, each tried with the plain artist and then with "The "
 * prefixed.
 */
package com.quavaren.media.volley;

import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.quavaren.media.Song;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumArtLinkRequest extends JsonRequest<String> {
    /**
     * Base query for song entities, limited to five results; each request appends its own term
     * parameter.
     */
    private static final Uri ALBUM_ART_URI = Uri.parse("http://ax.phobos.apple.com.edgesuite.net/WebObjects/MZStoreServices.woa/wa/wsSearch?entity=song&limit=5");

    private final String _artist;
    private final String _title;
    private final Song _song;

    public AlbumArtLinkRequest(Song song, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // For artist "Foo" and title "Bar" the term is "Foo Bar", encoded by the Uri builder.
        super(Method.GET, ALBUM_ART_URI.buildUpon()
                .appendQueryParameter("term", song.getArtistName() + " " + song.getTitle())
                .build().toString(), null, listener, errorListener);
        _artist = song.getArtistName();
        _title = song.getTitle();
        _song = song;
    }

    public Song getSong() {
        return _song;
    }

    @Override
    protected Response<String> parseNetworkResponse(final NetworkResponse response) {
        Response<String> parsed;
        try {
            // Decodes the body with the charset named in the response headers.
            final String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            final JSONObject jsonObject = new JSONObject(jsonString);
            JSONArray records = jsonObject.getJSONArray("results");
            // Strictest match first; the first non-null result stops the cascade.
            String retval = tryExactMatch(records, false);
            if (retval == null)
                retval = tryExactMatch(records, true);
            if (retval == null)
                retval = trySubstringMatch(records, false);
            if (retval == null)
                retval = trySubstringMatch(records, true);
            if (retval == null)
                retval = tryArtistMatch(records, false);
            if (retval == null)
                retval = tryArtistMatch(records, true);
            if (retval == null)
                retval = "";

            // Rewrites any 100x100 in the URL to 600x600; an empty result stays empty.
            parsed = Response.success(retval.replace("100x100", "600x600"), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            // Bad encoding or malformed JSON both reach the error listener as a ParseError.
            parsed = Response.error(new ParseError(e));
        } catch (JSONException je) {
            parsed = Response.error(new ParseError(je));
        }
        return parsed;
    }

    /**
     * Artist and title must both equal the record's fields, ignoring case, with the title checked
     * against either the track name or the censored track name; the first matching record in array
     * order wins.
     */
    private String tryExactMatch(JSONArray array, boolean the) throws JSONException {
        String artist = _artist;
        if (the)
            artist = "The " + artist;
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            if (artist.equalsIgnoreCase(item.optString("artistName")) &&
                    (_title.equalsIgnoreCase(item.optString("trackName"))
                    || _title.equalsIgnoreCase(item.optString("trackCensoredName")))) {

                // A matching record without this field throws, failing the whole parse instead of
                // trying the next record.
                return item.getString("artworkUrl100");
            }
        }
        return null;
    }

    private String trySubstringMatch(JSONArray array, boolean the) throws JSONException {
        String artist = _artist;
        if (the)
            artist = "The " + artist;
        // Lowercasing with a fixed locale keeps the comparison independent of the device locale; a
        // record titled "Bar (Live)" contains "bar".
        String title = _title.toLowerCase(Locale.US);
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            if (artist.equalsIgnoreCase(item.optString("artistName")) &&
                    (item.optString("trackName").toLowerCase(Locale.US).contains(title)
                            || item.optString("trackCensoredName").toLowerCase(Locale.US).contains(title)))
                return item.getString("artworkUrl100");
        }
        return null;
    }

    private String tryArtistMatch(JSONArray array, boolean the) throws JSONException {
        String artist = _artist;
        if (the)
            artist = "The " + artist;
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            // Ignores the title, so any record by the artist supplies the artwork.
            if (artist.equalsIgnoreCase(item.optString("artistName")))
                return item.getString("artworkUrl100");
        }
        return null;
    }
}
