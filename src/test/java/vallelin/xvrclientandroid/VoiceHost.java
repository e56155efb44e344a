package vallelin.xvrclientandroid;

import android.app.Application;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Plays the device's part for the voice client under Robolectric (a run's host part, not a test):
 * the app's native library folder, which a device's package manager fills with the app's .so files
 * and which here is the build's folder of them (java.library.path, see build/native.sh), and the
 * microphone, which hands out a recording (16-bit mono WAV) and then silence.
 */
public final class VoiceHost implements ShadowAudioRecord.AudioRecordSource {
    /** The answer a run speaks to an ad (see stubs/data/speech/answers.txt). */
    public static final File ANSWER = new File("stubs/data/speech/answer.wav");

    /** How long a read takes: Robolectric's AudioRecord asks for a second of audio at a time. */
    private static final long READ_MILLIS = 100;

    private final short[] _recording;
    /**
     * All AudioRecords share this one position, so a later record goes on from where the last read
     * stopped.
     */
    private int _position;

    private VoiceHost(short[] recording) {
        _recording = recording;
    }

    /**
     * Sets the app's native library folder and feeds the recording to every AudioRecord; each read
     * takes a while, as a microphone gives audio as it comes.
     */
    public static void install(Application app, File wav) throws IOException {
        app.getApplicationInfo().nativeLibraryDir = System.getProperty("java.library.path");
        ShadowAudioRecord.setSource(new VoiceHost(readWav(wav)));
    }

    /** The samples of a 16-bit mono PCM WAV file with a plain 44-byte header. */
    public static short[] readWav(File wav) throws IOException {
        try (DataInputStream in = new DataInputStream(new FileInputStream(wav))) {
            // A header of any other length would be read as samples.
            in.skipBytes(44);
            // Two bytes per sample, and an odd last byte is dropped. For example, a 32044-byte
            // file gives 16000 samples.
            short[] samples = new short[(int) (wav.length() - 44) / 2];
            for (int i = 0; i < samples.length; i++) {
                // WAV samples are little-endian, but DataInputStream reads big-endian.
                samples[i] = Short.reverseBytes(in.readShort());
            }
            return samples;
        }
    }

    @Override
    public synchronized int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
        for (int i = 0; i < sizeInShorts; i++) {
            // Past the end the microphone gives zeros, so every read fills the whole request.
            audioData[offsetInShorts + i] = _position < _recording.length ? _recording[_position++] : 0;
        }
        try {
            // This paces reads like a live microphone; without it the whole recording would be
            // handed out at once.
            Thread.sleep(READ_MILLIS);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set so the reading thread can still see it.
            Thread.currentThread().interrupt();
        }
        return sizeInShorts;
    }
}
