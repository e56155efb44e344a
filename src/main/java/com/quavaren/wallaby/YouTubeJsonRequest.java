/*
 * Parses a JSON search response into FeedItems, taking the video id from id.videoId and the title,
 * date, description and default thumbnail from snippet. It then sorts them by FeedItem's natural
 * order and trims the list to the limit. A missing field throws a JSONException, which fails the
 * whole list.
 */
package com.quavaren.wallaby;

import com.android.volley.Response;
import com.quavaren.volley.JsonObjectRequest;
import com.quavaren.wallaby.data.FeedItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Transforms YouTube JSON data into a list of {@link FeedItem}. 
 *
 */
public class YouTubeJsonRequest extends JsonObjectRequest<List<FeedItem>> {

	public YouTubeJsonRequest(String url, int limit, Response.Listener<List<FeedItem>> listener, Response.ErrorListener errorListener) {
		// Sends a GET with no request body.
		super(Method.GET, url, null, listener, errorListener);
		_limit = limit;
	}

	private final int _limit;
	
	@Override
	protected List<FeedItem> createFromJsonObject(JSONObject response) throws JSONException {


		JSONArray items = response.getJSONArray("items"); //$NON-NLS-1$
		int count = items.length();
		ArrayList<FeedItem> rtn = new ArrayList<FeedItem>(count);
		for (int i = 0; i < count; i++) {
			JSONObject item = items.getJSONObject(i);
			JSONObject snippet = item.getJSONObject("snippet"); //$NON-NLS-1$
			String videoId = item.getJSONObject("id").getString("videoId");
			
			// The trailing "Z" in publishedAt is rewritten as "+0000" so the timestamp matches the
			// numeric-offset Z pattern passed with it.
			FeedItem feedItem = new FeedItem(videoId,
					 snippet.getString("title"), //$NON-NLS-1$
					"https://www.youtube.com/watch?v=" + videoId, //$NON-NLS-1$
					"yyyy-MM-dd'T'HH:mm:ss.SSSZ",  //$NON-NLS-1$
					snippet.getString("publishedAt").replaceAll("Z$", "+0000"),   //$NON-NLS-1$//$NON-NLS-2$
					null,
					snippet.getString("description"),  //$NON-NLS-1$
					null,
					snippet.getJSONObject("thumbnails").getJSONObject("default").getString("url")); //$NON-NLS-1$//$NON-NLS-2$
			rtn.add(feedItem);
		}
		
		Collections.sort(rtn);
		// A limit of zero or less keeps every item; with 10 items and limit 5, items 5 to 9 are
		// cleared in place.
		if (_limit > 0 && rtn.size() > _limit) {
			rtn.subList(_limit, rtn.size()).clear();
		}
		
		return rtn;
	}


}
