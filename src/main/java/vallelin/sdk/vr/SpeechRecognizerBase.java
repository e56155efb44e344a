package vallelin.sdk.vr;

import vallelin.sdk.model.SampleRate;

/**
 * Base class for speech recognizers.
 */
public abstract class SpeechRecognizerBase {

    /**
     * Created lazily by addListener and set back to null by the manager when its last listener is
     * removed, so callers check for null.
     */
    ListenerSet listeners;
    protected int timeout;
    protected SampleRate session;

    public SpeechRecognizerBase(SampleRate session, int timeout) {
        this.session = session;
        this.timeout =  timeout;
    }

    /**
     * Prepares this recognizer for any use that {@link #startListening()} may require.
     */
    public abstract void prepare();

    /**
     * Starts listening for speech.
     */
    public abstract void startListening();


    /**
     * Will indicate if the current recognizer is recording audio or has already finished finding speech.
     * @return true if this recognizer is recording audio.
     */
    public abstract boolean isSpeaking();


    /**
     * Releases resources used by this recognizer, this should be the last method called when done using the recognizer.
     */
    public abstract void release();


    /**
     * Adds a listener to this speech recognizer.  Will be notified when events happen such as
     * volume changes, speech detected, errors, etc.
     * <p/>
     * Multiple listeners can be added.  All callbacks will happen on the applications UI thread
     *
     * @param listener A listener
     */
    public final void addListener(RecognitionListener listener) {
        // The set is created on first use, so a recognizer with no listeners keeps a null field.
        if (listeners == null)
            listeners = new ListenerSet();

        listeners.items.add(listener);
    }

}
