package vallelin.xvrclientandroid.structures;

/**
 * This interface is for analyzing streams to determine whether sound is
 * occurring at any point in time. The implementation for each method are left
 * very vague, but it should be expected that an audio chunk may be leaked at
 * certain times and that the user determines this termination audio level based
 * on the first few chunks of input.
 * 
 * 
 */
public interface StreamAnalyzer
{
  /**
   * Analyze the chunk of data.<br/>
   * If <code>null</code> is passed as this parameter then the action should be automatically
   * interpreted as the last chunk of data. Subsequent calls to analyzeChunk with a valid
   * paramter should result in undefined behavior except for {@link #getCurrentVolLevel()} which 
   * should return 0.0 for chunk.length == 0 and 1.0 for chunk == null 
   * The implementation is not expected to leak references based on <code>chunk</code> or modify anything based on it's contents.
   * 
   * @param chunk The chunk to analyize. A call into this method is recomended to use for heuristic analysis of the chunk.
   */
  void analyzeChunk(short[] chunk);
  
  /**
   * Returns the processors current volume level. This value should only be returned as a
   * percentage and represent the calculated percentage of whether recording is occurring. 
   * @return A value between [0.0, 1.0] inclusive
   */
  float getCurrentVolLevel();
  
  /**
   * Returns whether the passed in stream is speaking currently. It is expected that
   * only a single thread runs this processor. 
   * 
   * @return <code>true</code> if the stream is determined to be speaking.
   */
  boolean isStartedSpeaking();
  
  /**
   * Returns whether a "Move from speaking to non speaking" event was detected. Two event calls may not be sent back to back without a non method call
   * in between. 
   * @return <code>true</code> if the a transfer occurred from speaking to non speaking
   */
  boolean isStoppedSpeaking();
}
