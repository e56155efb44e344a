/*
 * Supplies PlaylistHttpDataSource instances to the player: each createDataSource call asks the
 * wrapped factory for a new inner source and wraps it with this factory's client, user agent and
 * optional cache control. Because a playlist source resolves its candidate list only once, every
 * new source starts with an unresolved list.
 */
package com.quavaren.media.exo;

import com.google.android.exoplayer2.upstream.HttpDataSource;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;

/**
 * Factory to open URIs that point to a playlist (or stream)
 *
 * @see PlaylistHttpDataSource
 */
public class PlaylistHttpDataSourceFactory implements HttpDataSource.Factory {

    private final OkHttpClient _okHttpClient;
    private final String _userAgent;
    private final CacheControl _cacheControl;
    private final HttpDataSource.Factory _wrappedFactory;

    public PlaylistHttpDataSourceFactory(OkHttpClient okHttpClient, String userAgent, HttpDataSource.Factory wrappedFactory) {
        // Passes a null CacheControl, so playlist fetches are sent without one.
        this(okHttpClient, userAgent, null, wrappedFactory);
    }

    public PlaylistHttpDataSourceFactory(OkHttpClient okHttpClient, String userAgent, CacheControl cacheControl, HttpDataSource.Factory wrappedFactory) {
        this._okHttpClient = okHttpClient;
        this._userAgent = userAgent;
        this._cacheControl = cacheControl;
        this._wrappedFactory = wrappedFactory;
    }

    @Override
    public HttpDataSource createDataSource() {
        // Null checks on client, user agent and inner source happen in the PlaylistHttpDataSource
        // constructor, so bad arguments fail here rather than when the factory is built.
        return new PlaylistHttpDataSource(_okHttpClient, _userAgent, _cacheControl, _wrappedFactory.createDataSource());
    }
}
