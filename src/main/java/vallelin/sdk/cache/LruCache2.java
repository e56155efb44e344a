/*
 * Disk cache bounded by maxSize bytes, built on DiskLruStore. A hit in get touches the file's
 * modification time, which serves as its last-use time, and queues a CleanupTask on the shared
 * executor. That task sorts entries oldest first and removes them until the tracked size fits.
 * Eviction is queued only after a hit, so writes can push the store past maxSize until the next
 * successful get. Each access to the store's map and size happens while holding the store's
 * monitor, the same lock Editor.close takes.
 */
package vallelin.sdk.cache;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;

public final class LruCache2 implements Cache2
{
    final DiskLruStore store;

    /**
     * Limit in bytes, compared against the store's summed file lengths; 0 is allowed and makes
     * each cleanup remove entries until the total reaches 0.
     */
    final long maxSize;

    private final ExecutorService executor;

    public LruCache2(File directory, long maxSize, ExecutorService executorService)
    {
        if(maxSize < 0)
        {
            throw new IllegalArgumentException("Maximum size can not be negative.");
        }

        if(directory == null)
        {
            throw new IllegalArgumentException("Directory can not be null.");
        }

        if(executorService == null)
        {
            throw new IllegalArgumentException("Executor service can not be null.");
        }

        store = new DiskLruStore(directory);
        this.maxSize = maxSize;
        executor = executorService;
    }

    @Override
    public final String getDirectory()
    {
        return store.directory.getAbsolutePath();
    }

    @Override
    public final Snapshot get(String key)
    {
        synchronized(store)
        {
            SnapshotEntry result = null;

            final DiskLruStore.Entry entry = store.entries.get(key);

            if(entry != null)
            {
                // The modification time serves as the last-access time that the eviction sort
                // reads.
                entry.file.setLastModified(System.currentTimeMillis());
                // The cleanup thread blocks on this same lock, so it proceeds only after get
                // returns.
                executor.submit(new CleanupTask());
                result = new SnapshotEntry(entry);
            }

            // null on a miss, and no cleanup is queued then.
            return result;
        }
    }

    public final long size()
    {
        synchronized(store)
        {
            return store.size;
        }
    }

    @Override
    public final boolean remove(String key)
    {
        synchronized(store)
        {
            // A missing key gives null, which store.remove ignores, so true is returned whether or
            // not anything was removed.
            DiskLruStore.Entry entry = store.entries.get(key);
            store.remove(entry);
            return true;
        }

    }

    private final class CleanupTask implements Runnable
    {
        @Override
        public final void run()
        {
            synchronized(store)
            {
                List<DiskLruStore.Entry> entries = new ArrayList<DiskLruStore.Entry>(store.entries.values());
                Collections.sort(entries, new LastModifiedComparator(LruCache2.this));

                // size() takes the store lock again; Java monitors are reentrant, so this does not
                // block.
                long currentSize = size();

                // evict the least recently used entries until the cache fits
                if(currentSize > maxSize)
                {
                    Iterator<DiskLruStore.Entry> iterator = entries.iterator();

                    while(currentSize > maxSize && iterator.hasNext())
                    {
                        DiskLruStore.Entry entry = iterator.next();
                        // Example: maxSize 100 with files of 60 (oldest), 50 and 30 bytes, 140 in
                        // total. Removing the 60-byte file leaves 80, so the loop stops after one
                        // eviction.
                        currentSize -= entry.file.length();
                        store.remove(entry);
                    }
                }
            }
        }
    }

    @Override
    public final OutputStream edit(String key) throws IOException
    {
        synchronized(store)
        {
            // Editor is an inner class of the store, hence store.new. The new file is neither
            // counted nor trimmed until the editor is closed.
            return store.new Editor(key);
        }
    }

    /**
     * Holds the entry's file, so the path stays the same even if a later cleanup deletes that
     * file.
     */
    private static final class SnapshotEntry implements Snapshot
    {
        final DiskLruStore.Entry entry;

        public SnapshotEntry(DiskLruStore.Entry entry)
        {
            this.entry = entry;
        }

        @Override
        public final String getPath()
        {
            return entry.file.getAbsolutePath();
        }
    }

}
