// Stand-in for ExoPlayer 2.0/2.1's com.google.android.exoplayer2.upstream.DefaultDataSourceFactory.
// The app plays only http(s) streams through ExoPlayer (files and podcasts go to MediaPlayer), so
// every source comes from the given http factory, which already has the transfer listener.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSourceFactory implements DataSource.Factory {
    private final DataSource.Factory _baseDataSourceFactory;

    public DefaultDataSourceFactory(Context context, TransferListener<? super DataSource> listener,
                                    DataSource.Factory baseDataSourceFactory) {
        // The context and listener are unused; ExoPlayer's factory hands the listener to its file
        // sources.
        _baseDataSourceFactory = baseDataSourceFactory;
    }

    @Override
    public DataSource createDataSource() {
        return _baseDataSourceFactory.createDataSource();
    }
}
