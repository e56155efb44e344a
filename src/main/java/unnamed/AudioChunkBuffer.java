package unnamed;

public final class AudioChunkBuffer extends ChunkBuffer {
    private AudioFormat format;
    public StreamHolder holder;
    private Object lock = new Object();
    private volatile boolean awaitingFormat = true;
    private boolean formatSet = false;

    @Override
    public final void onFormat(AudioFormat format) {
        this.format = format;

        // Wakes every thread blocked in getMimeType waiting for the first format.
        synchronized (lock) {
            formatSet = true;
            lock.notifyAll();
        }

        if (this.holder != null) {
            StreamHolder holder = this.holder;

            // Only NOTREADY and ERROR move to READY; a stream already listening or connected is
            // left as it is.
            if (holder.stream.state == ConnectionStateMachine.State.NOTREADY ||
                holder.stream.state == ConnectionStateMachine.State.ERROR)
                holder.stream.setReady();
        }
    }

    @Override
    public final void onData(byte[] data, int count, int end) {
        ByteChunk chunk = (ByteChunk) obtainChunk();
        // Sets length to exactly count, so readers see only this packet's bytes.
        chunk.allocate(count);
        System.arraycopy(data, 0, chunk.data, 0, count);
        offerChunk(chunk);
    }

    @Override
    public final Chunk createChunk() {
        return new ByteChunk();
    }

    public final String getMimeType() {
        String t = null;
        AudioFormat f;

        synchronized (lock) {
            // Blocks until onFormat has run or drain cancels the wait; an interrupt, or a cancelled
            // wait with no format yet, returns null.
            awaitingFormat = true;
            try {
                while (awaitingFormat && !formatSet) lock.wait();
            } catch (InterruptedException ignored) {

                return t;
            }
            f = format;
            if (f == null) return t;
        }

        // Only AAC and MP3 map to a type; any other codec gives null.
        switch (f.codec) {
            case AAC:
                t = "audio/aac";
                break;
            case MP3:
                t = "audio/mpeg";
        }

        return t;
    }

    @Override
    public final void drain() {
        super.drain();

        synchronized (lock) {
            // Releases the getMimeType waiters before clearing formatSet, so they see the wait
            // cancelled rather than a stale format.
            awaitingFormat = false;
            format = null;
            lock.notifyAll();
        }

        synchronized (lock) {

            formatSet = false;
        }
    }

    public final boolean hasFormat() {
        synchronized (lock) {
            return formatSet;
        }
    }

    public static final class StreamHolder {
        public HttpStreamServer stream;

        public StreamHolder(HttpStreamServer server) {
            stream = server;
        }
    }
}
