/*
 * Signs each outgoing request with an HMAC-SHA1 and sends it in an Authorization header, next to a
 * User-Agent built from app, library and device fields. getHeaders first hashes the body (an empty
 * string when there is none) with SHA-1, base64-encodes it, and places it in a newline-separated
 * normalized string with the client key, device id, method, path and query, host and port. It then
 * HMACs that string with the client secret. Subclasses only parse responses, and parsed results go
 * to the listener given at construction. The queue that Volley passes to setRequestQueue is kept
 * for subclasses.
 */
package com.quavaren.volley;

import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyLog;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

abstract public class AuthRequest<T> extends Request<T> {
	private static final String PROTOCOL_CONTENT_TYPE = String.format("application/json; charset=%s", "utf-8");

	/**
	 * clientKey and deviceId appear both in the signed text and in the header. clientSecret serves
	 * only as the HMAC key, and the four name and version fields feed only the User-Agent.
	 */
	public static class AuthInfo {
		public AuthInfo(String clientKey, String clientSecret, String deviceId, String appName, String appVersion, String libraryName, String libraryVersion) {
			this.clientKey = clientKey;
			this.clientSecret = clientSecret;
			this.deviceId = deviceId;
			this.appName = appName;
			this.appVersion = appVersion;
			this.libraryName = libraryName;
			this.libraryVersion = libraryVersion;
		}

		public final String clientKey;
		public final String clientSecret;
		public final String deviceId;
		public final String appName;
		public final String appVersion;
		public final String libraryName;
		public final String libraryVersion;
	}

	private final AuthInfo _authInfo;
	private final Response.Listener<T> _listener;
	private final String _requestBody;
	private RequestQueue _requestQueue;

	public AuthRequest(AuthInfo authInfo, int method, String url, String requestBody, Response.Listener<T> listener, Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		this._authInfo = authInfo;
		this._listener = listener;
		this._requestBody = requestBody;

	}

	@Override
	protected abstract Response<T> parseNetworkResponse(NetworkResponse response);

	@Override
	protected void deliverResponse(T response) {
		_listener.onResponse(response);
	}

	@Override
	public String getBodyContentType() {
		return PROTOCOL_CONTENT_TYPE;
	}

	@Override
	public byte[] getBody() {
		// Stays null when there is no request body, so no body is sent; the encoding failure path
		// also returns null after logging.
		byte[] body = null;
		try {
			if (_requestBody != null) {
				body = _requestBody.getBytes("utf-8");
			}
		} catch (UnsupportedEncodingException uee) {
			VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", _requestBody, "utf-8");
		}
		return body;
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		final HashMap<String, String> headers = new HashMap<>(2);
		headers.put("User-Agent", makeUserAgent());

		// A null body is hashed as "", so every request carries a bodyhash. NO_WRAP keeps the
		// base64 text on one line, as a header value needs.
		final String bodyHash = Base64.encodeToString(sha1Hash(_requestBody != null ? _requestBody : ""), Base64.NO_WRAP);
		final String normalizedRequest = makeNormalizedRequest(bodyHash);
		// The body hash goes into both the signed text and the header, so the mac covers the body
		// without the body being resent.
		final String mac = Base64.encodeToString(sha1HmacHash(normalizedRequest, _authInfo.clientSecret), Base64.NO_WRAP);
		headers.put("Authorization", String.format(Locale.US, "JAAuth client_id=\"%s\",  device_id=\"%s\", bodyhash=\"%s\", mac=\"%s\"", _authInfo.clientKey, _authInfo.deviceId, bodyHash, mac));

		return headers;
	}

	@Override
	public Request<?> setRequestQueue(RequestQueue requestQueue) {
		// Volley calls this when the request is added to a queue, so getRequestQueue returns null
		// before that.
		_requestQueue = requestQueue;
		return super.setRequestQueue(requestQueue);
	}

	protected RequestQueue getRequestQueue() {
		return _requestQueue;
	}

	private String makeUserAgent() {
		// Yields a string shaped like "app/1.0 lib/2.0 (Android <release>; <model> Build/<id>)".
		return String.format(Locale.US, "%s/%s %s/%s (Android %s; %s Build/%s)", _authInfo.appName, _authInfo.appVersion, _authInfo.libraryName, _authInfo.libraryVersion, Build.VERSION.RELEASE, Build.MODEL, Build.ID);
	}

	private String makeNormalizedRequest(String bodyHash) {
		final Uri requestUri = Uri.parse(this.getUrl());
		final String method;
		// Turns Volley's int method constant into its verb; any value not listed, Method.GET
		// included, signs as "GET".
		switch (getMethod()) {
			case Method.POST:
				method = "POST";
				break;
			case Method.PUT:
				method = "PUT";
				break;
			case Method.DELETE:
				method = "DELETE";
				break;
			case Method.HEAD:
				method = "HEAD";
				break;
			case Method.OPTIONS:
				method = "OPTIONS";
				break;
			case Method.TRACE:
				method = "TRACE";
				break;
			case Method.PATCH:
				method = "PATCH";
				break;
			default:
				method = "GET";
		}
		final String query = requestUri.getEncodedQuery();
		// Keeps the path and query in encoded form; a URL with path /v1/items and query id=5 gives
		// "/v1/items?id=5", and one with no query gives just the path.
		final String uri = String.format(Locale.US, "%s%s", requestUri.getEncodedPath(), query != null ? "?" + requestUri.getEncodedQuery() : "");
		// Lowercasing with Locale.US makes the signed host independent of the URL's letter case
		// and of the device locale.
		final String host = requestUri.getHost().toLowerCase(Locale.US);
		// getPort returns -1 when the URL names no port, so the scheme's default is filled in: an
		// https URL with no port and one with an explicit :443 sign identically.
		int port = requestUri.getPort();
		if (port == -1) {
			if ("https".equalsIgnoreCase(requestUri.getScheme())) {
				port = 443;
			} else {
				port = 80;
			}
		}
		// Field order, the "\n" separators and the final newline are all part of the signed bytes,
		// and changing any of them changes every mac.
		return _authInfo.clientKey + "\n" + _authInfo.deviceId + "\n" + method + "\n" + uri + "\n" + host + "\n" + port + "\n" + bodyHash + "\n";
	}

	private static byte[] sha1Hash(String text) {
		final MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException nsae) {
			VolleyLog.wtf("No Such Algorithm while trying to create digest using %s", "SHA-1");
			return null;
		}
		digest.reset();
		// Uses the text's bytes in the platform default charset and returns the 20-byte SHA-1
		// digest.
		return digest.digest(text.getBytes());
	}

	private static byte[] sha1HmacHash(String text, String secret) {
		// The secret's raw bytes become the HMAC key.
		final SecretKeySpec key = new SecretKeySpec(secret.getBytes(), "HmacSHA1");
		final Mac mac;
		byte[] signature = null;
		try {
			mac = Mac.getInstance("HmacSHA1");
			mac.init(key);
		} catch (NoSuchAlgorithmException nsae) {
			VolleyLog.wtf("No Such Algorithm while trying to create mac using %s", "HmacSHA1");
			return null;
		} catch (InvalidKeyException ike) {
			VolleyLog.wtf("Invalid Key Specification while initializing mac");
			return null;
		}

		signature = mac.doFinal(text.getBytes());
		return signature;
	}
}
