package vallelin.sdk.vr;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The listeners of one recognizer; every callback goes to each of them in the order they were
 * added.
 */
final class ListenerSet implements RecognitionListener {
    /**
     * LinkedHashSet keeps insertion order and ignores duplicates, so a listener added twice is
     * called once.
     */
    final Set<RecognitionListener> items = new LinkedHashSet<>();

    @Override
    public void onError(Exception error) {
        // A copy is walked, so a listener may remove itself from its callback.
        for (RecognitionListener listener : new ArrayList<>(items)) listener.onError(error);
    }

    @Override
    public void onResults(SpeechResult[] results, long timeTakenMillis) {
        // Every listener gets the same array. An exception from one listener stops the calls to
        // those after it.
        for (RecognitionListener listener : new ArrayList<>(items)) listener.onResults(results, timeTakenMillis);
    }

    @Override
    public void onVolumeChange(int dB, float adjustVol) {
        for (RecognitionListener listener : new ArrayList<>(items)) listener.onVolumeChange(dB, adjustVol);
    }

    @Override
    public void onSpeechStart() {
        for (RecognitionListener listener : new ArrayList<>(items)) listener.onSpeechStart();
    }

    @Override
    public void onSpeechEnd() {
        for (RecognitionListener listener : new ArrayList<>(items)) listener.onSpeechEnd();
    }
}
