// Stand-in for ExoPlayer 2.0/2.1's com.google.android.exoplayer2.source.TrackGroupArray: only the
// type of EventListener.onTracksChanged, which the stand-in player never calls.
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
}
