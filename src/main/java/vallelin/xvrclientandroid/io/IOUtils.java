package vallelin.xvrclientandroid.io;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;

/**
 * A class for containing a collection of general IO utils.
 * 
 */
public abstract class IOUtils
{
  /**
   * Throw an {@link IllegalArgumentException} if the given object parameter is
   * null. If it is not null then no exception will be thrown and execution
   * continues.
   * 
   * @param obj
   *          The object to check
   * 
   * @throws IllegalArgumentException When obj is <code>null</code>
   */
  public static void throwIfNull(Object obj)
  {
    // A null argument is rejected at once, so builders fail at configuration time instead of later
    // when headers are sent.
    if(null == obj)  {
        throw new IllegalArgumentException("Parameter can not be null.");
    }
  }
  
  /**
   * Call flush on <code>stream</code> and then call
   * silentlyClose(stream)
   * 
   * @param stream The stream to flush and close
   * 
   * @see IOUtils#silentlyClose(Closeable)
   */
  public static <T extends Closeable & Flushable> void silentlyFlushAndClose(T stream)
  {
    // Flushing runs before closing so buffered bytes get written out; a flush failure is swallowed
    // and close still runs.
    silentlyFlush(stream);
    silentlyClose(stream);
  }
  
  /**
   * Call the stream's flush method See {@link Flushable#flush()}. If the
   * stream is <code>null</code> then no method call will be made. If any
   * exception is
   * thrown by Flushable's flush call then that exception will not be<br/>
   * thrown.
   * 
   * @param stream The Flushable object to be flushed
   */
  public static void silentlyFlush(Flushable stream)
  {
    // Null streams are skipped so callers can pass fields that were never opened.
    if(stream != null)  {
      try {
        stream.flush();
      } catch (IOException e) {
      }
    }
  }
  
  /**
   * Call the Closeables close method See {@link Closeable#close()}. If the
   * closeable is <code>null</code> then no close method will be called. If
   * any exception is
   * thrown by Closeable's close call then that exception will not be<br/>
   * thrown.
   * 
   * @param stream The Closeable object's to be closed.
   */
  public static void silentlyClose(Closeable stream)
  {
    // Close failures are swallowed, so this suits cleanup paths where a second exception would
    // hide the first.
    if(stream != null) {
      try {
        stream.close();
      } catch(IOException ee) {}
    }
  }
  
  /**
   * Converts a 16bit pcm audio stream into an 8bit pcm audio stream encoded
   * with ulaw.
   * 
   * @param sData
   *          The audio stream to convert
   * 
   * @return <code>sData</code> converted to an ulaw stream.
   */
  static public byte[] shortToByte(short[] sData)
  {
    // The work is delegated to the native library; nothing here checks the input for null or empty
    // arrays.
    return NativeIOUtils.shortToByte(sData);
  }
  
  /**
   * Converts a 16bit PCM stream into a double array
   * 
   * @param sData
   *          The 16bit stream to convert
   * 
   * @return The input converted to doubles
   */
  static public double[] shortToDouble(short[] sData)
  {
    return NativeIOUtils.shortToDouble(sData);
  }

  /**
   * Checks that s is not greater than e and both are non-negative. If an error occurs an {@link IllegalArgumentException} will be thrown. 
   * @param s The start of the array
   * @param e The end of the array
   */
  static public void checkArrayRange(int s, int e)
  {
    // Both bounds must be zero or more; s equal to e is allowed and describes an empty range.
    if (s < 0 || e < 0) {
      throw new IllegalArgumentException("Start or end can not be negative.");
    }
    // Only s greater than e is rejected, for example s 5 with e 3; the message wording does not
    // match this check.
    if (s > e) {
      throw new IllegalArgumentException("End my be greater than start.");
    }
  }
}
