// Stand-in for ExoPlayer 2.0/2.1's com.google.android.exoplayer2.trackselection.DefaultTrackSelector:
// built by the app with its track selection factory; the stand-in player has one stream and
// selects nothing.
package com.google.android.exoplayer2.trackselection;

public final class DefaultTrackSelector extends MappingTrackSelector {

    public DefaultTrackSelector(TrackSelection.Factory adaptiveVideoTrackSelectionFactory) {
    }
}
