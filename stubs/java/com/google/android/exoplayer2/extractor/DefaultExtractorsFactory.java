// Stand-in for ExoPlayer 2.0/2.1's com.google.android.exoplayer2.extractor.DefaultExtractorsFactory:
// handed by the app to ExtractorMediaSource. The stand-in player drops the audio, so nothing is
// extracted from the bytes it reads.
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory {
}
