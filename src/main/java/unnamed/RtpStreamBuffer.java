/*
 * Turns listener callbacks into header-prefixed chunks for an RTSP server and builds its session
 * description. onFormat stores the format, wakes buildSdp waiters, and moves a NOTREADY or ERROR
 * server to READY. onData then stamps each chunk with the next sequence number and a sample-based
 * timestamp before the subclass fills the payload. drain empties the inbox, cancels pending waits
 * and clears formatSet, so a later format must arrive again.
 */
package unnamed;

public abstract class RtpStreamBuffer extends ChunkBuffer {
    public SourceHolder holder;
    protected AudioFormat format;
    /**
     * Incremented once per chunk; as a short it wraps from 32767 to -32768, and setFrameLength
     * writes its 16 bits into header bytes 2-3.
     */
    public short sequence = 0;
    private Object lock = new Object();
    private volatile boolean awaitingFormat = true;
    private boolean formatSet = false;

    @Override
    public void onFormat(AudioFormat format) {
        this.format = format;

        synchronized (lock) {
            formatSet = true;
            lock.notifyAll();
        }

        if (this.holder != null) {
            SourceHolder holder = this.holder;

            if (holder.source.state == ConnectionStateMachine.State.NOTREADY ||
                holder.source.state == ConnectionStateMachine.State.ERROR)
                holder.source.setReady();
        }
    }

    @Override
    public final void onData(byte[] data, int count, int end) {
        AdtsChunk chunk = (AdtsChunk) obtainChunk();
        chunk.ensureCapacity(computeChunkSize(count));
        chunk.setFrameLength(sequence++);
        // end is a millisecond position converted to samples, so end 1000 at 44.1 kHz gives
        // timestamp 44100. format must be set before any data arrives.
        chunk.setTimestamp((int) (end * format.sampleRate.perMillisecond));
        fillChunk(data, count, chunk.data);
        offerChunk(chunk);
    }

    @Override
    public final Chunk createChunk() {
        return new AdtsChunk();
    }

    /**
     * Waits until a format arrives or drain cancels the wait, and returns null if interrupted. It
     * then appends the subclass's media lines after the fixed session lines, with name as the
     * track control.
     */
    public final String buildSdp(String name) {
        synchronized (lock) {
            awaitingFormat = true;
            try {
                while (awaitingFormat && !formatSet) lock.wait();
            } catch (InterruptedException ignored) {

                return null;
            }
        }

        String n = "v=0\r\n" +
                   "o=- 1376540094 9376540094 IN IP4 127.0.0.1\r\n" +
                   "s= \r\n" +
                   "c=IN IP4 0.0.0.0\r\n" +
                   "a=control:*\r\n" +
                   "a=range:npt=0-86400\r\n" +
                   "t=0 0\r\n" +
                   "m=audio 0 RTP/AVP 97\r\n" +
                   "b=RR:0\r\n" +
                   "b=RS:0\r\n" +
                   "a=control:" + name + "\r\n";

        return n + getMimeType();
    }

    @Override
    public final void drain() {
        super.drain();

        synchronized (lock) {
            awaitingFormat = false;
            lock.notifyAll();
        }

        synchronized (lock) {

            formatSet = false;
        }
    }

    public final boolean isFormatSet() {
        synchronized (lock) {
            return formatSet;
        }
    }

    protected abstract int computeChunkSize(int size);

    protected abstract void fillChunk(byte[] src, int offset, byte[] dst);

    protected abstract String getMimeType();

    public static final class SourceHolder {
        public RtspStreamServer source;

        public SourceHolder(RtspStreamServer server) {
            source = server;
        }

        public static final class ChannelConfig {
            public static final int CHANNEL_COUNT = 2;
            private static final int[] VALUES = new int[]{1, 2};

            public static int[] values() {
                return VALUES.clone();
            }

            protected ChannelConfig() {

            }
        }
    }
}
