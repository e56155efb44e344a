/*
 * Moves chunks from a producer to a consumer through a bounded inbox and reuses them through a
 * bounded pool. Producers call obtainChunk and then offerChunk; consumers call takeChunk and then
 * recycle. takeChunk, recycle and offerChunk each wait up to ten seconds. On timeout or interrupt,
 * takeChunk returns null and the other two leave the chunk unqueued.
 */
package unnamed;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public abstract class ChunkBuffer implements StreamSource.Listener {
    public final ArrayBlockingQueue<Chunk> inbox = new ArrayBlockingQueue<Chunk>(1024);
    private ArrayBlockingQueue<Chunk> pool = new ArrayBlockingQueue<Chunk>(1024);

    public void drain() {
        while (!inbox.isEmpty()) recycle(inbox.poll());
    }

    public final Chunk takeChunk() {
        Chunk c = null;
        try {
            c = inbox.poll(10, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {

        }
        return c;
    }

    public final void recycle(Chunk c) {
        if (c != null)
            try {
                pool.offer(c, 10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {

            }
    }

    public final Chunk obtainChunk() {
        Chunk c = pool.poll();
        return c == null ? createChunk() : c;
    }

    public final void offerChunk(Chunk c) {
        try {
            inbox.offer(c, 10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {

        }
    }

    public abstract Chunk createChunk();
}
