package vallelin.xvrclientandroid.util;

import android.util.Log;

/**
 * Error logging for the speech client, written to the Android log.
 */
public final class Logger
{
    public static void e(final String tag, final String message)
    {
        Log.e(tag, message);
    }

    /**
     * Passing the throwable puts its stack trace in the log.
     */
    public static void e(final String tag, final String message, final Throwable e)
    {
        Log.e(tag, message, e);
    }
}
