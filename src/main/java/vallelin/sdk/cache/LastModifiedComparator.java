/*
 * Orders store entries by their files' modification time, oldest first; LruCache2 sorts with it to
 * choose which entries to evict first.
 */
package vallelin.sdk.cache;

import java.util.Comparator;

final class LastModifiedComparator implements Comparator
{
    final LruCache2 cache;

    LastModifiedComparator(LruCache2 cache)
    {
        this.cache = cache;
    }

    @Override
    public final int compare(Object o1, Object o2)
    {
        final DiskLruStore.Entry a = (DiskLruStore.Entry)o1;
        final DiskLruStore.Entry b = (DiskLruStore.Entry)o2;
        return Long.compare(a.file.lastModified(), b.file.lastModified());
    }
}
