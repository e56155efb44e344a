/*
 * Abstract JSON request that decodes the body with the Content-Type charset, or PROTOCOL_CHARSET
 * when none is given. It parses the text as a single JSONObject and leaves building the typed
 * result to createFromJsonObject.
 */
package com.quavaren.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonObjectRequest<T> extends JsonRequest<T> {

	public JsonObjectRequest(int method, String url, String requestBody, Response.Listener<T> listener, Response.ErrorListener errorListener) {
		super(method, url, requestBody, listener, errorListener);
	}

	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		final Response<T> result;
		try {
			final String jsonString =
					new String(response.data,
							HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
			final JSONObject jsonObject = new JSONObject(jsonString);
			// A JSONException thrown by createFromJsonObject also becomes a ParseError. On success
			// the result carries the response's cache headers.
			result = Response.success(createFromJsonObject(jsonObject), HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		} catch (JSONException je) {
			return Response.error(new ParseError(je));
		}
		return result;
	}

	/**
	 * Subclasses map the parsed object to T and may throw JSONException to reject it.
	 */
	protected abstract T createFromJsonObject(JSONObject jsonObject) throws JSONException;
}
