/*
 * Fetches a stream over HTTP for ExoPlayer, making one OkHttp call per open. open builds the
 * request, runs it on the calling thread, and rejects failed status codes and any content type the
 * predicate refuses. It then reads icy-metaint and wraps the body, so that read sees only the
 * audio bytes. read and close work on that wrapped stream and on the response kept from open, so
 * the calls go open, then any number of reads, then close. Request properties live in a map that
 * callers may change from other threads. The transfer listener hears the start, the byte counts
 * and the end of each transfer.
 */
package com.quavaren.media.exo;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Predicate;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.CacheControl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * An OkHttp {@link HttpDataSource} for SHOUTcast/Icecast streams. It asks the server for in-band
 * metadata ({@code Icy-MetaData: 1}) and, when the response names an {@code icy-metaint}, reads the
 * body through an {@link IcyInputStream}, which strips the metadata blocks and hands them to the
 * listener on the given handler's thread.
 */
public class IcyHttpDataSource implements HttpDataSource {

    private final OkHttpClient _okHttpClient;
    private final String _userAgent;
    /**
     * The predicate, transfer listener, cache control, handler and metadata listener may each be
     * null; every use of them checks for null first.
     */
    private final Predicate<String> _contentTypePredicate;
    private final TransferListener<? super DataSource> _transferListener;
    private final CacheControl _cacheControl;
    private final Handler _handler;
    private final IcyInputStream.IcyMetadataListener _metadataListener;
    /**
     * Written by the three setters and read by makeRequest, each inside a lock on the map itself.
     */
    private final HashMap<String, String> _requestProperties = new HashMap<>();

    /**
     * Kept from open so that read can attach it to the exceptions it throws.
     */
    private DataSpec _dataSpec;
    /**
     * Still set after close, so getUri and getResponseHeaders keep answering for the last
     * response; it is null only until the first execute succeeds.
     */
    private Response _response;
    private IcyInputStream _inputStream;
    /**
     * True only between an open that passed every check and the next close, so each
     * onTransferStart is paired with exactly one onTransferEnd.
     */
    private boolean _opened;

    public IcyHttpDataSource(OkHttpClient okHttpClient, String userAgent, Predicate<String> contentTypePredicate,
                             TransferListener<? super DataSource> transferListener, CacheControl cacheControl,
                             Handler handler, IcyInputStream.IcyMetadataListener metadataListener) {
        _okHttpClient = okHttpClient;
        _userAgent = userAgent;
        _contentTypePredicate = contentTypePredicate;
        _transferListener = transferListener;
        _cacheControl = cacheControl;
        _handler = handler;
        _metadataListener = metadataListener;
    }

    @Override
    public Uri getUri() {
        // This is the URL of the request that produced the response, so after a redirect followed
        // by OkHttp it is the redirected URL rather than the DataSpec's URI.
        return _response == null ? null : Uri.parse(_response.request().url().toString());
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return _response == null ? null : _response.headers().toMultimap();
    }

    @Override
    public void setRequestProperty(String name, String value) {
        synchronized (_requestProperties) {
            _requestProperties.put(name, value);
        }
    }

    @Override
    public void clearRequestProperty(String name) {
        synchronized (_requestProperties) {
            _requestProperties.remove(name);
        }
    }

    @Override
    public void clearAllRequestProperties() {
        synchronized (_requestProperties) {
            _requestProperties.clear();
        }
    }

