// Stand-in for ExoPlayer 2.0/2.1's com.google.android.exoplayer2.upstream.TransferListener: told
// by a data source when a transfer starts, moves bytes and ends.
package com.google.android.exoplayer2.upstream;

public interface TransferListener<S> {

    void onTransferStart(S source, DataSpec dataSpec);

    void onBytesTransferred(S source, int bytesTransferred);

    void onTransferEnd(S source);
}
