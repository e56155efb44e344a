/*
 * Handle to a cache hit, exposed as its file's path.
 */
package vallelin.sdk.cache;

public interface Snapshot
{
    String getPath();
}
