package com.quavaren.volley;

import android.graphics.Bitmap;
import android.support.v4.util.ArrayMap;
import android.util.Log;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;

import java.net.HttpURLConnection;
import java.util.Map;

public class CacheImageRequest extends ImageRequest {
	private final Response.Listener<Bitmap> _listener;
	private final int _maxWidth;
	private final int _maxHeight;
	private final ImageView.ScaleType _scaleType;
	private final Bitmap.Config _decodeConfig;
	private RequestQueue _requestQueue;

	public CacheImageRequest(String url, Response.Listener<Bitmap> listener, int maxWidth, int maxHeight, ImageView.ScaleType scaleType, Bitmap.Config decodeConfig, Response.ErrorListener errorListener) {
		super(url, listener, maxWidth, maxHeight, scaleType, decodeConfig, errorListener);
		_listener = listener;
		_maxWidth = maxWidth;
		_maxHeight = maxHeight;
		_scaleType = scaleType;
		_decodeConfig = decodeConfig;
	}

	@Override
	public Request<?> setRequestQueue(RequestQueue requestQueue) {
		_requestQueue = requestQueue;
		return super.setRequestQueue(requestQueue);
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		final Map<String, String> superHeaders = super.getHeaders();
		// Capacity is one larger than the base headers, leaving room for Accept.
		final ArrayMap<String, String> headers = new ArrayMap<>(superHeaders == null ? 1 : superHeaders.size() + 1);
		if (superHeaders != null) {
			headers.putAll(superHeaders);
		}
		// Put after putAll, so this Accept value replaces any that the base headers held.
		headers.put("Accept", "image/*");
		return headers;
	}

	@Override
	protected VolleyError parseNetworkError(VolleyError volleyError) {
		// Only connection and timeout failures use the cache; other errors pass through unchanged.
		if (volleyError instanceof NoConnectionError || volleyError instanceof TimeoutError) {
			final Cache cache = _requestQueue.getCache();
			final Cache.Entry entry = cache.get(getUrl());
			if (entry != null && entry.data != null) {
				// Cached bytes go through the normal decode path, so the same size limits and
				// config apply. If decoding yields no bitmap, the original error is kept.
				final Response<Bitmap> response = parseNetworkResponse(new NetworkResponse(entry.data, entry.responseHeaders));
				if (response.result != null) {
					volleyError = new CacheImageVolleyError(volleyError, response.result);
				}
			}
		}
		return volleyError;
	}

	// Follows 301/302/303 redirects by queueing a new request for the Location header.
	@Override
	public void deliverError(VolleyError error) {
		// Only a server error that carries a response can redirect. The new request keeps this
		// one's tag, so cancelling by tag reaches it too, and the early return keeps the error
		// listener from firing.
		if (error instanceof ServerError && error.networkResponse != null) {
			int status = error.networkResponse.statusCode;
			if (status == HttpURLConnection.HTTP_MOVED_PERM || status == HttpURLConnection.HTTP_MOVED_TEMP || status == HttpURLConnection.HTTP_SEE_OTHER) {
				final String location = error.networkResponse.headers.get("Location");
				Log.d(CacheImageRequest.class.getSimpleName(), "Redirected from " + getUrl() + " to " + location);
				final CacheImageRequest newRequest = new CacheImageRequest(location, _listener, _maxWidth, _maxHeight, _scaleType, _decodeConfig, getErrorListener());
				newRequest.setTag(getTag());
				_requestQueue.add(newRequest);
				return;
			}
		}
		super.deliverError(error);
	}
}
