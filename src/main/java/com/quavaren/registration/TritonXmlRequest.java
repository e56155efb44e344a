/*
 * A Volley request that sends a string body as UTF-8 XML and parses the response bytes with a
 * caller-supplied SAX DefaultHandler. parseNetworkResponse feeds the bytes through a fresh SAX
 * reader into that handler. On success it returns the same handler as the result, now holding
 * whatever the handler collected. deliverResponse passes that result to the listener. Any parse or
 * I/O failure becomes a ParseError that Volley sends to the error listener.
 */
package com.quavaren.registration;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Request implementation to upload an XML request body and parse an XML response.
 */
public class TritonXmlRequest extends Request<DefaultHandler> {
    /**
     * Evaluates to "application/xml; charset=utf-8", matching the encoding that getBody uses.
     */
    private static final String PROTOCOL_CONTENT_TYPE =
            String.format(Locale.US, "application/xml; charset=%s", "utf-8");

    private final Response.Listener<DefaultHandler> _listener;
    private final String _requestBody;
    /**
     * Acts both as the SAX content handler and as the parsed result delivered to the listener.
     */
    private final DefaultHandler _handler;

    public TritonXmlRequest(int method, String url, String requestBody, DefaultHandler handler,
                         Response.Listener<DefaultHandler> listener,
                         Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        _handler = handler;
        _listener = listener;
        _requestBody = requestBody;
    }

    @Override
    protected Response<DefaultHandler> parseNetworkResponse(NetworkResponse response) {
        Response<DefaultHandler> ret;
        try {
            // Passes the raw bytes to SAX. A charset named in the Content-Type header is used;
            // without one, the XML declaration or byte order mark determines the encoding.
            InputSource xmlSource = new InputSource(new ByteArrayInputStream(response.data));
            xmlSource.setEncoding(HttpHeaderParser.parseCharset(response.headers, null));

            // A new factory and parser are built for each response.
            final SAXParserFactory factory = SAXParserFactory.newInstance();
            final XMLReader xmlr = factory.newSAXParser().getXMLReader();
            // never load external entities referenced by the response
            xmlr.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    // Each external entity resolves to empty content, so parsing goes on without
                    // its text.
                    return new InputSource(new StringReader(""));
                }
            });
            xmlr.setContentHandler(_handler);
            xmlr.parse(xmlSource);

            // The cache entry is built from the response's HTTP caching headers.
            ret = Response.success(_handler, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            ret = Response.error(new ParseError(e));
        } catch (SAXException e) {
            ret = Response.error(new ParseError(e));
        } catch (ParserConfigurationException e) {
            ret = Response.error(new ParseError(e));
        } catch (IOException e) {
            ret = Response.error(new ParseError(e));
        }

        return ret;
    }

    @Override
    protected void deliverResponse(DefaultHandler response) {
        // Volley calls this only after parseNetworkResponse returned a success.
        _listener.onResponse(response);
    }

    @Override
    public String getBodyContentType() {
        return PROTOCOL_CONTENT_TYPE;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // Stays null when there is no request body, so no body is sent.
        byte[] ret = null;
        try {
            if (_requestBody != null)
                ret = _requestBody.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {}
        return ret;
    }
}
