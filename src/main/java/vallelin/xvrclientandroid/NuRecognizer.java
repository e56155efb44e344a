package vallelin.xvrclientandroid;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import vallelin.xvrclientandroid.io.IOUtils;
import vallelin.xvrclientandroid.io.Network;
import vallelin.xvrclientandroid.structures.AudioStream;
import vallelin.xvrclientandroid.structures.LibLoader;
import vallelin.xvrclientandroid.structures.SpeechNotificationDelegate;
import vallelin.xvrclientandroid.structures.SpeechRecognizer;
import vallelin.xvrclientandroid.structures.StreamAnalyzer;
import vallelin.xvrclientandroid.util.Logger;
import vallelin.xvrclientandroid.util.Watchdog;

/**
 * Speech recognizer that reads audio chunks from an AudioStream, runs voice activity analysis on
 * them, and streams them to a Network either raw or FLAC-compressed. One thread reads from the
 * stream and a second thread analyzes and sends, with the audioBuffer queue passed between them.
 */
public class NuRecognizer implements FLACStreamEncoder.CompressedAudioHandler, SpeechRecognizer
{
    public static final int DEFAULT_TIMEOUT = 6000;
    private static final String TAG = "TEST";
    private final ExecutorService workingThreads;
    private final LinkedBlockingQueue<short[]> audioBuffer;
    private final StreamAnalyzer streamAnalyzer;
    private final AudioStream stream;
    private final Network network;
    private final AtomicBoolean donePollingBoolean;
    private final boolean applyCompression;
    private final long timeoutPeriod;
    private final Watchdog watchDog;
    private final Context ctx;
    private SpeechNotificationDelegate notificationDelegate;
    private FLACStreamEncoder encoder;
    private boolean timedOut;
    /**
     * Static, so the native libraries are loaded at most once per process. It is read and written
     * without synchronization.
     */
    private static boolean mLibsLoaded = false;

