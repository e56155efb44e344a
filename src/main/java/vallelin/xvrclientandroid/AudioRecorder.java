package vallelin.xvrclientandroid;

import android.media.AudioRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * @hide
 * <p/>
 * Wrapper around {@link AudioRecord} that initializes a recorder with a sample rate
 * and buffer size supported by the device.
 */
public class AudioRecorder {
    /**
     * Starts true, so a recorder that has not yet started counts as released and read or stop
     * throws.
     */
    private final AtomicBoolean isReleased;
    private final Object RECORDER_MUTEX = new Object();
    private final int sampleRateInHz, audioFormat, audioSource, channelConfig, bufferSizeInBytes;
    private AudioRecord audioRecord;

    public AudioRecorder(int audioSource, int sampleRateInHz, int channelConfig, int audioFormat) {
        if (isInvalidSource(audioSource))
            throw new IllegalArgumentException("Audio source supplied is not a valid source.");

        // VOICE_COMMUNICATION is rejected below API level 11.
        if (audioSource == Source.VOICE_COMMUNICATION && android.os.Build.VERSION.SDK_INT < 11) {
            throw new IllegalArgumentException("Voice Communication audio source is not available"
                    + " in Android API level " + android.os.Build.VERSION.SDK_INT + ".");
        }


        // The requested rate is replaced by the nearest rate the device supports; for example
        // 20000 picks 22050, since 2050 is less than 4000.
        this.sampleRateInHz = getClosestAvailableSampleRate(sampleRateInHz, channelConfig, audioFormat);
        if (this.sampleRateInHz <= 0)
            throw new IllegalStateException("This device does not support any sample rates.");


        this.audioFormat = audioFormat;
        this.audioSource = audioSource;
        this.channelConfig = channelConfig;
        // Twice the device minimum; for example a minimum of 1280 bytes gives 2560.
        this.bufferSizeInBytes = (getBufferSizeInBytes(this.sampleRateInHz, channelConfig, audioFormat)) * 2;
        this.isReleased = new AtomicBoolean(true);

    }

    /**
     * @return the validated sample rate that this recorder will use
     */
    public int getSampleRateInHz() {
        return sampleRateInHz;
    }

    /**
     * Can be used for sizing buffers
     *
     * @return the size in bytes of the internal buffer that this recorder is using
     */
    public int getBufferSizeInBytes() {
        return bufferSizeInBytes;
    }

    /**
     * @return the audio source that this recorder will use
     */
    public int getAudioSource() {
        return audioSource;
    }

    /**
     * states whether or not this recorder is released
     */
    public boolean isReleased() {
        return isReleased.get();
    }

    /**
     * @return if this recorder is actually in a valid recording state
     */
    public boolean isRecording() {
        synchronized (RECORDER_MUTEX) {
            // Checks the released flag first, which is false only while audioRecord has been
            // created.
            return !isReleased() && audioRecord.getRecordingState() == android.media.AudioRecord.RECORDSTATE_RECORDING;
        }
    }

    /**
     * After calling this, initiate a pipeline to stream in audio data until
     * releasing the associated resources
     */
    public void startRecording() {
        synchronized (RECORDER_MUTEX) {
            // Calling this again while already recording does nothing.
            if (audioRecord == null) {
                audioRecord = new android.media.AudioRecord(audioSource, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes);

                if (audioRecord.getState() != android.media.AudioRecord.STATE_INITIALIZED) {
                    audioRecord.release();
                    audioRecord = null;
                    throw new IllegalStateException("AudioRecorder could not be initialized.");
                }

                audioRecord.startRecording();
                isReleased.set(false);
            } else if (audioRecord.getRecordingState() != android.media.AudioRecord.RECORDSTATE_RECORDING) {
                audioRecord.startRecording();
            }
        }
    }

    /**
     * Reads recorded samples into the given buffer.
     */
    public void read(short[] audioStream, int offset, int readSize) {
        synchronized (RECORDER_MUTEX) {
            throwIfReleased();
            audioRecord.read(audioStream, offset, readSize);
        }
    }

    /**
     * Stops pushing more data into the recorders buffer
     */
    public void stopRecording() {
        synchronized (RECORDER_MUTEX) {
            throwIfReleased();
            audioRecord.stop();
        }

    }

