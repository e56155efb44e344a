// Stand-in for ExoPlayer 2.0/2.1's com.google.android.exoplayer2.util.Assertions (only
// checkNotNull, which PlaylistHttpDataSource calls).
package com.google.android.exoplayer2.util;

public final class Assertions {

    private Assertions() {
    }

    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }
}
