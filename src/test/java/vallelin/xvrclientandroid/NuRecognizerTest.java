/*
 * Runs NuRecognizer end to end under Robolectric. VoiceHost feeds the recorded answer and then
 * silence, and each read takes 100 ms. XVRNetwork is built with the microphone's chunk size, and
 * NuRecognizer ties the two together. Each test waits on a latch that is released by either
 * onResults or handleError, for at most 10 s. The tests check that the time limit ends recording,
 * that a microphone failure reaches the delegate and stops recording, and that chunks still queued
 * when recording ends are all delivered.
 */
package vallelin.xvrclientandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.SystemClock;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import standin.StandInServer;
import vallelin.xvrclientandroid.io.XVRNetwork;
import vallelin.xvrclientandroid.structures.SpeechNotificationDelegate;

/**
 * The microphone never stops giving sound, so only the speech time limit ends the recording (not
 * before it); the stream then goes to the speech stand-in and its answer comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class NuRecognizerTest {
    @Test
    public void timeLimitEndsRecordingAndTheAnswerComes() throws Exception {
        StandInServer.ensureStarted();
        Application app = RuntimeEnvironment.getApplication();
        // Also points the app's native library folder at java.library.path, so the recognizer can
        // load its native code.
        VoiceHost.install(app, VoiceHost.ANSWER);
        XappAudioManager microphone = new XappAudioManager();
        // The chunk size comes from the microphone so that the network and the audio reads agree
        // on it.
        XVRNetwork network = new XVRNetwork.Builder("r").phrases(new String[] {"call now"})
                .compression(Compression.FLAC).xvrServer("https://xvr.adserver.example/stream")
                .chunksize(microphone.chunkSize()).build();
        NuRecognizer recognizer = new NuRecognizer.Builder(app, network, microphone)
                .applyCompression(true).timePeriod(1000, TimeUnit.MILLISECONDS).build();
        // Slot 0 holds the start time and slot 1 the end time, both in wall-clock milliseconds
        // taken by the delegate.
        final long[] times = new long[2];
        final String[][] heard = new String[1][];
        final Exception[] error = new Exception[1];
        // Released by results or by an error, so await never waits for a callback that will not
        // come.
        final CountDownLatch done = new CountDownLatch(1);
        recognizer.setNotificationDelegate(new SpeechNotificationDelegate() {
            @Override public void onSpeechStart() { times[0] = System.currentTimeMillis(); }
            @Override public void onSpeechEnd() { times[1] = System.currentTimeMillis(); }
            @Override public void onVolumeChange(int dB, float volume) { }
            @Override public void onResults(String[] results, int[] confidences, long time) { heard[0] = results; done.countDown(); }
            @Override public void handleError(Exception e) { error[0] = e; done.countDown(); }
        });

        recognizer.prepareEngine();
        recognizer.startListening();
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertNull(error[0]);
        // The gap between the start and end callbacks must be at least the 1000 ms limit, so
        // recording did not end early.
        long listened = times[1] - times[0];
        assertTrue("listened " + listened + " ms", listened >= 1000);
        assertArrayEquals(new String[] {"call now"}, heard[0]);
    }

    @Test
    public void aMicrophoneReadErrorEndsTheSpeechAndStopsTheMicrophone() throws Exception {
        StandInServer.ensureStarted();
        Application app = RuntimeEnvironment.getApplication();
        VoiceHost.install(app, VoiceHost.ANSWER);
        final IllegalStateException broken = new IllegalStateException("microphone gone");
        // Every read throws the same exception, so recording fails on the first chunk.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) { throw broken; }
        });
        XappAudioManager microphone = new XappAudioManager();
        XVRNetwork network = new XVRNetwork.Builder("r").phrases(new String[] {"call now"})
                .compression(Compression.FLAC).xvrServer("https://xvr.adserver.example/stream")
                .chunksize(microphone.chunkSize()).build();
        // No time period is set, so only the read error can end this run.
        NuRecognizer recognizer = new NuRecognizer.Builder(app, network, microphone).applyCompression(true).build();
        final boolean[] ended = new boolean[1];
        final Exception[] error = new Exception[1];
        final CountDownLatch done = new CountDownLatch(1);
        recognizer.setNotificationDelegate(new SpeechNotificationDelegate() {
            @Override public void onSpeechStart() { }
            @Override public void onSpeechEnd() { ended[0] = true; }
            @Override public void onVolumeChange(int dB, float volume) { }
            @Override public void onResults(String[] results, int[] confidences, long time) { done.countDown(); }
            @Override public void handleError(Exception e) { error[0] = e; done.countDown(); }
        });

        recognizer.prepareEngine();
        recognizer.startListening();
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // assertSame shows the delegate got the exception that was thrown itself, not a wrapper.
        assertSame(broken, error[0]);
        assertTrue(ended[0]);
        // The microphone must have stopped even though recording ended through an error.
        assertFalse(microphone.isRecording());
    }

    @Test
    public void chunksStillQueuedWhenRecordingEndsAreSent() throws Exception {
        StandInServer.ensureStarted();
        Application app = RuntimeEnvironment.getApplication();
        VoiceHost.install(app, VoiceHost.ANSWER);
        final AtomicInteger read = new AtomicInteger(), sent = new AtomicInteger();
        // Counts each chunk taken from the microphone.
        XappAudioManager microphone = new XappAudioManager() {
            @Override public short[] getChunk() { read.incrementAndGet(); return super.getChunk(); }
        };
        XVRNetwork network = new XVRNetwork.Builder("r").phrases(new String[] {"call now"})
                .compression(Compression.FLAC).xvrServer("https://xvr.adserver.example/stream")
                .chunksize(microphone.chunkSize()).build();
        NuRecognizer recognizer = new NuRecognizer.Builder(app, network, microphone)
                .applyCompression(true).timePeriod(500, TimeUnit.MILLISECONDS).build();
        final CountDownLatch done = new CountDownLatch(1);
        recognizer.setNotificationDelegate(new SpeechNotificationDelegate() {
            @Override public void onSpeechStart() { }
            @Override public void onSpeechEnd() { }
            // A slow listener holds up the sending thread, so chunks are still queued when recording ends.
            @Override public void onVolumeChange(int dB, float volume) { sent.incrementAndGet(); SystemClock.sleep(150); }
            @Override public void onResults(String[] results, int[] confidences, long time) { done.countDown(); }
            @Override public void handleError(Exception e) { done.countDown(); }
        });

        recognizer.prepareEngine();
        recognizer.startListening();
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Each volume callback counts as one chunk sent, so equal counts mean no chunk that was
        // read was dropped when recording ended.
        assertEquals(read.get(), sent.get());
    }
}
