/*
 * Abstract SAX request that parses the body with one or more XmlItemHandlers and turns one of them
 * into the typed result through createFromXmlHandler. If the list is empty, a subclass may supply
 * a handler from createXmlItemHandlerInBackground; that handler then replaces the list for later
 * parses. With several handlers, each one parses the same bytes in turn until one collects items.
 * With exactly one, surrounding quotes are stripped from a header-derived charset. Connection and
 * timeout failures re-parse the cached body for the URL, and the result is wrapped by
 * createErrorWithData.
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
import com.quavaren.xml.XmlItemHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

abstract public class XmlRequest<T> extends Request<T> {

	private static final String TAG = XmlRequest.class.getSimpleName();

	/**
	 * Matches a value held in a single pair of double quotes with none inside, so "\"utf-8\""
	 * becomes utf-8; only the single-handler path uses it.
	 */
	private static final Pattern EXTRA_QUOTES_PATTERN = Pattern.compile("^\"([^\"]+)\"$");

	/**
	 * Not final, because an empty list is replaced by the handler the subclass supplies.
	 */
	private List<XmlItemHandler> _xmlItemHandlers;
	private final Response.Listener<T> _listener;
	private RequestQueue _requestQueue;

	public XmlRequest(int method, String url, XmlItemHandler xmlItemHandler, Response.Listener<T> listener, Response.ErrorListener errorListener) {
		this(method, url, Collections.singletonList(xmlItemHandler), listener, errorListener);
	}

	public XmlRequest(int method, String url, List<XmlItemHandler> xmlItemHandlers, Response.Listener<T> listener, Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		_listener = listener;
		_xmlItemHandlers = xmlItemHandlers;
	}

	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		String encoding = null;
		XMLReader xmlReader;
		XmlItemHandler xmlItemHandler;

		// The replacement is stored, so later parses, including the cache fallback, reuse that
		// handler instead of asking again.
		if (_xmlItemHandlers.size() == 0) {
			xmlItemHandler = createXmlItemHandlerInBackground();
			if (xmlItemHandler == null) {
				return Response.error(new VolleyError("No XML Handler"));
			}
			_xmlItemHandlers = Collections.singletonList(xmlItemHandler);
		}

		try {
			// One reader serves every handler in this call; only its content handler is swapped.
			xmlReader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		} catch (SAXException exception) {
			Log.e(TAG, "SAXException parsing data: " + exception.getMessage());
			return Response.error(new ParseError(exception));
		} catch (ParserConfigurationException exception) {
			Log.e(TAG, "ParserConfigurationException parsing data: " + exception.getMessage());
			return Response.error(new ParseError(exception));
		}

		// Keep external entities from being resolved
		try {
			xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException ignored) {
			// parser doesn't support these features
		}

		// Reached with two or more handlers, since an empty list was replaced above.
		if (_xmlItemHandlers.size() != 1) {
			xmlItemHandler = null;
			String thisEncoding;
			for (XmlItemHandler thisXmlItemHandler : _xmlItemHandlers) {
				thisEncoding = thisXmlItemHandler.getCustomEncoding();

				if (thisEncoding == null) {
					// Each handler uses its own custom encoding, or else the header charset with
					// its own default. Quotes are not stripped on this path.
					thisEncoding = HttpHeaderParser.parseCharset(response.headers, thisXmlItemHandler.getDefaultCharset());
				}
				// Either way, encoding ends up equal to this handler's encoding apart from letter
				// case.
				if (!thisEncoding.equalsIgnoreCase(encoding)) {
					encoding = thisEncoding;
				}
				try {
					xmlReader.setContentHandler(thisXmlItemHandler);
					// A fresh stream each time, because the previous parse consumed the last one.
					final InputSource inputSource = new InputSource(new ByteArrayInputStream(response.data));
					inputSource.setEncoding(encoding);
					xmlReader.parse(inputSource);
				} catch (SAXException exception) {
					Log.e(TAG, "SAXException parsing data: " + exception.getMessage());
					return Response.error(new ParseError(exception));
				} catch (IOException exception) {
					Log.e(TAG, "IOException parsing data: " + exception.getMessage());
					return Response.error(new ParseError(exception));
				}
				xmlItemHandler = thisXmlItemHandler;
				// The first handler whose size() is above zero wins, and later handlers are not
				// parsed. With handlers A and B, if A collects 0 items and B collects 3, B is
				// used.
				if (xmlItemHandler.size() > 0) {
					return Response.success(createFromXmlHandler(xmlItemHandler), HttpHeaderParser.parseCacheHeaders(response));
				}
			}
			if (xmlItemHandler != null) {
				// No handler collected items, so the last one tried is used, giving a result built
				// from an empty handler.
				return Response.success(createFromXmlHandler(xmlItemHandler), HttpHeaderParser.parseCacheHeaders(response));
			} else {
				return Response.error(new VolleyError("No Handler."));
			}
		} else {
			xmlItemHandler = _xmlItemHandlers.get(0);

			// A custom encoding is used exactly as given; only the header-derived charset is
			// unquoted.
			encoding = xmlItemHandler.getCustomEncoding();
			if (encoding == null) {
				encoding = HttpHeaderParser.parseCharset(response.headers, xmlItemHandler.getDefaultCharset());
				final Matcher matcher = EXTRA_QUOTES_PATTERN.matcher(encoding);
				if (matcher.matches()) {
					encoding = matcher.group(1);
				}
			}

			try {
				xmlReader.setContentHandler(xmlItemHandler);
				final InputSource inputSource = new InputSource(new ByteArrayInputStream(response.data));
				inputSource.setEncoding(encoding);
				xmlReader.parse(inputSource);
			} catch (SAXException exception) {
				Log.e(TAG, "SAXException parsing data: " + exception.getMessage());
				return Response.error(new ParseError(exception));
			} catch (IOException exception) {
				Log.e(TAG, "IOException parsing data: " + exception.getMessage());
				return Response.error(new ParseError(exception));
			}
		}

		return Response.success(createFromXmlHandler(xmlItemHandler), HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	protected VolleyError parseNetworkError(VolleyError volleyError) {
		if (volleyError instanceof NoConnectionError || volleyError instanceof TimeoutError) {
			final Cache cache = _requestQueue.getCache();
			final Cache.Entry entry = cache.get(getUrl());
			if (entry != null && entry.data != null) {
				// Cached data takes the same handler selection as live data, so a subclass handler
				// created earlier is reused.
				final Response<T> response = parseNetworkResponse(new NetworkResponse(entry.data, entry.responseHeaders));
				if (response.result != null) {
					// Subclasses may override createErrorWithData to use their own error type for
					// the cached result.
					volleyError = createErrorWithData(volleyError, response.result);
				}
			}
		}
		return volleyError;
	}

	@Override
	protected void deliverResponse(T response) {
		_listener.onResponse(response);
	}

	@Override
	public Request<?> setRequestQueue(RequestQueue requestQueue) {
		_requestQueue = requestQueue;
		return super.setRequestQueue(requestQueue);
	}

	protected XmlItemHandler createXmlItemHandlerInBackground() {
		// With this default, a request built with an empty handler list fails with "No XML
		// Handler".
		return null;
	}

	protected VolleyError createErrorWithData(VolleyError volleyError, T response) {
		return new VolleyErrorWithCachedResponse(volleyError, response);
	}

	/**
	 * Builds the delivered result from whichever handler parseNetworkResponse selected.
	 */
	abstract protected T createFromXmlHandler(XmlItemHandler xmlItemHandler);
}
