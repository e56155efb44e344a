// Stand-in for ExoPlayer 2.0/2.1's com.google.android.exoplayer2.ExoPlayerFactory.
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.MappingTrackSelector;

public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(Context context, MappingTrackSelector trackSelector,
                                                    DefaultLoadControl loadControl) {
        // Unlike ExoPlayer, which builds its player from these, all three arguments are ignored
        // here.
        return new SimpleExoPlayer();
    }
}