    /**
     * Releases the native resources used by this recorder
     */
    public void release() {
        synchronized (RECORDER_MUTEX) {
            // Stops first, so release on a recorder that was never started throws from
            // stopRecording.
            stopRecording();
            isReleased.set(true);
            audioRecord.release();
            audioRecord = null;
        }
    }

    private void throwIfReleased() {
        if (isReleased())
            throw new IllegalStateException("Audio Recorder is currently released.");
    }

    /**
     * Returns the closest sample rate to the one desired by the caller
     * If no available sample rate issue, a -1 is returned
     * <p/>
     * If the desired sample rate if >= the highest available, then the highest is returned
     *
     * @param desiredSampleRate the sample rate you wish you could use
     * @param channelConfig     the channel config
     * @param audioFormat       the audio format
     * @return returns the closest sample rate that is available to use. Will return -1 if none are available
     */
    public static int getClosestAvailableSampleRate(int desiredSampleRate, int channelConfig, int audioFormat) {
        // Candidates come in ascending order, which the nearest-rate search relies on.
        List<Integer> validSampleRates = getOrderedValidSampleRates(channelConfig, audioFormat);
        int returnSampleRate;

        if (validSampleRates.isEmpty()) {
            returnSampleRate = -1;
        } else if (validSampleRates.contains(desiredSampleRate)) {
            returnSampleRate = desiredSampleRate;
        } else {
            // The highest rate is the last element because the list is ascending.
            Integer highestAvailable = validSampleRates.get(validSampleRates.size() - 1);
            if (desiredSampleRate > highestAvailable) {
                returnSampleRate = highestAvailable;
            } else { //desired is less than the highest
                int stop = validSampleRates.size() - 1;
                int floor = -1, ceiling = validSampleRates.get(0);

                // Walks down from the second-highest rate to find the first rate below the request
                // and the one just above it.
                for (int i = stop - 1; i >= 0; i--) {
                    Integer current = validSampleRates.get(i);
                    if (current < desiredSampleRate) {
                        floor = current;
                        ceiling = validSampleRates.get(i + 1);
                        break;
                    }
                }

                // When none is below, floor stays -1 and the lowest rate wins; for example 5000
                // with 8000 lowest gives 8000. On a tie the lower rate is chosen.
                int floorMinusDesired = desiredSampleRate - floor;
                int desiredMinusCeiling = ceiling - desiredSampleRate;
                returnSampleRate = floor != -1 && desiredMinusCeiling >= floorMinusDesired ? floor : ceiling;
            }
        }

        return returnSampleRate;
    }

    private static List<Integer> getOrderedValidSampleRates(int channelConfig, int audioFormat) {
        List<Integer> validSampleRates = Arrays.asList(8000, 11025, 16000, 22050, 44100, 48000);
        List<Integer> returnList = new ArrayList<Integer>(validSampleRates.size());

        for (Integer sampleRateInHz : validSampleRates) {
            int bufferSize = getBufferSizeInBytes(sampleRateInHz, channelConfig, audioFormat);
            // getMinBufferSize returns a negative error code for unsupported settings, so only
            // positive sizes count as supported.
            if (bufferSize > 0)
                returnList.add(sampleRateInHz);
        }
        return returnList;
    }

    private static int getBufferSizeInBytes(int sampleRateInHz, int channelConfig, int audioFormat) {
        return android.media.AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
    }


    private static boolean isInvalidSource(int audioSource) {
        boolean returnValue;
        switch (audioSource) {
            case Source.DEFAULT:
            case Source.CAMCORDER:
            case Source.MIC:
            case Source.VOICE_CALL:
            case Source.VOICE_UPLINK:
            case Source.VOICE_DOWNLINK:
            case Source.VOICE_COMMUNICATION:
            case Source.VOICE_RECOGNITION:
                returnValue = false;
                break;
            default:
                returnValue = true;
                break;
        }

        return returnValue;
    }

    /**
     * Constants for specifying the audio source to capture from.
     */
    public abstract static class Source {

        public static final int DEFAULT = 0;
        public static final int MIC = 1;
        public static final int VOICE_UPLINK = 2;
        public static final int VOICE_DOWNLINK = 3;
        public static final int VOICE_CALL = 4;
        public static final int CAMCORDER = 5;
        public static final int VOICE_RECOGNITION = 6;
        /**
         * These values are passed straight to AudioRecord, so they match the platform audio source
         * constants.
         */
        public static final int VOICE_COMMUNICATION = 7;//Available since API level 11
    }
}
