package vallelin.sdk.util;

import android.util.Log;

/**
 * A logger for debugging output and errors. Messages are only written while logging is enabled
 * and the log level allows them.
 */
public final class Logger2
{
    /**
     * Lower values let more through. At VERBOSE both debug and error messages pass; set it to
     * ERROR to keep only errors.
     */
    private static int logLevel = Log.VERBOSE;
    private static boolean enabled = true;

    /**
     * Dump stack trace of an exception.
     *
     * @param e error to trace.
     * @return string representing the trace.
     */
    public static String getStackTrace(final Throwable e)
    {
        // This includes the string representation of the Throwable as the first entry.
        return Log.getStackTraceString(e);
    }

    /**
     * Basic debug output.
     *
     * @param tag  The tag name for the log message.
     * @param message  Log message.
     */
    public static void logDebug(final String tag, final String message)
    {
        // Both conditions must hold. Disabling logging silences every level no matter what
        // logLevel is.
        if (logLevel <= Log.DEBUG && enabled)
        {
            Log.d(tag, message);
        }
    }

    /**
     * Error logging method.
     *
     * @param tag  The tag name for the log message.
     * @param message  Log message.
     */
    public static void logError(final String tag, final String message)
    {
        if (logLevel <= Log.ERROR && enabled)
        {
            Log.e(tag, message);
        }
    }

    /**
     * Error logging method for exceptions.  Logs the message and the stack trace if the
     * log level is set accordingly.
     *
     * @param tag  The tag name for the log message.
     * @param message  Log message.
     * @param e error to log
     */
    public static void logError(final String tag, final String message, final Throwable e)
    {
        if (logLevel <= Log.ERROR && enabled)
        {
            Log.e(tag, message, e);
        }
    }

}
