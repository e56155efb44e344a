package vallelin.xvrclientandroid.io;

/**
 * The native methods used in {@link IOUtils}.
 * 
 */
abstract class NativeIOUtils 
{
  static {
    // The native library loads when the class is first used, so a missing library fails on the
    // first conversion call rather than at startup.
    System.loadLibrary("IOUtils");
  }
  
  /**
   * The native function for converting an audio stream from pcm 16bit to 8bit ulaw 
   * @param sData The audio stream to convert
   * @return byte[] The audio stream given by sData encoded with ulaw
   */
  static public native byte[] shortToByte(short[] sData);
  
  /**
   * Converts a 16bit audio stream to a 64bit double stream. Each datapoint will be a value between [-1.0, 1.0]
   * @param sData The audio stream to convert
   * @return The double encoded version of <code>sData</code>
   */
  static public native double[] shortToDouble(short[] sData);
}
