/*
 * GET request that feeds the response body through a SAX reader into the caller's DefaultHandler,
 * then delivers that same handler as the result. On a connection or timeout failure it parses the
 * cached body for its URL into the same handler. If that succeeds, it wraps the handler in
 * VolleyErrorWithCachedResponse. The queue saved in setRequestQueue supplies that cache.
 */
package com.quavaren.volley;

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

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Request that parses the XML response into a {@link DefaultHandler}.
 */
public class DefaultHandlerXmlRequest extends Request<DefaultHandler> {

	private static final String TAG = DefaultHandlerXmlRequest.class.getSimpleName();

	/**
	 * Receives the parse events and is itself the delivered result, the very instance the caller
	 * passed in.
	 */
	private final DefaultHandler _handler;
	private final Response.Listener<DefaultHandler> _listener;
	private RequestQueue _requestQueue;

	public DefaultHandlerXmlRequest(String url, DefaultHandler handler, Response.Listener<DefaultHandler> listener, Response.ErrorListener errorListener) {
		super(Method.GET, url, errorListener);
		_listener = listener;
		_handler = handler;
	}

	@Override
	protected Response<DefaultHandler> parseNetworkResponse(NetworkResponse response) {
		try {
			// A new reader is built for every parse, including the cache fallback.
			final XMLReader xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
			// Keep external entities from being resolved
			try {
				xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException ignored) {
				// parser doesn't support these features
			}
			xmlReader.setContentHandler(_handler);
			final InputSource inputSource = new InputSource(new ByteArrayInputStream(response.data));
			// Charset from the Content-Type header; without one, the parser detects it from
			// the document.
			inputSource.setEncoding(HttpHeaderParser.parseCharset(response.headers, null));
			xmlReader.parse(inputSource);
		} catch (SAXException exception) {
			Log.e(TAG, "SAXException parsing data: " + exception.getMessage());
			// Each failure becomes a ParseError; a Response.error has a null result, which
			// parseNetworkError checks.
			return Response.error(new ParseError(exception));
		} catch (ParserConfigurationException exception) {
			Log.e(TAG, "ParserConfigurationException parsing data: " + exception.getMessage());
			return Response.error(new ParseError(exception));
		} catch (IOException exception) {
			Log.e(TAG, "IOException parsing data: " + exception.getMessage());
			return Response.error(new ParseError(exception));
		}
		// Cache headers are taken from the response, so Volley can store the body for later
		// fallback.
		return Response.success(_handler, HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	protected VolleyError parseNetworkError(VolleyError volleyError) {
		// Only connection and timeout failures fall back to the cache; other errors are returned
		// as they are.
		if (volleyError instanceof NoConnectionError || volleyError instanceof TimeoutError) {
			final Cache cache = _requestQueue.getCache();
			final Cache.Entry entry = cache.get(getUrl());
			if (entry != null && entry.data != null) {
				final Response<DefaultHandler> response = parseNetworkResponse(new NetworkResponse(entry.data, entry.responseHeaders));
				if (response.result != null) {
					// The caller reads the handler from the error's response field and casts it
					// back.
					volleyError = new VolleyErrorWithCachedResponse(volleyError, response.result);
				}
			}
		}
		return volleyError;
	}

	@Override
	protected void deliverResponse(DefaultHandler response) {
		_listener.onResponse(response);
	}

	@Override
	public Request<?> setRequestQueue(RequestQueue requestQueue) {
		_requestQueue = requestQueue;
		return super.setRequestQueue(requestQueue);
	}
}
