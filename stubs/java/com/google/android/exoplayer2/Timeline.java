// Stand-in for ExoPlayer 2.0/2.1's com.google.android.exoplayer2.Timeline: only the type of
// EventListener.onTimelineChanged, which the stand-in player never calls (a live stream has no
// timeline to show).
package com.google.android.exoplayer2;

public abstract class Timeline {
}
