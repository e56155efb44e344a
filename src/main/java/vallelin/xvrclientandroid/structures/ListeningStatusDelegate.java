package vallelin.xvrclientandroid.structures;

/**
 * Basic call backs for indicating various speech changes. 
 * 
 */
public interface ListeningStatusDelegate
{
  /**
   * Called when the speech recognizer classifies the data currently being processed as speech. Will be called back in the
   * thread that recording is started in.
   */
  void onSpeechStarted();
  
  /**
   * Called when the event that causes the SpeechRecognizer it's end processing events is called. The data currently being processed may still be processing.<br/>
   * Calling call backs from this on is completely reliant on the SpeechRecognizer module. The SpeechRecognizer is also expected to call this at some point in time even if no data has been captured for a while to prevent race conditions and  unreliable states.<br/>
   * Called in the thread that recording is started in.
   */
  void onSpeechStopped();
}
