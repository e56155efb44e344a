/*
 * Opens radio URLs that may be playlists, then streams through a wrapped HttpDataSource. On the
 * first open only, it resolves a list of candidate URLs: an HLS address is used as-is, otherwise
 * the URL is fetched with OkHttp, classified by Content-Type then extension, and parsed as PLS or
 * M3U, or else kept as the only candidate. open then tries candidates in order with the wrapped
 * source and returns the first that succeeds; read, close, getUri and getResponseHeaders all go
 * straight to the wrapped source. Request properties are stored here and on the wrapped source.
 */
package com.quavaren.media.exo;

import android.net.Uri;
import android.util.Log;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.CacheControl;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * A {@link HttpDataSource} intended for internet radio streaming endpoints
 *
 * <p/>This implementation can connect to an HTTP URI pointing to a playlist file (``*.pls``, ``*.m3u``)
 * or pointing to the audio stream itself. In the playlist case, the first listed entry
 * that opens successfully will be played. If all entries in the playlist fail,
 * {@link HttpDataSourceException} is thrown.
 *
 */
public class PlaylistHttpDataSource implements HttpDataSource {

    private static final String TAG = PlaylistHttpDataSource.class.getSimpleName();
    private final OkHttpClient _okHttpClient;
    private final String _userAgent;
    private final CacheControl _cacheControl;
    private final HttpDataSource _wrappedDataSource;
    /**
     * Guarded by its own lock; it feeds the headers of the playlist fetch and is replayed onto the
     * wrapped source in makeRequest.
     */
    private final HashMap<String, String> requestProperties;
    /**
     * Filled once per instance; close does not clear it or _currentItem.
     */
    private final List<String> _playlistItems;
    private DataSpec _dataSpec;
    /**
     * INDEX_UNSET means the list is not yet resolved; afterwards it is the index of the candidate
     * being tried, so a later open starts again at the last item that opened instead of refetching
     * the playlist.
     */
    private int _currentItem = C.INDEX_UNSET;

    /**
     * Matched against type/subtype only, so parameters such as a charset in the Content-Type
     * header do not prevent a match.
     */
    private static final String[] MIME_TYPE_PLS = new String[] {"audio/x-scpls"};
    private static final String[] MIME_TYPE_M3U = new String[]{"audio/x-mpegurl", "audio/mpegurl", "application/x-mpegurl",
            "application/mpegurl"};

    private static final int TYPE_PLS_PLAYLIST = 1;
    private static final int TYPE_M3U_PLAYLIST = 2;
    private static final int TYPE_OTHER = 3;

    public PlaylistHttpDataSource(OkHttpClient okHttpClient, String userAgent, CacheControl cacheControl, HttpDataSource wrappedDataSource) {
        this._okHttpClient = Assertions.checkNotNull(okHttpClient);
        this._userAgent = Assertions.checkNotNull(userAgent);
        this._cacheControl = cacheControl;
        this.requestProperties = new HashMap<String, String>();
        this._wrappedDataSource = Assertions.checkNotNull(wrappedDataSource);

        _playlistItems = new ArrayList<>();
    }

    /**
     * Looks only at the end of the whole string and is case-sensitive, so ".PLS" or a query string
     * after the extension gives false.
     */
    public static boolean inferIsPlaylist(String targetURI) {
        return targetURI != null && (targetURI.endsWith(".pls") || targetURI.endsWith(".m3u"));
    }

    @Override
    public Uri getUri() {
        return _wrappedDataSource.getUri();
    }

    @Override
    public void setRequestProperty(String name, String value) {
        Assertions.checkNotNull(name);
        Assertions.checkNotNull(value);
        synchronized (requestProperties) {
            requestProperties.put(name, value);
        }
        _wrappedDataSource.setRequestProperty(name, value);
    }

