/*
 * Tracks the files in one directory as entries keyed by file name, with a running total of their
 * byte lengths. The constructor creates the directory if needed and scans its files once. After
 * that, entries and size change only through Editor.close and remove. Editor writes a key's file
 * through a stream and registers it on close, and deletes the file if a write, flush or close
 * fails. The fields are package-visible so LruCache2 can read them while holding its lock on this
 * store.
 */
package vallelin.sdk.cache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

public final class DiskLruStore
{
    final File directory;

    /**
     * One entry per top-level item in directory, keyed by its name; subdirectories become entries
     * too and are deleted whole on removal.
     */
    HashMap<String, Entry> entries;

    /**
     * Sum of tracked file lengths in bytes, adjusted as entries are written or removed.
     */
    int size;

    public DiskLruStore(File directory)
    {
        if(!directory.exists())
        {
            directory.mkdirs();
        }

        // When the path is not a directory after mkdirs, for example an existing file, its parent
        // directory is used.
        this.directory =  directory.isDirectory() ? directory : directory.getParentFile();
        readEntries();
    }

    private void readEntries()
    {
        final File[] files = directory.listFiles();

        if(entries == null)
        {
            // Presized to the number of items found on the first scan.
            entries = new HashMap<String, Entry>(files.length);
        }

        // Reset before counting so the total matches exactly the files just listed.
        size = 0;

        for(File file : files)
        {
            entries.put(file.getName(), new Entry(file));
            size += file.length();
        }
    }

    /**
     * OutputStream over the key's file; bytes go straight to a FileOutputStream, which truncates
     * any existing file. The entry becomes visible to lookups only once close succeeds.
     */
    final class Editor extends OutputStream
    {
        private final String key;

        private final Entry entry;

        private final OutputStream stream;

        /**
         * Length of the previous file under this key, or 0 when there was none, read before
         * opening the stream truncates it.
         */
        private final long oldLength;

        Editor(String key) throws IOException
        {
            this.key = key;
            final File file = new File(directory, key);
            oldLength = file.length();
            // createNewFile does nothing when the file already exists.
            file.createNewFile();
            entry = new Entry(file);
            stream = new FileOutputStream(entry.file);
        }

        /**
         * Closes the stream and deletes the partly written file; a failure to close is only
         * printed.
         */
        private void abort()
        {
            try
            {
                stream.close();
            }

            catch(IOException e)
            {
                e.printStackTrace();
            }

            deleteRecursive(entry.file);
        }

        @Override
        public final void close()
        {
            try
            {
                stream.close();

                // replace any previous entry with the same name and update the tracked size
                synchronized(DiskLruStore.this)
                {
                    // Subtracting oldLength stops a rewritten key from counting both its old and
                    // new contents. Example: old file 100 bytes, new 40, so size changes by -100
                    // and +40, a net -60.
                    if(entries.containsKey(entry.file.getName()))
                    {
                        size -= oldLength;
                    }

                    entries.put(key, entry);
                    size += entry.file.length();
                }
            }

            catch(IOException e)
            {
                // On a close failure the file is deleted and never registered.
                abort();

                try
                {
                    stream.close();
                }

                catch(IOException e1)
                {
                    e1.printStackTrace();
                }
            }
        }

        @Override
        public final void flush() throws IOException
        {
            try
            {
                stream.flush();
            }

            catch(IOException e)
            {
                // The file is deleted before the error is rethrown, so the caller sees the failure
                // and nothing is kept.
                abort();
                throw e;
            }
        }

        @Override
        public final void write(int oneByte) throws IOException
        {
            try
            {
                // Bulk writes inherited from OutputStream call this once per byte, so they go
                // through the same abort on failure.
                stream.write(oneByte);
            }

            catch(IOException e)
            {
                abort();
                throw e;
            }
        }
    }

    /**
     * Children are deleted first because File.delete fails on a non-empty directory; delete
     * results are ignored.
     */
    static void deleteRecursive(File file)
    {
        if(file.isDirectory())
        {
            File[] children = file.listFiles();

            if(children != null)
            {
                for(File child : children)
                {
                    deleteRecursive(child);
                }
            }

            file.delete();
        }

        else
        {
            file.delete();
        }


    }

    /**
     * Null is ignored. The length is read before deletion because a deleted file reports 0. Its
     * callers in LruCache2 hold the store's lock.
     */
    public final void remove(Entry entry)
    {
        if(entry != null)
        {
            size -= entry.file.length();
            entries.remove(entry.file.getName());
            deleteRecursive(entry.file);
        }
    }

    /**
     * Wraps one tracked file; the private constructor lets only DiskLruStore and its nested
     * classes create entries.
     */
    public static final class Entry
    {
        final File file;

        private Entry(File file)
        {
            if(file == null)
            {
                throw new IllegalArgumentException("Can not have a null file entry.");
            }

            this.file = file;
        }
    }

}
