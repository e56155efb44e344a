/*
 * Creates IcyHttpDataSource instances for the player, handing each new source the same HTTP
 * client, user agent, transfer listener, optional cache control, handler and ICY metadata listener
 * held by the factory. Nothing is created until createDataSource is called, and each call yields a
 * separate source.
 */
package com.quavaren.media.exo;

import android.os.Handler;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;

public final class IcyHttpDataSourceFactory implements HttpDataSource.Factory
{
    private final OkHttpClient client;
    private final TransferListener<? super DataSource> transferListener;
    private final String userAgent;
    private final CacheControl cacheControl;

    private final Handler _handler;
    private final IcyInputStream.IcyMetadataListener _metadataListener;

    public IcyHttpDataSourceFactory(OkHttpClient client, String userAgent, TransferListener<? super DataSource> listener,
                                    Handler handler, IcyInputStream.IcyMetadataListener metadataListener)
    {
        // The shorter constructor passes a null CacheControl, so requests from these sources carry
        // no cache directive from this factory.
        this(client, userAgent, listener, null, handler, metadataListener);
    }

    public IcyHttpDataSourceFactory(OkHttpClient client, String userAgent, TransferListener<? super DataSource> transferListener,
                                    CacheControl cacheControl, Handler handler, IcyInputStream.IcyMetadataListener metadataListener)
    {
        this.client = client;
        this.userAgent = userAgent;
        this.transferListener = transferListener;
        this.cacheControl = cacheControl;

        _handler = handler;
        _metadataListener = metadataListener;
    }

    /**
     * Every call builds a new source; the factory fields are shared across all sources it has
     * created, so the same listener may hear from several of them.
     */
    @Override
    public IcyHttpDataSource createDataSource()
    {
        return new IcyHttpDataSource(client, userAgent, null, transferListener, cacheControl, _handler, _metadataListener);
    }
}
