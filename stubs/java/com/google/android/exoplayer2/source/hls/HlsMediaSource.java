// Stand-in for ExoPlayer 2.0/2.1's com.google.android.exoplayer2.source.hls.HlsMediaSource: reads
// an HLS playlist through a data source of the given factory, follows the first variant of a
// master playlist, and reads each media segment once (for the stand-in player, which drops the
// audio). A playlist without #EXT-X-ENDLIST is live and is read again every target duration.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class HlsMediaSource implements MediaSource {
    private final Uri _uri;
    private final DataSource.Factory _dataSourceFactory;
    private volatile ExtractorMediaSource _current;
    private volatile boolean _cancelled;

    /**
     * The handler and listener are ignored here, whereas ExoPlayer reports load events to the
     * listener through the handler.
     */
    public HlsMediaSource(Uri manifestUri, DataSource.Factory dataSourceFactory, Handler eventHandler,
                          AdaptiveMediaSourceEventListener eventListener) {
        _uri = manifestUri;
        _dataSourceFactory = dataSourceFactory;
    }

    @Override
    public void load(LoadListener listener) throws IOException, InterruptedException {
        Uri playlistUri = _uri;
        Set<String> loadedSegments = new HashSet<>();
        while (!_cancelled) {
            Uri variantUri = null;
            boolean isEnded = false;
            long targetDurationMs = 10000L;
            List<String> segments = new ArrayList<>();
            boolean nextIsVariant = false;
            for (String line : readText(playlistUri).split("\r?\n")) {
                line = line.trim();
                if (line.startsWith("#EXT-X-STREAM-INF")) {
                    nextIsVariant = true;
                } else if (line.startsWith("#EXT-X-TARGETDURATION:")) {
                    targetDurationMs = Long.parseLong(line.substring(22).trim()) * 1000L;
                } else if (line.equals("#EXT-X-ENDLIST")) {
                    isEnded = true;
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    String resolved = resolve(playlistUri, line);
                    if (nextIsVariant) {
                        variantUri = Uri.parse(resolved);
                        break;
                    }
                    segments.add(resolved);
                }
            }
            if (variantUri != null) {
                playlistUri = variantUri;
                continue;
            }
            for (String segment : segments) {
                if (_cancelled) {
                    return;
                }
                // Segments are told apart by resolved URI here, whereas ExoPlayer goes by media
                // sequence number.
                if (loadedSegments.add(segment)) {
                    load(Uri.parse(segment), listener);
                }
            }
            // Segments that left the playlist are never listed again.
            loadedSegments.retainAll(segments);
            if (isEnded) {
                return;
            }
            Thread.sleep(targetDurationMs);
        }
    }

    @Override
    public void cancelLoad() {
        _cancelled = true;
        ExtractorMediaSource current = _current;
        if (current != null) {
            current.cancelLoad();
        }
    }

    private void load(Uri uri, LoadListener listener) throws IOException {
        _current = new ExtractorMediaSource(uri, _dataSourceFactory, null, null, null);
        if (_cancelled) {
            return;
        }
        try {
            _current.load(listener);
        } finally {
            _current = null;
        }
    }

    private String readText(Uri uri) throws IOException {
        final ByteArrayOutputStream text = new ByteArrayOutputStream();
        load(uri, new LoadListener() {
            @Override
            public void onDataLoaded(byte[] data, int offset, int length) {
                text.write(data, offset, length);
            }
        });
        return text.toString("UTF-8");
    }

    private static String resolve(Uri base, String reference) {
        return URI.create(base.toString()).resolve(reference).toString();
    }
}
