/*
 * Builds a GET search request from a song's artist and title and reduces the JSON reply to one
 * artwork URL. parseNetworkResponse runs six matching passes over the "results" array, from
 * strictest to loosest, and keeps the first hit. Each pass scans in array order and stops at its
 * first match, and a reply with no match still succeeds with an empty string.
 */
package com.quavaren.wallaby.volley;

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

@SuppressWarnings("JavaDoc")
public class AlbumArtLinkRequest extends JsonRequest<String> {
	/**
	 * Base query for the search endpoint; the constructor appends the "term" parameter, which
	 * Uri.Builder encodes.
	 */
	private static final Uri ALBUM_ART_URI = Uri.parse("http://ax.phobos.apple.com.edgesuite.net/WebObjects/MZStoreServices.woa/wa/wsSearch?entity=song&limit=5");

	private final String _artist;
	private final String _title;
	private final Song _song;

	public AlbumArtLinkRequest(Song song, Response.Listener<String> listener,
	                           Response.ErrorListener errorListener) {
		// The search term is artist, one space, then title, e.g. "Beatles Help"; no request body
		// is sent.
		super(Method.GET, ALBUM_ART_URI.buildUpon().appendQueryParameter("term", song.getArtistName() + " " + song.getTitle()).build().toString(), null, listener, errorListener);
		_artist = song.getArtistName();
		_title = song.getTitle();
		_song = song;
	}

	public Song getSong() {
		return _song;
	}

	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		Response<String> result;
		try {
			String s =
					new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			JSONObject json = new JSONObject(s);
			JSONArray results = json.getJSONArray("results");
			// Pass order is exact title, then title substring, then artist only, each tried first
			// with the artist as given and then with "The " prefixed; e.g. artist "Beatles", title
			// "Help" against an entry "The Beatles" / "Help" fails the first pass and matches the
			// second.
			String retval = tryExactMatch(results, false);
			if (retval == null) {
				retval = tryExactMatch(results, true);
			}
			if (retval == null) {
				retval = trySubstringMatch(results, false);
			}
			if (retval == null) {
				retval = trySubstringMatch(results, true);
			}
			if (retval == null) {
				retval = tryArtistMatch(results, false);
			}
			if (retval == null) {
				retval = tryArtistMatch(results, true);
			}
			if (retval == null) {
				retval = "";
			}
			// The "100x100" token in the matched URL is replaced by "600x600"; the empty no-match
			// result passes through unchanged.
			result = Response.success(retval.replace("100x100", "600x600"), HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			result = Response.error(new ParseError(e));
		} catch (JSONException je) {
			result = Response.error(new ParseError(je));
		}
		return result;
	}

	/**
	 * Matches when the artist and either trackName or trackCensoredName equal the stored values
	 * ignoring case; optString yields "" for a missing field, so absent fields do not match a
	 * non-empty value. A matching entry without artworkUrl100 throws JSONException, which fails
	 * the whole parse.
	 */
	private String tryExactMatch(JSONArray results, boolean addThe) throws JSONException {
		final String artist;
		if (addThe) {
			artist = "The " + _artist;
		} else {
			artist = _artist;
		}
		String retval = null;
		for (int ii = 0; ii < results.length(); ii++) {
			JSONObject song = results.getJSONObject(ii);
			if (artist.equalsIgnoreCase(song.optString("artistName"))) {
				if (_title.equalsIgnoreCase(song.optString("trackName")) ||
						_title.equalsIgnoreCase(song.optString("trackCensoredName"))) {
					retval = song.getString("artworkUrl100");
					break;
				}
			}
		}
		return retval;
	}

	private String trySubstringMatch(JSONArray results, boolean addThe) throws JSONException {
		final String artist;
		if (addThe) {
			artist = "The " + _artist;
		} else {
			artist = _artist;
		}
		// Lower-cased once with Locale.US so every candidate is compared the same way; "Help" is
		// found in "help! (remastered)", and an empty title matches any track by the artist.
		final String lowercaseTitle = _title.toLowerCase(java.util.Locale.US);
		String retval = null;
		for (int ii = 0; ii < results.length(); ii++) {
			JSONObject song = results.getJSONObject(ii);
			if (artist.equalsIgnoreCase(song.optString("artistName"))) {
				if (song.optString("trackName").toLowerCase(java.util.Locale.US).contains(lowercaseTitle) ||
						song.optString("trackCensoredName").toLowerCase(java.util.Locale.US).contains(lowercaseTitle)) {
					retval = song.getString("artworkUrl100");
					break;
				}
			}
		}
		return retval;
	}

	/**
	 * Loosest pass: takes the artwork of the first track whose artist matches, whatever its title.
	 */
	private String tryArtistMatch(JSONArray results, boolean addThe) throws JSONException {
		final String artist;
		if (addThe) {
			artist = "The " + _artist;
		} else {
			artist = _artist;
		}
		String retval = null;
		for (int ii = 0; ii < results.length(); ii++) {
			JSONObject song = results.getJSONObject(ii);
			if (artist.equalsIgnoreCase(song.optString("artistName"))) {
				retval = song.getString("artworkUrl100");
				break;
			}
		}
		return retval;
	}
}
