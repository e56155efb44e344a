package vallelin.sdk.events;

import java.util.Collection;

import vallelin.sdk.Advertisement2;
import vallelin.sdk.model.AdAction;
import vallelin.sdk.voice.VoiceController;
import vallelin.sdk.vr.RecognitionListener;
import vallelin.sdk.vr.SpeechResult;

/**
 * Installs voice recognizer and waits for results. When the
 * recognizer generates output the results are fed into this step and the
 * step completes.
 */
public final class SpeechTask extends FlowStep<Collection<AdAction>, SpeechResult[]>
        implements RecognitionListener {
    /**
     * Shared recognizer; this step adds and removes itself as a listener.
     */
    private final VoiceController recognizer;
    private final VolumeControl callback;
    private final Advertisement2 context;

    /**
     * Set on accept and reused when the step is entered again.
     */
    private Collection<AdAction> adActions;
    private SpeechResult[] results;

    public SpeechTask(Advertisement2 context, VoiceController recognizer,
                      VolumeControl callback) {
        this.recognizer = recognizer;
        this.callback = callback;
        this.context = context;
    }

    /**
     * Enter restarts recognition with the ad actions last accepted.
     */
    @Override final void onEnter() {
        recognizer.addListener(this);
        recognizer.prepare(context, adActions);
    }

    /**
     * Forward the recognizer's volume level to the volume control.
     */
    @Override
    public final void onVolumeChange(int volume, float volumeRatio) {
        callback.setVolume(volume, volumeRatio);
    }

    /**
     * Finish if an error occurs.
     */
    @Override
    public final void onError(Exception e) {
        // The step completes with no results.
        this.results = null;
        finish();
    }

    @Override
    public final void onSpeechStart() {

    }

    @Override
    public final void onSpeechEnd() {

    }


    @Override
    public final void onResults(SpeechResult[] results, long latency) {
        // Results are stored before finish so produce can return them.
        this.results = results;
        finish();
    }

    @Override final SpeechResult[] produce(Collection<AdAction> value) {
        return results;
    }

    /**
     * The listener is removed first so a stopping recognizer does not call back into this step.
     */
    @Override final void onExit() {
        recognizer.removeListener(this);
        recognizer.stop();
    }

    @Override final boolean accept(Collection<AdAction> adActions) {
        this.adActions = adActions;

        recognizer.addListener(this);
        recognizer.prepare(context, adActions);

        // Completes later, through onResults or onError.
        return false;
    }

    @Override final void onReset() {
        recognizer.stop();
        recognizer.removeListener(this);
    }
}
