/*
 * Runs a NuRecognizer-based speech recognizer. The constructor builds the audio stream, network
 * settings and recognizer, and starts a background handler thread. prepare, startListening and
 * release each post their work to that thread, so the work runs one step at a time in the order
 * the calls were made. prepare rebuilds the network settings with vocabulary, key and servers,
 * rebuilds the recognizer, and attaches a delegate that reposts every engine event onto the main
 * looper, where the listeners held by the base class receive it.
 */
package vallelin.sdk.vr;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

import vallelin.sdk.model.SampleRate;
import vallelin.sdk.util.SafeHandlerThread;
import vallelin.xvrclientandroid.Compression;
import vallelin.xvrclientandroid.NuRecognizer;
import vallelin.xvrclientandroid.XappAudioManager;
import vallelin.xvrclientandroid.io.XVRNetwork;
import vallelin.xvrclientandroid.structures.AudioStream;
import vallelin.xvrclientandroid.structures.SpeechNotificationDelegate;

/**
 * Speech recognizer backed by {@link NuRecognizer}. Work runs on a background thread and
 * listener callbacks are delivered on the main thread.
 *
 * @hide
 */
final class NuSpeechRecognizer extends SpeechRecognizerBase {

    /**
     * Single worker thread whose looper runs all posted recognizer work; it is started in the
     * constructor and quit in release.
     */
    private SafeHandlerThread thread;
    /**
     * Created lazily on the first post from the already started thread's looper, then reused for
     * every later post.
     */
    private Handler handler;

    XVRNetwork network;
    NuRecognizer recognizer;
    AudioStream audioStream;
    final SpeechSettings settings;


    NuSpeechRecognizer(SpeechSettings settings) {
        // The base class keeps the sample rate and config timeout; settings is read before the
        // field is assigned, so it must not be null.
        super(settings.audioSession, settings.config.timeout);

        this.settings = settings;
        audioStream = new XappAudioManager();
        // Only audio-derived options and FLAC compression are set here; phrases, request key and
        // server addresses are added when prepare rebuilds the network on the worker thread.
        network = new XVRNetwork.Builder("")
                .chunksize(audioStream.chunkSize())
                .audioRoute(audioStream.getAudioRoute())
                .compression(Compression.FLAC)
                .chunksize(audioStream.chunkSize()).build();

        // This recognizer has no vocabulary or delegate yet; prepare replaces it, so
        // startListening should be queued after prepare.
        recognizer = new NuRecognizer.Builder(settings.context, network, audioStream)
                .timePeriod(settings.config.timePeriod, TimeUnit.MILLISECONDS)
                .applyCompression(true).build();

        thread = new SafeHandlerThread("SpeechRecognizer");
        thread.start();

    }

    private void postToThread(Runnable runnable) {
        // getLooper needs the thread to have been started, which the constructor does before any
        // post can happen.
        if (handler == null)
            handler = new Handler(thread.getLooper());

        handler.post(runnable);
    }


    @Override
    public final void release() {
        postToThread(new Runnable() {
            public void run() {
                // Posted before quitSafely below, so it still runs, because quitSafely lets
                // messages already due in the queue finish before the looper stops.
                recognizer.destroy();
            }
        });

        if (thread != null)
            thread.quitSafely();

    }

    @Override
    public final void prepare() {
        postToThread(new Runnable() {
            public void run() {
                Collection<String> phrases = settings.phrases;
                // A null phrase collection becomes an empty vocabulary rather than a null array.
                String[] vocabulary = phrases != null ? phrases.toArray(new String[phrases.size()]) : new String[0];

                network = network.newBuilder()
                        .phrases(vocabulary)
                        .requestKey(settings.config.requestKey)
                        .xvrServer(settings.config.xvrServer)
                        .adServer(settings.config.adServer)
                        .userAudioRoute(settings.config.userAudioRoute).build();

                // Replaces the recognizer field on the worker thread, while isSpeaking reads this
                // field from the caller's thread.
                recognizer = recognizer.newBuilder(network, audioStream).build();
                recognizer.setNotificationDelegate(new MainThreadDelegate());
                recognizer.prepareEngine();
            }
        });
    }

    @Override
    public final boolean isSpeaking() {
        // Runs on the caller's thread, not the worker, and asks whichever recognizer prepare last
        // installed.
        return recognizer.isSpeaking();
    }

    @Override
    public final void startListening() {
        postToThread(new Runnable() {
            public void run() {
                recognizer.startListening();
            }
        });
    }

    /**
     * Moves engine callbacks onto the main thread; the listeners null check runs inside each
     * posted task, so a listener set cleared before the task runs is skipped.
     */
    private final class MainThreadDelegate implements SpeechNotificationDelegate {
        private Handler mainHandler = new Handler(Looper.getMainLooper());

        public final void handleError(final Exception error) {
            mainHandler.post(new Runnable() {
                public void run() {
                    if (listeners != null)
                        listeners.onError(error);
                }
            });
        }

        public final void onResults(final String[] sentences, final int[] confidences, final long timespan) {
            mainHandler.post(new Runnable() {
                public void run() {
                    SpeechResult[] speechResult;

                    // Sentences and confidences are paired by index, and if the counts differ,
                    // listeners get an empty array instead. For example, 2 sentences with 2
                    // confidences give 2 results, and 2 sentences with 1 confidence give none.
                    if (sentences.length != confidences.length) {
                        speechResult = new SpeechResult[0];
                    } else {
                        speechResult = new SpeechResult[sentences.length];
                        for (int i = 0; i < sentences.length; i++) {
                            speechResult[i] = new SpeechResult(sentences[i], confidences[i]);
                        }
                    }

                    if (listeners != null)
                        listeners.onResults(speechResult, timespan);
                }
            });
        }

        public final void onSpeechEnd() {
            mainHandler.post(new Runnable() {
                public void run() {
                    if (listeners != null)
                        listeners.onSpeechEnd();
                }
            });
        }

        public final void onSpeechStart() {
            mainHandler.post(new Runnable() {
                public void run() {
                    if (listeners != null)
                        listeners.onSpeechStart();
                }
            });
        }

        public final void onVolumeChange(final int rmsdb, final float adjustVol) {
            mainHandler.post(new Runnable() {
                public void run() {
                    if (listeners != null)
                        listeners.onVolumeChange(rmsdb, adjustVol);
                }
            });
        }
    }


    /**
     * Inputs for building the recognizer; the caller fills audioSession and phrases after
     * construction, and phrases may stay null.
     */
    public static final class SpeechSettings {
        final RecognizerConfig config;
        final Context context;
        SampleRate audioSession;
        Collection<String> phrases;

        public SpeechSettings(Context context, RecognizerConfig config) {
            this.config = config;
            // Keeps the application context, which lives as long as the process, instead of the
            // context passed in.
            this.context = context.getApplicationContext();
        }
    }
}
