/*
 * Hands out one cache per absolute directory path: an LRU disk cache inside a wrapper, so callers
 * see only the Cache2 methods. Every cache opened here shares one single-thread executor, which
 * runs their eviction work. The map of open caches lives as long as the class, so reopening a
 * directory returns the same instance.
 */
package vallelin.sdk.cache;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import vallelin.sdk.util.Utils;

public final class CacheFactory
{
    /**
     * Keyed by absolute path, so two File objects that name one directory through different
     * relative paths map to the same cache.
     */
    private static HashMap<String, Cache2> instances;

    private static ExecutorService executor;

    public static synchronized Cache2 open(File directory)
    {
        // The map and executor are created lazily on first open; the method is synchronized so
        // concurrent calls share one map, one executor and one cache per directory.
        if(instances == null)
        {
            instances = new HashMap<String, Cache2>(5);
        }

        if(executor == null)
        {
            // Core size 0, at most one thread, and an idle thread ends after 60 seconds. The
            // unbounded queue makes tasks wait in order rather than be rejected, so a second
            // thread is never started.
            executor = new ThreadPoolExecutor(0, 1, 60, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>());
        }

        final String dir = directory.getAbsolutePath();

        final Cache2 result;

        if(!instances.containsKey(dir))
        {
            // The byte limit is computed per directory by Utils.getCacheSize.
            result = new CacheWrapper(new LruCache2(directory, Utils.getCacheSize(directory), executor));
            instances.put(dir, result);
        }

        else
        {
            result = instances.get(dir);
        }


        return result;
    }

    /**
     * Forwards each call unchanged; returned instances are not LruCache2, so its size method
     * cannot be reached through them.
     */
    private static final class CacheWrapper implements Cache2
    {
        private final Cache2 delegate;

        CacheWrapper(Cache2 original)
        {
            delegate = original;
        }

        @Override
        public final String getDirectory()
        {
            return delegate.getDirectory();
        }

        @Override
        public final Snapshot get(String key)
        {
            return delegate.get(key);
        }

        @Override
        public final boolean remove(String key)
        {
            return delegate.remove(key);
        }

        @Override
        public final OutputStream edit(String key) throws IOException
        {
            return delegate.edit(key);
        }

    }

}