    private NuRecognizer(Builder builder)
    {
        this.ctx = builder.ctx;
        try
        {
            if (!mLibsLoaded)
            {
                LibLoader libLoad = new LibLoader(this.ctx);
                libLoad.loadLibWithVersion("FLAC", "8.3.0");
                libLoad.loadLibWithVersion("FLAC", "8");
                mLibsLoaded = true;
            }
            encoder = new FLACStreamEncoder(this);
        } catch (UnsatisfiedLinkError ule)
        {
            // A load failure is rethrown unchecked, so build() fails rather than returning a
            // recognizer without an encoder.
            throw new RuntimeException("Failed to load required C libraries.  Please check your configurations"+ Log.getStackTraceString(ule));
        }
        this.stream = builder.audioStream;
        this.timeoutPeriod = builder.timePeriod;
        this.applyCompression = builder.applyCompression;
        this.network = builder.network;
        this.audioBuffer = new LinkedBlockingQueue<short[]>();
        this.donePollingBoolean = new AtomicBoolean(false);

        //Right now only worry about VAD.
        VADAnalyzer vadAnalyzer = new VADAnalyzer();
        vadAnalyzer.setSampleRate(stream.getSampleRate());
        this.streamAnalyzer = vadAnalyzer;
        // Exactly two fixed threads, one for AudioPoller and one for AudioProcessor. A third task
        // would queue until one of them finished.
        this.workingThreads = new ThreadPoolExecutor(2, 2, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        this.watchDog = new Watchdog();
    }

    /**
     * Creates a new recognizer builder who's parameters have been pre-made from the current recognizer
     *
     * @param network       - {@link vallelin.xvrclientandroid.io.Network} to send result too.
     * @param audioManager  - {@link vallelin.xvrclientandroid.structures.AudioStream} to grab reader from.
     *
     * @return  A new builder with pre-configured parameters from the last recognizer
     * @see     Builder
     */
    public Builder newBuilder(Network network, AudioStream audioManager)
    {
        // Only the compression flag and the timeout carry over. The new network and audio stream
        // come from the caller, and the context is reused.
        return new Builder(ctx, network, audioManager).applyCompression(applyCompression).timePeriod(timeoutPeriod, TimeUnit.MILLISECONDS);
    }

    @Override
    public void setNotificationDelegate(SpeechNotificationDelegate delegate)
    {
        this.notificationDelegate = delegate;
    }

    @Override
    public void destroy()
    {
        stopAndClean();
        workingThreads.shutdown();
    }


    @Override
    public void prepareEngine()
    {
        try
        {
            // Resets the state left by the previous session. Without this, a timed-out flag or the
            // done flag from the last run would end the next session immediately.
            timedOut = false;
            audioBuffer.clear();
            this.donePollingBoolean.set(false);
            if (applyCompression)
            {
                // The encoder is set up for mono 16-bit samples, and the chunk size is used as the
                // block size. Compression must be initialized here, before startListening, because
                // AudioProcessor calls compressChunk on every chunk.
                encoder.init(this.stream.getSampleRate(), 1, 16, this.stream.chunkSize(), this.stream.chunkSize(), "5");
            }
        } catch (Throwable t)
        {
            if (this.notificationDelegate != null)
            {
                notificationDelegate.handleError(new Exception(t));
            }
        }
    }

    @Override
    public boolean isSpeaking()
    {
        return this.streamAnalyzer.isStartedSpeaking();
    }

    // This function starts the audio thread and connects to xvr
    @Override
    public void startListening()
    {
        try
        {
            if (this.notificationDelegate != null)
            {
                notificationDelegate.onSpeechStart();
            }
            // The network connects before recording begins, so sendAudio's isConnected check
            // passes for the first chunks.
            network.connect();
            stream.beginRecording();
            workingThreads.submit(new AudioPoller());
            workingThreads.submit(new AudioProcessor());
            // The watchdog only sets timedOut. Recording stops on the poller's next loop check,
            // after the current getChunk returns.
            watchDog.start(new TimerOut(), timeoutPeriod, TimeUnit.MILLISECONDS);
        } catch (Throwable t)
        {
            // Any failure while starting stops the recording and closes the network before the
            // error is reported.
            stopAndClean();
            if (this.notificationDelegate != null)
            {
                notificationDelegate.handleError(new Exception(t));
            }
        }
    }

    @Override
    public void stopListening()
    {
        stopAudioStream();
        if (this.notificationDelegate != null)
        {
            this.notificationDelegate.onSpeechEnd();
        }
    }

    @Override
    public float getLastVolumeLevel()
    {
        return this.streamAnalyzer.getCurrentVolLevel();
    }

    private void stopAndClean()
    {
        stopAudioStream();
        clean();
    }

    private void stopAudioStream()
    {
        if(stream.isRecording())
        {
            stream.stopRecording();
        }
    }

    /**
     * The audio queue is cleared only when a network exists.
     */
    private void clean()
    {
        if (this.network != null)
        {
            IOUtils.silentlyClose(network);
            this.audioBuffer.clear();
        }
    }

    private void postListeningNotifications()
    {
        float vol = this.streamAnalyzer.getCurrentVolLevel();
        // The integer dB value is truncated before clamping, so a negative level passes rmsdb as
        // negative and vol as 0.
        int rmsdb = (int) vol;
        if (vol < 0.0f)
        {
            vol = 0.0f;
        }
        if (this.notificationDelegate != null)
        {
            notificationDelegate.onVolumeChange(rmsdb, vol);
        }
    }

    /**
     * Synchronized on this recognizer. timedOut is written by TimerOut without the lock.
     */
    private synchronized boolean shouldKeepRecording()
    {
        return !timedOut && stream.isRecording();
    }

    private void handleResults(String results)
    {
        String utterance = "";
        try
        {

            JSONObject obj = new JSONObject(results);

            String conf = "";

            // Missing "recognition", "nbest" or "phrase" fields throw JSONException, which is
            // reported as an error. An empty nbest list gives an empty phrase and confidence 0.
            utterance = XVRNetworkUtils.getFromObject(obj, "phrase");
            conf = XVRNetworkUtils.getFromObject(obj, "confidence");

            int confidence = 0;
            if (!conf.equals(""))
            {
                // A non-numeric confidence throws NumberFormatException, which this catch does not
                // handle.
                confidence = Integer.valueOf(XVRNetworkUtils.getFromObject(obj, "confidence"));
            }

            if (this.notificationDelegate != null)
            {
                notificationDelegate.onResults(new String[]{utterance}, new int[]{confidence}, System.currentTimeMillis());
            }
        } catch (JSONException j)
        {
            Logger.e(TAG, "jsonException while parsing results", j);
            if (this.notificationDelegate != null)
            {
                notificationDelegate.handleError(j);
            }
        }
    }

    private void sendAudio(byte[] buff)
    {
        // Writes while disconnected are dropped silently, and write failures are only logged, so
        // audio can be lost without any error being reported.
        if (network.isConnected())
        {
            try
            {
                network.write(buff);
            } catch (IOException e)
            {
                Logger.e(TAG, "Error writing to network.", e);
            }
        }
    }

    private String getResponse()
    {
        String response = null;
        try
        {
            response = network.response();
        } catch (IOException e)
        {
            // Returns null on failure. AudioProcessor then reports a second error of its own.
            if (notificationDelegate != null)
            {
                notificationDelegate.handleError(e);
            }
        }
        return response;
    }

    @Override
    public void handleCompressedAudio(byte[] buff)
    {
        sendAudio(buff);
    }

    /**
     * Runs on the watchdog's thread when timeoutPeriod expires.
     */
    class TimerOut implements Runnable
    {
        // Called when the watchdog timer expires
        @Override
        public void run()
        {
            timedOut = true;
        }
    }

    /**
     * Consumer side: it analyzes and sends queued chunks until the poller finishes or no chunk
     * arrives within 500 ms. After that it finishes the encoder, reads the network response and
     * closes the network.
     */
    private class AudioProcessor implements Runnable
    {
        @Override
        public void run()
        {
            final int timeOut = 500;
            try
            {
                short[] shortArray;
                while(true)
                {
                    // A null result after 500 ms ends the loop. A stall longer than that in
                    // getChunk therefore ends the session early.
                    shortArray = audioBuffer.poll(timeOut, TimeUnit.MILLISECONDS);
                    // Chunks still queued after the poller sets the done flag are drained and sent
                    // before the loop ends.
                    if(shortArray != null)
                    {
                        streamAnalyzer.analyzeChunk(shortArray);
                        postListeningNotifications();
                        if (applyCompression)
                        {
                            encoder.compressChunk(shortArray);
                        } else
                        {
                            sendAudio(IOUtils.shortToByte(shortArray));
                        }
                    }else
                    {
                        break;
                    }
                }
            }catch(InterruptedException e)
            {
                Logger.e(TAG, "Thread interrupted", e);
            }
            if (applyCompression)
            {
                // Finishing the encoder flushes the remaining FLAC data through
                // handleCompressedAudio before the response is read.
                encoder.finishIt();
            }
            String response = getResponse();
            if (response != null)
            {
                handleResults(response);
            }else if (notificationDelegate != null)
            {
                notificationDelegate.handleError(new RuntimeException("Network or Results were null at handle results.  Are you calling reset at the wrong time?"));
            }
            clean();
        }
    }

    /**
     * Producer side: it reads chunks at urgent-audio priority until a timeout occurs or recording
     * stops, then signals completion.
     */
    private class AudioPoller implements  Runnable
    {
        @Override
        public void run()
        {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            try
            {
                while(shouldKeepRecording())
                {
                    short[] shortArray = stream.getChunk();
                    // The queue is unbounded, so offer never fails. If the processor falls behind,
                    // memory use grows with the backlog.
                    audioBuffer.offer(shortArray);
                }
                donePollingBoolean.set(true);
                // stopListening stops the stream and notifies the delegate with onSpeechEnd from
                // this pool thread.
                stopListening();
            }catch(Exception e)
            {
                // Recording is stopped and the failure is reported to the delegate.
                donePollingBoolean.set(true);
                stopListening();
                if (notificationDelegate != null)
                {
                    notificationDelegate.handleError(e);
                }
            }

        }
    }

    public final static class Builder
    {
        Context ctx;
        AudioStream audioStream;
        Network network;
        boolean applyCompression;
        long timePeriod;

        /**
         * Recognizer builder.  The audio manager and network are required.
         *
         * @param context       - Android context.
         * @param network       - {@link vallelin.xvrclientandroid.io.Network} to send result too.
         * @param audioManager  - {@link AudioStream} to grab reader from.
         * Throws if any of the supplied parameters are null.
         */
        public Builder(Context context, Network network, AudioStream audioManager)
        {
            IOUtils.throwIfNull(context);
            // Only the application context is kept, so the builder does not hold on to an
            // activity.
            this.ctx = context.getApplicationContext();

            network(network)
                    .audioManager(audioManager)
                    .timePeriod(DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS)
                    .applyCompression(false)
            ;
        }

        /**
         * Required audio manager.  If it is set to null this will throw an exception.
         *
         * @param audioManager the manager for the audio you are trying to stream to Xvr.
         * @return A builder with the set audio manager.
         */
        public Builder audioManager(AudioStream audioManager)
        {
            IOUtils.throwIfNull(audioManager);
            this.audioStream = audioManager;
            return this;
        }

        /**
         * Required network to send data to.  If this is set to null this will throw an exception.
         *
         * @param network the network you are trying to send your audio back too.  Be sure to parse the http response on the other end.
         * @return a builder with the set network.
         */
        public Builder network(Network network) {
            IOUtils.throwIfNull(network);
            this.network = network;
            return this;
        }

        /**
         * Sets if you should apply compression or not.  The default is false.
         *
         * @param apply true if you want to apply FLAC compression, false otherwise.
         * @return builder with compression applied or not applied.
         */
        public Builder applyCompression(boolean apply)
        {
            this.applyCompression = apply;
            return this;
        }

        /**
         * The length of time you want listen for.  You must supply the units.  The
         * default is 6000ms.
         *
         * @param timePeriod The length of time for to listen for.
         * @param units The units to represent the length of time for.
         * @return a builder with the set time period.
         */
        public Builder timePeriod(long timePeriod, TimeUnit units)
        {
            if(timePeriod < 0) throw new IllegalArgumentException("Time can not be negative.");
            // The time is normalized to milliseconds. Zero is allowed. Negative values are
            // rejected before conversion.
            this.timePeriod = units.toMillis(timePeriod);
            return this;
        }

        /**
         * Builds the new recognizer.
         *
         * @return the new recognizer
         */
        public NuRecognizer build()
        {
            return new NuRecognizer(this);
        }
    }
}
