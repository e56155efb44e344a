package vallelin.sdk.model;

import android.util.Log;

import vallelin.sdk.speech.LogglyLogger;
import vallelin.sdk.util.Logger2;

/**
 * Represents an exceptional condition that occurred internally in the SDK. 
 * see {@link java.lang.RuntimeException}.
 */
public final class SdkException extends RuntimeException
{
    /**
     * Detailed message of the error.
     */
	public final String message;
	
    /**
     * The class and method that reported the error.
     */
	public String source;

	/**
	 * Reported error code
	 */
	public final int errorCode = 3000;
	
    /**
     * Extra information about the error.
     */
	private final String extra;
	
	
    /**
     * The causing exception (if any).
     */
	public final Throwable cause;
	
	private SdkException(String sourceMethodName, String msg)
	{
		source = sourceMethodName;
		this.extra = "";
		this.message = msg;
		this.cause = null;
	}
	
    /**
     * Reports the exception to the error system and returns an instance of the exception.
     * @param msg the message to add with the detailed exception.
     * @return the reported exception.
     */
	public static SdkException report(String msg)
	{
		// Frame 5 is the caller of the method that reported the error
		final StackTraceElement[] elements = Thread.currentThread().getStackTrace();
		// With too shallow a stack the source is the empty string.
		SdkException report = new SdkException((5 >= elements.length) ? "" : elements[5].getClassName() + "-" + elements[5].getMethodName(), msg);
		LogglyLogger.getInstance().logError(report.source, report.errorCode, report.message, report);
		
		// cause is always null from this constructor, so only the empty trace of null is logged.
		Logger2.logError(report.source, Log.getStackTraceString(report.cause));
		
		return report;
	}
	
    /**
     * Prints out the full stack trace for the error.
     */
	@Override
	public String toString() 
	{
		// Builds the text from the message and cause only; the source and error code are left out.
		String error = "";
		if(message != null) error += message;
		if(cause != null) error += cause.getMessage() +"\n" + Logger2.getStackTrace(cause);
		return error;
	}
}
