package vallelin.xvrclientandroid;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Voice detection on the fed answer (0.4 s of silence, two voiced syllables 0.35 s and 0.4 s apart
 * by 0.1 s, then 0.5 s of silence), in 20 ms chunks of two 10 ms frames: speech starts after five
 * voiced frames, the short pause does not end it, and ten silent frames do. The vad package's
 * analyzer reports that stop once, and none before the answer. Runs in Robolectric's class loader,
 * like every user of the native libraries.
 */
@RunWith(RobolectricTestRunner.class)
public class VADAnalyzerTest {
    private static final int CHUNK = 320;

    @Test
    public void findsWhereTheAnswerStartsAndStops() throws Exception {
        short[] answer = VoiceHost.readWav(VoiceHost.ANSWER);
        VADAnalyzer vad = new VADAnalyzer();
        vad.setSampleRate(16000);
        int started = -1, stopped = -1;
        for (int chunk = 0; chunk < answer.length / CHUNK; chunk++) {
            vad.analyzeChunk(Arrays.copyOfRange(answer, chunk * CHUNK, (chunk + 1) * CHUNK));
            if (started < 0 && vad.isStartedSpeaking()) started = chunk;
            if (stopped < 0 && vad.isStoppedSpeaking()) stopped = chunk;
        }
        assertEquals(20 + 2, started);
        assertEquals(63 + 4, stopped);
    }

    @Test
    public void vadAnalyzerReportsOneStopWhereTheAnswerEnds() throws Exception {
        short[] answer = VoiceHost.readWav(VoiceHost.ANSWER);
        // A faint 100 Hz hum, as a real microphone gives, stands in for the digital silence, whose
        // zero energy sets no baseline.
        for (int i = 0; i < answer.length; i++) answer[i] += (short) Math.round(20 * Math.sin(2 * Math.PI * i / 160));
        vallelin.xvrclientandroid.vad.VADAnalyzer vad = new vallelin.xvrclientandroid.vad.VADAnalyzer();
        vad.setSampleRate(16000);
        List<Integer> stops = new ArrayList<>();
        for (int chunk = 0; chunk < answer.length / CHUNK; chunk++) {
            vad.analyzeChunk(Arrays.copyOfRange(answer, chunk * CHUNK, (chunk + 1) * CHUNK));
            if (vad.isStoppedSpeaking()) stops.add(chunk);
        }
        assertEquals(Arrays.asList(63 + 4), stops);
    }
}
