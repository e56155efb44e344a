// Stand-in for ExoPlayer 2.0/2.1's com.google.android.exoplayer2.trackselection.TrackSelection:
// only its Factory type, which the app builds and hands to the track selector.
package com.google.android.exoplayer2.trackselection;

public interface TrackSelection {

    interface Factory {
    }
}
