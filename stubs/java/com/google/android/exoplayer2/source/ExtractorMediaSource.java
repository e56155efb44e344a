// Stand-in for ExoPlayer 2.0/2.1's com.google.android.exoplayer2.source.ExtractorMediaSource: a
// stream or file read in one piece through a data source of the given factory (for the app: the
// Icy and playlist HTTP sources). The bytes go to the stand-in player, which drops them.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;

public final class ExtractorMediaSource implements MediaSource {

    /**
     * Load errors reach the player's listeners as well; the app passes null.
     */
    public interface EventListener {
        void onLoadError(IOException error);
    }

    private final Uri _uri;
    private final DataSource.Factory _dataSourceFactory;
    private volatile boolean _cancelled;

    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory,
                                DefaultExtractorsFactory extractorsFactory, Handler eventHandler,
                                EventListener eventListener) {
        // Unlike ExoPlayer's, the extractors factory, handler and listener are ignored.
        _uri = uri;
        _dataSourceFactory = dataSourceFactory;
    }

    @Override
    public void load(LoadListener listener) throws IOException {
        if (_cancelled) {
            return;
        }
        DataSource dataSource = _dataSourceFactory.createDataSource();
        try {
            dataSource.open(new DataSpec(_uri));
            byte[] buffer = new byte[8192];
            int length;
            while (!_cancelled
                    && (length = dataSource.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT) {
                listener.onDataLoaded(buffer, 0, length);
            }
        } finally {
            dataSource.close();
        }
    }

    /**
     * The loading thread stops at its next read; it closes the data source itself, as OkHttp's
     * sources are not to be closed from another thread while they read.
     */
    @Override
    public void cancelLoad() {
        _cancelled = true;
    }
}
