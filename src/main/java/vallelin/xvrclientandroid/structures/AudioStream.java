package vallelin.xvrclientandroid.structures;

/**
 * An AudioStream provides an easy was to retrieve chunks of audio at a time. Implementations are required to lock the accessing thread until a chunk of data can be returned to the user. 
 * 
 */
public interface AudioStream
{
  /**
   * Start recording audio to the AudioStream.
   * If the user is already recording they may do so here.
   */
  void beginRecording();
  
  /**
   * Stop an audio stream from providing new audio chunks to obtain audio. Users
   * are expected to turn this on prior to exiting their program if
   * <code>getChunk()</code> is to ever be called again. If <code>getChunk()</code>
   * is never called again there is no need to call stopRecording. If the
   * AudioStream has already been stopped nothing will happen.
   * 
   * @see #getChunk()
   */
  void stopRecording();

  /**
   * Indicated whether the AudioStream is currently recording. If
   * <code>true</code> then the AudioStream is recording otherwise it is
   * not.
   * 
   * @return The state of the AudioStream
   */
  boolean isRecording();
  
  /**
   * Blocks the accessing thread until a new input chunk is available. Expect
   * that multiple chunks will be buffered so that stored information in the
   * audio stream does not get lost. 
   * 
   * @param input The buffer to store input. It is recommanded this be <code>null</code> for dynamic memory allocation to save memory and increase performance.
   * @return The recorded audio chunk
   * 
   * @throws IllegalArgumentException If <code>input</code> is not <code>null</code> and it's length is shorter than the chunk length for the AudioStream. 
   * 
   * @see #isRecording()
   * @see #stopRecording()
   */
  short[] getChunk(short[] input);
  
  /**
   * Same as {@link #getChunk(short[])} using <code>null</code> as it's parameter
   * @return The audio chunk 
   * @throws IllegalStateException if the AudioStream is not currently recording
   */
  short[] getChunk();
  
  /**
   * Returns the chunk size the AudioStream uses for denoting the size of a single audio packet. All returned chunks have this length and may only change while getChunk is not running. 
   * @return The length of an audio chunk
   */
  int chunkSize();
  
  /**
   * Return the sample rate for the AudioStream. Sample rates greater than <code>Short.MAX_VALUE</code> will most certainly fail. 
   * 
   * @return The AudioStream's sample rate. 
   */
  int getSampleRate();
  
  /**
   * This is the name of the audio route the AudioStream gets it's data from. This is expected to be used mainly for debug purposes. 
   * @return The name of the audio route.
   */
  String getAudioRoute();
}
