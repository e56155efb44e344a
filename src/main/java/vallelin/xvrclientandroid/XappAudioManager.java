package vallelin.xvrclientandroid;

import android.media.AudioFormat;
import android.media.MediaRecorder;

import vallelin.xvrclientandroid.structures.AudioStream;

public class XappAudioManager implements AudioStream
{
    private static final int DEFAULT_RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    private static final int DEFAULT_RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
    private static final int DEFAULT_RECORDER_SAMPLE_RATE = 16000;
    private final AudioRecorder recorder;

    /**
     * Creates new Audio Manager with default specifications.  This includes:
     *      Sample Rate     : 16000
     *      Audio Encoding  : AudioFormat.ENCODING_PCM_16BIT
     *      Channels        : AudioFormat.Channel_IN_MONO
     *      Recorder Source : MediaRecorder.AudioSource.MIC
     */
    public XappAudioManager() {
        this(DEFAULT_RECORDER_SAMPLE_RATE);
    }

    /**
     * Creates new Audio Manager with supplied sampleRate can be set to any custom sample rate your wish.
     * @param sampleRate    Requested sample Rate.
     */
    public XappAudioManager(int sampleRate) {
        recorder = new AudioRecorder(
                MediaRecorder.AudioSource.MIC, sampleRate, DEFAULT_RECORDER_CHANNELS, DEFAULT_RECORDER_AUDIO_ENCODING);
    }


    @Override
    public void beginRecording() {
        if (isRecording())
            throw new IllegalStateException("Audio manager is already recording.");
        recorder.startRecording();
    }

    @Override
    public boolean isRecording() {
        return recorder.isRecording();
    }

    @Override
    public void stopRecording()
    {
        // Release is used to stop. Whether this recorder can start again afterwards depends on the
        // AudioRecorder implementation.
        recorder.release();
    }

    /**
     * Returns a new array populated with chunkSize() 16-bit values.
     */
    @Override
    public short[] getChunk() {
        return getChunk(null);
    }

    /**
     * Returns the array with populated 16-bit values.  The supplied buffer is
     * used when it is large enough, otherwise a new array is made.
     */
    @Override
    public short[] getChunk(short[] buffer) {
        final int chunkSize = chunkSize();
        final short[] samples;
        // A caller's buffer is reused only when it holds at least chunkSize values. Otherwise a
        // new array is allocated.
        if (buffer == null || buffer.length < chunkSize())
            samples = new short[chunkSize];
        else
            samples = buffer;
        // The recorder's byte-size figure is used as a count of shorts. The number of samples
        // actually read is ignored, so a short read leaves stale values at the end of the array.
        recorder.read(samples, 0, chunkSize);
        return samples;
    }

    @Override
    public int chunkSize() {
        return recorder.getBufferSizeInBytes();
    }

    @Override
    public String getAudioRoute() {
        final String aroute;
        switch(recorder.getAudioSource()) {
            // The route string for each source is fixed. Any other source reports an empty route.
            case MediaRecorder.AudioSource.DEFAULT:
                aroute = "MicrophoneBuiltIn";
                break;
            case MediaRecorder.AudioSource.MIC:
                aroute = "MicrophoneWired";
                break;
            default:
                aroute = "";
        }
        return aroute;
    }

    @Override
    public int getSampleRate() {
        return recorder.getSampleRateInHz();
    }
}
