// Stand-in for ExoPlayer 2.0/2.1's com.google.android.exoplayer2.DefaultLoadControl: built by the
// app and handed to ExoPlayerFactory. The stand-in player reads the stream as the server sends it.
package com.google.android.exoplayer2;

public final class DefaultLoadControl {
}
