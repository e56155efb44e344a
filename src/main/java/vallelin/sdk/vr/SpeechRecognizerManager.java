/*
 * Builds one NuSpeechRecognizer on the first prepare, from the ad's request key and the phrases of
 * its actions, and keeps it until stop releases it. Listeners are kept in a local list, so those
 * added before the recognizer exists are attached when it is built, and those added later go
 * straight to it. Every state change takes this object's lock; only isListening reads without it.
 */
package vallelin.sdk.vr;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;

import vallelin.sdk.Advertisement2;
import vallelin.sdk.model.AdAction;
import vallelin.sdk.model.SampleRate;
import vallelin.sdk.voice.VoiceController;

/**
 * Creates the speech recognizer for an ad and forwards listeners to it.
 *
 * @exclude
 */
public final class SpeechRecognizerManager implements VoiceController {
    private final RecognizerConfig config;
    private SpeechRecognizerBase recognizer;
    private final Context context;
    private ArrayList<RecognitionListener> callbacks;

    public SpeechRecognizerManager(Context context, RecognizerConfig config) {
        this.context = context;
        this.config = config;
    }

    /**
     * Reuses an existing recognizer, so the ad and actions matter only on the first call after
     * construction or stop.
     */
    private synchronized SpeechRecognizerBase getOrCreateRecognizer(Advertisement2 ad, Collection<AdAction> actions) {
        if (recognizer == null) {
            // Writes the ad's request key into the shared config object, so it stays there for
            // later recognizers built by this manager.
            this.config.requestKey = ad.getRequestKey();

            NuSpeechRecognizer.SpeechSettings settings = new NuSpeechRecognizer.SpeechSettings(context, config);
            settings.audioSession = SampleRate.KHZ_16000;

            // Collect the phrase of every action as recognizer vocabulary
            for (AdAction action : actions) {
                String sentence = action.getActionType().getPhrase();
                // phrases stays null when actions is empty, which the recognizer treats as an
                // empty vocabulary.
                if (settings.phrases == null)
                    settings.phrases = new ArrayList<>(10);

                settings.phrases.add(sentence);
            }

            recognizer = new NuSpeechRecognizer(settings);

            if (callbacks != null) {
                for (int i = 0, limit = callbacks.size(); i < limit; i++) {
                    recognizer.addListener(callbacks.get(i));
                }
            }

            // Only queues preparation on the recognizer's worker thread, so a startListening
            // queued afterwards runs after it.
            recognizer.prepare();
        }

        return recognizer;
    }

    private synchronized void releaseRecognizer() {
        if (recognizer != null) {
            recognizer.release();
            // Nulling the field makes the next prepare build a fresh recognizer.
            recognizer = null;
        }
    }


    @Override
    public final void stop() {
        synchronized (this) {
            releaseRecognizer();
        }
    }

    @Override
    public final void prepare(Advertisement2 ad, Collection<AdAction> actions) {
        synchronized (this) {
            // Creates the recognizer when needed and then starts listening; that startListening is
            // queued behind the prepare queued at creation.
            getOrCreateRecognizer(ad, actions).startListening();
        }
    }

    @Override
    public final void addListener(RecognitionListener listener) {
        synchronized (this) {
            if (listener != null) {
                if (callbacks == null)
                    callbacks = new ArrayList<>(5);

                // Duplicates are not filtered, so the same listener added twice is stored twice.
                callbacks.add(listener);

                if (recognizer != null) {
                    recognizer.addListener(listener);
                }
            }
        }
    }

    @Override
    public final void removeListener(RecognitionListener listener) {
        synchronized (this) {
            if (listener != null) {
                if (callbacks != null) {
                    // ArrayList.remove drops only the first matching entry.
                    callbacks.remove(listener);

                    if (callbacks.isEmpty()) {
                        callbacks = null;
                    }
                }

                if (recognizer != null) {
                    SpeechRecognizerBase current = recognizer;
                    if (current.listeners != null) {
                        current.listeners.items.remove(listener);
                        // An emptied set is dropped to null, which the null checks before each
                        // callback then skip.
                        if (current.listeners.items.size() == 0) {
                            current.listeners = null;
                        }
                    }
                }
            }
        }
    }

    @Override
    public final boolean isListening() {
        // Reads the recognizer field once, outside the lock.
        SpeechRecognizerBase current = recognizer;
        // Using the local copy stops a concurrent stop, which nulls the field, from causing a null
        // dereference between the check and the call.
        return current != null && current.isSpeaking();
    }
}