    @Override
    public void clearRequestProperty(String name) {
        Assertions.checkNotNull(name);
        synchronized (requestProperties) {
            requestProperties.remove(name);
        }
        _wrappedDataSource.clearRequestProperty(name);
    }

    @Override
    public void clearAllRequestProperties() {
        synchronized (requestProperties) {
            requestProperties.clear();
        }
        _wrappedDataSource.clearAllRequestProperties();
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return _wrappedDataSource.getResponseHeaders();
    }

    @Override
    public long open(DataSpec dataSpec) throws HttpDataSourceException {

        _dataSpec = dataSpec;

        if (_currentItem == C.INDEX_UNSET) {
            // HLS URLs are not fetched here; the URL becomes the single candidate for the wrapped
            // source.
            if (Util.inferContentType(dataSpec.uri.getLastPathSegment()) == C.TYPE_HLS) {
                _playlistItems.add(dataSpec.uri.toString());
                _currentItem = 0;
            } else {

                Request request = makeRequest(dataSpec);
                Reader reader;
                Response response;
                try {
                    response = _okHttpClient.newCall(request).execute();
                    // The reader is taken before the status check; on failure the body is closed
                    // below without being read.
                    reader = response.body().charStream();
                } catch (IOException e) {
                    throw new HttpDataSourceException("Unable to connect to " + dataSpec.uri.toString(),
                            e, dataSpec, HttpDataSourceException.TYPE_OPEN);
                }

                // Check for a valid response code.
                int responseCode = response.code();
                // A non-2xx status leaves _currentItem unset, so a later open fetches the playlist
                // again.
                if (!response.isSuccessful()) {
                    Map<String, List<String>> headers = response.headers().toMultimap();
                    response.body().close();
                    throw new InvalidResponseCodeException(responseCode, headers, dataSpec);
                }
                // Determine the playlist type.

                MediaType contentType = response.body().contentType();

                switch (inferType(dataSpec, contentType)) {
                    case TYPE_PLS_PLAYLIST:
                        try {
                            // If parsing throws, _currentItem stays unset and the exception is
                            // reported as an open failure.
                            parsePls(reader);
                            // A playlist with no usable entries leaves the list empty, so the loop
                            // below is skipped and the final exception is thrown.
                            _currentItem = 0;
                        } catch (IOException e) {
                            response.body().close();
                            throw new HttpDataSourceException("Error while parsing pls playlist: " + dataSpec.uri.toString(),
                                    e, dataSpec, HttpDataSourceException.TYPE_OPEN);
                        }
                        break;
                    case TYPE_M3U_PLAYLIST:
                        try {
                            parseM3u(reader);
                            _currentItem = 0;
                        } catch (IOException e) {
                            response.body().close();
                            throw new HttpDataSourceException("Error while parsing m3u playlist: " + dataSpec.uri.toString(),
                                    e, dataSpec, HttpDataSourceException.TYPE_OPEN);
                        }
                        break;
                    case TYPE_OTHER:
                    default:
                        // The body is closed unread and the same URL is handed to the wrapped
                        // source, so it is requested a second time as a stream.
                        response.body().close();
                        Log.d(TAG, "Unknown playlist format at " + dataSpec.uri.toString() + ", will try to open as stream.");
                        _playlistItems.add(dataSpec.uri.toString());
                        _currentItem = 0;
                }
            }
        }

        // Example: with three candidates where the first fails and the second opens, open returns
        // the second's result and _currentItem becomes 1. Only HttpDataSourceException advances to
        // the next candidate; other exceptions leave open at once.
        while (_currentItem < _playlistItems.size()) {
            try {
                return _wrappedDataSource.open(makeDataSpec());
            } catch (HttpDataSourceException ex) {
                Log.i(TAG, "Exception opening playlist item " +_currentItem + ": "+ _playlistItems.get(_currentItem), ex);
                ++_currentItem;
            }
        }

        // Reached when the list is empty or every candidate failed; _currentItem then equals the
        // list size, so later opens land here without retrying.
        throw new HttpDataSourceException("Unable to connect to any item in " + dataSpec.uri.toString(), dataSpec, HttpDataSourceException.TYPE_OPEN);
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws HttpDataSourceException {
        return _wrappedDataSource.read(buffer, offset, readLength);
    }

    @Override
    public void close() throws HttpDataSourceException {
        _wrappedDataSource.close();
    }

    /**
     * Besides building the playlist request, this copies each stored property onto the wrapped
     * source; header() replaces values of the same name, so a User-Agent property overrides the
     * one added above.
     */
    private Request makeRequest(DataSpec dataSpec) {
        HttpUrl url = HttpUrl.parse(dataSpec.uri.toString());
        Request.Builder builder = new Request.Builder()
                .url(url)
                .addHeader("User-Agent", _userAgent);
        if (_cacheControl != null) {
            builder.cacheControl(_cacheControl);
        }

        synchronized (requestProperties) {
            for (Map.Entry<String, String> property : requestProperties.entrySet()) {
                builder.header(property.getKey(), property.getValue());
                _wrappedDataSource.setRequestProperty(property.getKey(), property.getValue());
            }
        }

        return builder.build();
    }

    /**
     * Keeps every field of the spec given to open except the URI, which becomes the current
     * candidate; open always sets _currentItem before calling this, so the null branch is not
     * reached from there.
     */
    private DataSpec makeDataSpec() {
        return _currentItem == C.INDEX_UNSET ? null
                : new DataSpec(Uri.parse(_playlistItems.get(_currentItem)), _dataSpec.postBody, _dataSpec.absoluteStreamPosition,
                    _dataSpec.position, _dataSpec.length, _dataSpec.key, _dataSpec.flags);
    }

    private void parsePls(Reader reader) throws IOException {
        BufferedReader br = new BufferedReader(reader);
        String line;
        while ((line = br.readLine()) != null) {
            Matcher matcher = PATTERN_PLS.matcher(line);
            if (matcher.matches()) {
                _playlistItems.add(matcher.group(1));
            }
        }
    }

    /**
     * Each non-empty line not starting with # is taken as a URL verbatim, so #EXTINF lines are
     * skipped and surrounding spaces are kept.
     */
    private void parseM3u(Reader reader) throws IOException {
        BufferedReader br = new BufferedReader(reader);
        String line;
        while ((line = br.readLine()) != null) {
            if (line.length() > 0 && !line.startsWith("#")) {
                _playlistItems.add(line);
            }
        }
    }

    private static final Pattern PATTERN_PLS = Pattern.compile("^File\\d+=(.*)$", Pattern.CASE_INSENSITIVE);

    /**
     * The Content-Type header wins over the extension: a .m3u path served as audio/x-scpls is
     * parsed as PLS.
     */
    private static int inferType(DataSpec dataSpec, MediaType mimeType) {
        // Check the Content-Type header.
        if (mimeType != null) {
            String type = mimeType.type() + "/" + mimeType.subtype();
            for (String toCompare : MIME_TYPE_PLS) {
                if (toCompare.equals(type)) {
                    return TYPE_PLS_PLAYLIST;
                }
            }
            for (String toCompare : MIME_TYPE_M3U) {
                if (toCompare.equals(type)) {
                    return TYPE_M3U_PLAYLIST;
                }
            }
        }
        // Check the extension.
        String path = dataSpec.uri.getLastPathSegment();
        // A URI with no path segment, or one not ending in .pls or .m3u (case-sensitive), is
        // treated as a direct stream.
        if (path == null) {
            return TYPE_OTHER;
        } else if (path.endsWith(".pls")) {
            return TYPE_PLS_PLAYLIST;
        } else if (path.endsWith(".m3u")) {
            return TYPE_M3U_PLAYLIST;
        } else {
            return TYPE_OTHER;
        }
    }

}
