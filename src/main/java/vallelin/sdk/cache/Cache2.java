/*
 * Key-addressed file cache in one directory, with lookup, removal and streamed writes.
 */
package vallelin.sdk.cache;

import java.io.IOException;
import java.io.OutputStream;

public interface Cache2
{
    String getDirectory();

    Snapshot get(String key);

    boolean remove(String key);

    OutputStream edit(String key) throws IOException;
}