    @Override
    public long open(DataSpec dataSpec) throws HttpDataSourceException {
        _dataSpec = dataSpec;
        try {
            // execute blocks until the headers arrive; only connection errors reach the catch,
            // while HTTP error statuses come back as an ordinary response.
            _response = _okHttpClient.newCall(makeRequest(dataSpec)).execute();
        } catch (IOException e) {
            throw new HttpDataSourceException("Unable to connect to " + dataSpec.uri.toString(), e,
                    dataSpec, HttpDataSourceException.TYPE_OPEN);
        }

        int responseCode = _response.code();
        if (!_response.isSuccessful()) {
            // The headers are copied out before the body is closed, so the exception can still
            // carry them.
            Map<String, List<String>> headers = _response.headers().toMultimap();
            closeQuietly();
            throw new InvalidResponseCodeException(responseCode, headers, dataSpec);
        }

        MediaType mediaType = _response.body().contentType();
        String contentType = mediaType != null ? mediaType.toString() : null;
        // When the server sends no Content-Type, the predicate is asked about null.
        if (_contentTypePredicate != null && !_contentTypePredicate.evaluate(contentType)) {
            closeQuietly();
            throw new InvalidContentTypeException(contentType, dataSpec);
        }

        // Without icy-metaint the server sends no metadata, and a metaInt of 0 passes every byte.
        int metaInt = 0;
        String metaIntHeader = _response.header("icy-metaint");
        if (metaIntHeader != null) {
            try {
                // Surrounding spaces are trimmed, so " 16000 " gives 16000; text that is not a
                // number falls back to 0.
                metaInt = Integer.parseInt(metaIntHeader.trim());
            } catch (NumberFormatException e) {
                metaInt = 0;
            }
        }
        try {
            _inputStream = new IcyInputStream(_response.body().byteStream(), makeMetadataListener(), metaInt);
        } catch (IOException e) {
            closeQuietly();
            throw new HttpDataSourceException(e, dataSpec, HttpDataSourceException.TYPE_OPEN);
        }

        // Set only once every check has passed; the failure paths above close the body themselves,
        // and close will later skip them because this flag stayed false.
        _opened = true;
        if (_transferListener != null) {
            _transferListener.onTransferStart(this, dataSpec);
        }
        // The body's length counts the metadata blocks too, so it is the audio's length only when
        // there are none.
        return metaInt <= 0 ? _response.body().contentLength() : C.LENGTH_UNSET;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws HttpDataSourceException {
        int read;
        try {
            read = _inputStream.read(buffer, offset, readLength);
        } catch (IOException e) {
            throw new HttpDataSourceException(e, _dataSpec, HttpDataSourceException.TYPE_READ);
        }
        // The wrapped stream signals its end with -1, which is turned into the value ExoPlayer
        // expects at the end of input.
        if (read == -1) {
            return C.RESULT_END_OF_INPUT;
        }
        if (_transferListener != null) {
            // This counts what read returned, which is the bytes left after the metadata was taken
            // out, not the bytes that came over the wire.
            _transferListener.onBytesTransferred(this, read);
        }
        return read;
    }

    /**
     * Does nothing unless open succeeded since the last close.
     */
    @Override
    public void close() throws HttpDataSourceException {
        if (_opened) {
            // Cleared first, so a second close does nothing and onTransferEnd fires only once per
            // open.
            _opened = false;
            closeQuietly();
            if (_transferListener != null) {
                _transferListener.onTransferEnd(this);
            }
        }
    }

    private Request makeRequest(DataSpec dataSpec) {
        Request.Builder builder = new Request.Builder()
                .url(dataSpec.uri.toString())
                .header("User-Agent", _userAgent)
                .header("Icy-MetaData", "1");
        if (_cacheControl != null) {
            builder.cacheControl(_cacheControl);
        }
        // A Range header is sent only for a non-zero start or a known length; position 0 with no
        // length asks for the whole stream.
        if (dataSpec.position != 0 || dataSpec.length != C.LENGTH_UNSET) {
            String rangeRequest = "bytes=" + dataSpec.position + "-";
            if (dataSpec.length != C.LENGTH_UNSET) {
                // The end byte is inclusive: position 100 with length 50 gives bytes=100-149,
                // while position 100 with no length gives bytes=100-.
                rangeRequest += (dataSpec.position + dataSpec.length - 1);
            }
            builder.header("Range", rangeRequest);
        }
        // These are added last, and header replaces earlier values, so a property named
        // User-Agent, Icy-MetaData or Range overrides the one set above.
        synchronized (_requestProperties) {
            for (Map.Entry<String, String> property : _requestProperties.entrySet()) {
                builder.header(property.getKey(), property.getValue());
            }
        }
        return builder.build();
    }

    /**
     * IcyInputStream calls its listener on the reading thread; the metadata is handed on to the
     * handler's thread, or given on the reading thread when there is no handler.
     */
    private IcyInputStream.IcyMetadataListener makeMetadataListener() {
        // A null listener comes back as null, so the stream gets no listener at all.
        if (_metadataListener == null || _handler == null) {
            return _metadataListener;
        }
        return new IcyInputStream.IcyMetadataListener() {
            @Override
            public void onMetadataReceived(final String message, final Map<String, String> metadata) {
                // Each metadata block posts its own Runnable, and a Handler runs posts in order,
                // so the listener receives blocks in the order they were read.
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        _metadataListener.onMetadataReceived(message, metadata);
                    }
                });
            }
        };
    }

    private void closeQuietly() {
        // _response is null only when no execute has succeeded yet, and then there is no body to
        // close.
        if (_response != null) {
            _response.body().close();
        }
    }
}
