// Stand-in for ExoPlayer 2.0/2.1's
// com.google.android.exoplayer2.trackselection.AdaptiveVideoTrackSelection: only its Factory,
// which the app builds. The stand-in player plays (drops) the one stream it reads, so there is no
// video track to adapt.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

public final class AdaptiveVideoTrackSelection {

    private AdaptiveVideoTrackSelection() {
    }

    public static final class Factory implements TrackSelection.Factory {

        /**
         * The bandwidth meter is unused; ExoPlayer's factory uses it to choose a video bitrate.
         */
        public Factory(DefaultBandwidthMeter bandwidthMeter) {
        }
    }
}
