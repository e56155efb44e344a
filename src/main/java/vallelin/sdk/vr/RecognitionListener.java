package vallelin.sdk.vr;

/**
 * This interface should be implemented by listeners to the outcome of voice processing and state changes
 * within a {@link SpeechRecognizerBase}.
 */
public interface RecognitionListener {
    /**
     * Called on the main thread when recognition fails.
     */
    public void onError(Exception error);
    /**
     * Results arrive in recognizer order and may be an empty array when the engine output was
     * inconsistent.
     */
    public void onResults(SpeechResult[] results, long timeTakenMillis);
    public void onVolumeChange(int dB, float adjustVol);
    public void onSpeechStart();
    public void onSpeechEnd();
}
