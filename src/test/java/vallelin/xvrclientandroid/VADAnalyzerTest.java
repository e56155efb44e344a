package vallelin.xvrclientandroid;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Voice detection on the fed answer (0.4 s of silence, two voiced syllables 0.35 s and 0.4 s apart
 * by 0.1 s, then 0.5 s of silence), in 20 ms chunks of two 10 ms frames: speech starts after five
 * voiced frames, the short pause does not end it, and ten silent frames do. Runs in Robolectric's
 * class loader, like every user of the native libraries.
 */
@RunWith(RobolectricTestRunner.class)
public class VADAnalyzerTest {
    /**
     * 20 ms of 16 kHz mono: 16000 × 0.02 = 320 samples, which is two 10 ms frames.
     */
    private static final int CHUNK = 320;

    @Test
    public void findsWhereTheAnswerStartsAndStops() throws Exception {
        short[] answer = VoiceHost.readWav(VoiceHost.ANSWER);
        VADAnalyzer vad = new VADAnalyzer();
        vad.setSampleRate(16000);
        int started = -1, stopped = -1;
        // A last piece shorter than a chunk is never fed.
        for (int chunk = 0; chunk < answer.length / CHUNK; chunk++) {
            vad.analyzeChunk(Arrays.copyOfRange(answer, chunk * CHUNK, (chunk + 1) * CHUNK));
            if (started < 0 && vad.isStartedSpeaking()) started = chunk;
            if (stopped < 0 && vad.isStoppedSpeaking()) stopped = chunk;
        }
        // Voice begins at chunk 20 (0.4 s / 20 ms). The fifth voiced frame is frame 44, which
        // falls in chunk 22.
        assertEquals(20 + 2, started);
        // Voice ends at 1.25 s, inside chunk 62. The tenth silent frame after that falls in chunk
        // 67.
        assertEquals(63 + 4, stopped);
    }
}
