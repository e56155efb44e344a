// Stand-in for ExoPlayer 2.0/2.1's
// com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener: only the type of
// HlsMediaSource's listener argument, for which the app passes null.
package com.google.android.exoplayer2.source;

public interface AdaptiveMediaSourceEventListener {
}
