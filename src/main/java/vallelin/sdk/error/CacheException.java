/*
 * Checked exception for cache failures, offering Exception's message and cause constructors.
 */
package vallelin.sdk.error;

public final class CacheException extends Exception
{
    public CacheException()
    {
        super();
    }

    public CacheException(String message)
    {
        super(message);
    }

    public CacheException(String message, Throwable cause)
    {
        super(message, cause);
    }

}
