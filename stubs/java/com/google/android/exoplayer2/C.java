// Stand-in for ExoPlayer 2.0/2.1's com.google.android.exoplayer2.C (ExoPlayer of that API is not
// served). Only the constants that the app and the other stand-ins use.
package com.google.android.exoplayer2;

public final class C {
    public static final int INDEX_UNSET = -1;
    public static final int LENGTH_UNSET = -1;
    public static final int RESULT_END_OF_INPUT = -1;
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    public static final int TYPE_HLS = 2;
    public static final int TYPE_OTHER = 3;

    private C() {
    }
}
