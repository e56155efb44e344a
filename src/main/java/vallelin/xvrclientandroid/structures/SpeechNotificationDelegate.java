package vallelin.xvrclientandroid.structures;

/**
 * Notifications the {@link SpeechRecognizer} may send info to. 
 * 
 */
public interface SpeechNotificationDelegate
{
  /**
   * Called when the speech recognition has started listening to the current stream. May be called in a background thread. 
   */
  void onSpeechStart();
  
  /**
   * Called when the speech recognition has completed. If no results were given then results will be an empty array.
   * <br/>
   * Called in when the speech recognition thread has completed processing and all exceptions have been thrown.<br/>
   * Do not call <code>isSpeaking()</code> from this callback.
   * @param results The list of recognized phrases.
   * @param errors The list of errors associated with each phrase result. Each will be non-negative value signifying the likeliness that the result was correct.
   * @param phraseVerificationError The phrase verification error.
   */
  void onResults(String[] results, int[] errors, long phraseVerificationError);
  
  /**
   * Called when the speech recognition engine detects the end of speech. 
   */
  void onSpeechEnd();
  
  /**
   * Called when the volume level of the processed audio changes. 
   * @param sequence The sequence number of the audio.
   * @param confidence The volume level.
   */
  void onVolumeChange(int sequence, float confidence);
  
  /**
   * Called when an exception occurs in which the speech recognition event can not recover form.
   * @param e The exception to notify the user of  
   */
  void handleError(Exception e);
}
