// Stand-in for ExoPlayer 2.0/2.1's com.google.android.exoplayer2.source.MediaSource: the type of
// the sources the app hands to the player. Its two methods are the stand-in's own: the stand-in
// player calls load on its loading thread and cancelLoad to stop it.
package com.google.android.exoplayer2.source;

import java.io.IOException;

public interface MediaSource {

    /**
     * Gets the bytes read, as they come.
     */
    interface LoadListener {
        void onDataLoaded(byte[] data, int offset, int length);
    }

    /**
     * Opens the media through the source's data sources and reads it to its end, blocking the
     * calling thread. Returns early once cancelLoad was called (or the thread interrupted).
     */
    void load(LoadListener listener) throws IOException, InterruptedException;

    /**
     * Makes load return; may be called from any thread.
     */
    void cancelLoad();
}
