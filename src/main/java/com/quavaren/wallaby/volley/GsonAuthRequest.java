/*
 * Performs an authenticated request whose JSON reply is deserialized with Gson into the class
 * given at construction. Each request builds its own Gson with BenNamingStrategy and the supplied
 * custom deserializers. When the network is unreachable or times out, the cached reply for the
 * same URL is parsed and handed back inside the error instead.
 */
package com.quavaren.wallaby.volley;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.quavaren.volley.AuthRequest;
import com.quavaren.volley.VolleyErrorWithCachedResponse;

import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * A Gson-based Volley request that requires authentication
 *
 * @param <T> the expected type for deserialization
 */
@SuppressWarnings("JavaDoc")
public class GsonAuthRequest<T> extends AuthRequest<T> {
	private final Gson _gson;
	private final Class<T> _clazz;

	public GsonAuthRequest(Class<T> clazz,
	                       List<GsonCustomDeserializer<?>> customDeserializers,
	                       AuthInfo authInfo, int method, String url, String requestBody,
	                       com.android.volley.Response.Listener<T> listener,
	                       com.android.volley.Response.ErrorListener errorListener) {
		super(authInfo, method, url, requestBody, listener, errorListener);
		GsonBuilder builder = new GsonBuilder().setFieldNamingStrategy(new BenNamingStrategy());
		for (GsonCustomDeserializer<?> deserializer : customDeserializers) {
			// Each deserializer is registered for the type it reports through getType().
			builder.registerTypeAdapter(deserializer.getType(), deserializer);
		}
		_gson = builder.create();
		_clazz = clazz;
	}

	@Override
	protected com.android.volley.Response<T> parseNetworkResponse(NetworkResponse response) {
		Response<T> result;
		try {
			String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
			// The charset comes from the response headers, and malformed JSON becomes a
			// ParseError.
			result = Response.success(_gson.fromJson(json, _clazz), HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			result = Response.error(new ParseError(e));
		} catch (JsonSyntaxException je) {
			result = Response.error(new ParseError(je));
		}
		return result;
	}

	@Override
	protected VolleyError parseNetworkError(VolleyError volleyError) {
		// Only connectivity and timeout failures try the cache; every other error passes through
		// unchanged.
		if (volleyError instanceof NoConnectionError || volleyError instanceof TimeoutError) {
			Cache cache = getRequestQueue().getCache();
			// The cache entry is looked up by this request's URL.
			Cache.Entry entry = cache.get(getUrl());
			if (entry != null && entry.data != null) {
				com.android.volley.Response<T> response =
						parseNetworkResponse(new NetworkResponse(entry.data, entry.responseHeaders));
				// A cached body that fails to parse gives a Response with a null result, so the
				// original error is returned.
				if (response.result != null) {
					return new VolleyErrorWithCachedResponse(volleyError, response.result);
				}
			}
		}
		return volleyError;
	}
}
