/*
 * Names each new thread with a suffix counting up from 0, so the threads it creates can be told
 * apart.
 */
package unnamed;

import java.util.concurrent.ThreadFactory;

final class DelayedMetadataThreadFactory implements ThreadFactory {
    private int threadCount = 0;

    @Override
    public final Thread newThread(Runnable target) {
        return new Thread(target, "StreamingProxy StreamContainerDecoder delayedMetadataThread-" + threadCount++);
    }
}
