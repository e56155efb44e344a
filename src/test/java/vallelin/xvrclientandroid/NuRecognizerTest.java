package vallelin.xvrclientandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        VoiceHost.install(app, VoiceHost.ANSWER);
        XappAudioManager microphone = new XappAudioManager();
        XVRNetwork network = new XVRNetwork.Builder("r").phrases(new String[] {"call now"})
                .compression(Compression.FLAC).xvrServer("https://xvr.adserver.example/stream")
                .chunksize(microphone.chunkSize()).build();
        NuRecognizer recognizer = new NuRecognizer.Builder(app, network, microphone)
                .applyCompression(true).timePeriod(1000, TimeUnit.MILLISECONDS).build();
        final long[] times = new long[2];
        final String[][] heard = new String[1][];
        final Exception[] error = new Exception[1];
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
        long listened = times[1] - times[0];
        assertTrue("listened " + listened + " ms", listened >= 1000);
        assertArrayEquals(new String[] {"call now"}, heard[0]);
    }
}
