package vallelin.xvrclientandroid.structures;

/**<p>
 * A SpeechRecognizer module which takes audio, from various sources, and notifies a listener if speech is detected. The steps for using such a class are as follows.  
 * </p><ul>
 * <li>Call {@link #prepareEngine()} to prepare the engine for the first use</li>
 * <li>Call {@link #startListening()} to begin processing input data.</li>
 * <li>Call {@link #stopListening()} when to stop processing data.</li>
 * </ul>
 * <p>
 * Users are not required to call {@link #startListening()} or {@link #stopListening()} directly, but instead may implement a button press or some other event to trigger these calls. 
 * </p>
 * 
 */
public interface SpeechRecognizer
{
  /**
   * Prepare the Speech recognition engine for a new set of data. It is expected
   * that if at some point in the future data length to listen to is known, then
   * the user should call this prior to
   * {@link #startListening()}, this will prevent the speech
   * recognition from warming up after a call to
   * {@link #startListening()} has been made. This will likely also prevent the
   * recognizer from trying to determine how to move from the background noise
   * level to savable audio level. Calling this does not prevent
   * <strong>startListening</strong> from performing this task.
   * 
   * Overuse of this call may result in having the engine use the wrong audio
   * levels when transitioning away from background noise. This call allows the
   * user to use the {@link #isSpeaking()} to just notify them that new audio
   * may be processed. It should be expected that the
   * {@link ListeningStatusDelegate} still be notified by the engine.
   */
  void prepareEngine();
  
  /**
   * Start the speech processing engine.
   */
  void startListening();

  /**
   * The volume level should correspond to a value between 0.0-1.0, with 0
   * corresponding to the background silence
   * level and 1 corresponding to the level of absolute silence. This volume is
   * not exposed to the user or through the delegate, it is intentioned to be
   * use for drawing te volume of the speech so that users can draw volume
   * levels. This call should be cheap cpu wise.
   * 
   * @return The last volume calculated by the engine.
   */
  float getLastVolumeLevel();

  /**
   * Stop the engine from processing more data. If the engine is not running then calling this may cause undefined behavior.
   * 
   * @see SpeechNotificationDelegate#onResults(String[], int[], long)
   */
  void stopListening();
  
  /**
   * Indicate whether the recognition engine is currently speaking. The
   * definition of "speaking" is not well defined, but expect that this be run
   * at least once per audio chunk. This method asks whether the data being
   * processed currently sounds like speech, not whether speech has started.
   * 
   * @return If the recognition engine currently hears people speaking.
   */
  boolean isSpeaking();

  /**
   * Destruction method to be run prior to object cleanup. If the implementation
   * needs to clean up resources prior to dealing with them this should do so.
   * Implementations may throw a RuntimeException if they are not prepared to
   * have their resources cleaned at this time. This should only be called when
   * a user is done with the resource. If there is a chance of calling
   * {@link #prepareEngine()} after calling this then this should not be called.
   */
  void destroy();
  
  /**
   * Set the progress callback class variable to <code>callback</code>.
   * Only one progress callback object may be set at any one time. Calling this with <code>null</code> will clear call backs. 
   * @param callback The new progress callback
   */
  void setNotificationDelegate(SpeechNotificationDelegate callback);
}
