// Stand-in for ExoPlayer 2.0/2.1's com.google.android.exoplayer2.trackselection.TrackSelectionArray:
// only the type of EventListener.onTracksChanged, which the stand-in player never calls.
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
}
