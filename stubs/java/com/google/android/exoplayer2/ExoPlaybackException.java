// Stand-in for ExoPlayer 2.0/2.1's com.google.android.exoplayer2.ExoPlaybackException: what the
// stand-in player hands to EventListener.onPlayerError when reading the media fails.
package com.google.android.exoplayer2;

import java.io.IOException;

/**
 * Unlike ExoPlayer's, it carries no type, only the cause.
 */
public final class ExoPlaybackException extends Exception {

    private ExoPlaybackException(Throwable cause) {
        super(cause);
    }

    public static ExoPlaybackException createForSource(IOException cause) {
        return new ExoPlaybackException(cause);
    }
}
