package unnamed;

import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * A byte queue of fixed capacity between the client, which writes what it receives, and the relay,
 * which reads it as a stream. A writer waits while the queue is full and a reader while it is empty;
 * close() ends both waits, and a reader then gets what is left followed by end of stream.
 */
public class BoundedBuffer extends InputStream {
    /**
     * Holds count bytes from head on, wrapping at the end. With a capacity of 0, a writer waits
     * until close.
     */
    private final byte[] ring;
    private int head = 0;
    private int count = 0;
    private boolean closed = false;

    public BoundedBuffer(int capacity) {
        ring = new byte[capacity];
    }

    /**
     * Queues data[0..length), waiting for room as needed; bytes written after close are dropped.
     */
    public final synchronized void write(byte[] data, int length) {
        int written = 0;

        while (written < length && !closed) {
            if (count == ring.length) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    // Restores the interrupt flag; the rest of the data is not queued, and the
                    // caller is not told how much was.
                    return;
                }
                continue;
            }

            int tail = (head + count) % ring.length;
            // Copies no further than the array end. For capacity 8, head 6 and count 1, tail is 7
            // and n is at most 1; the wrapped part goes in the next pass.
            int n = Math.min(length - written, Math.min(ring.length - count, ring.length - tail));
            System.arraycopy(data, written, ring, tail, n);
            count += n;
            written += n;
            // notifyAll, since readers and writers wait on the same monitor.
            notifyAll();
        }
    }

    @Override
    public final synchronized int read(byte[] b, int off, int len) throws InterruptedIOException {
        if (len == 0) return 0;

        while (count == 0 && !closed) {
            try {
                wait();
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
        }

        // Reached only after close with nothing left: end of stream.
        if (count == 0) return -1;

        // Stops at the array end, so a queue that wraps takes two calls to drain.
        int n = Math.min(len, Math.min(count, ring.length - head));
        System.arraycopy(ring, head, b, off, n);
        head = (head + n) % ring.length;
        count -= n;
        // Wakes writers waiting for room.
        notifyAll();

        return n;
    }

    @Override
    public final int read() throws InterruptedIOException {
        byte[] one = new byte[1];
        // Masks to 0..255, so the byte 0xFF is not taken for end of stream.
        return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
    }

    @Override
    public final synchronized int available() {
        return count;
    }

    @Override
    public final synchronized void close() {
        closed = true;
        notifyAll();
    }
}
