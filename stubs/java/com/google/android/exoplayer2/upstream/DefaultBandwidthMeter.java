// Stand-in for ExoPlayer 2.0/2.1's com.google.android.exoplayer2.upstream.DefaultBandwidthMeter.
// The app hands it to its data sources as their transfer listener and to the (video) track
// selection; with one audio track there is nothing to select by bandwidth, so it takes the
// transfer calls and does nothing with them.
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter implements TransferListener<Object> {

    @Override
    public void onTransferStart(Object source, DataSpec dataSpec) {
    }

    @Override
    public void onBytesTransferred(Object source, int bytesTransferred) {
    }

    @Override
    public void onTransferEnd(Object source) {
    }
}
