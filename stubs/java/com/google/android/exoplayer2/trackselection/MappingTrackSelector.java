// Stand-in for ExoPlayer 2.0/2.1's com.google.android.exoplayer2.trackselection.MappingTrackSelector:
// the type the app keeps its track selector under and hands to ExoPlayerFactory.
package com.google.android.exoplayer2.trackselection;

public abstract class MappingTrackSelector {
}
