/*
 * Detects the start and end of speech. Each 16-bit sample is scaled to a 0 to 100 level, and
 * sliding windows of recent levels are tested against thresholds. analyzeChunk scales every sample
 * in a chunk, runs both checks after each sample, and records the chunk's peak level. Windows look
 * back only within the current chunk, while the started and stopped flags carry across chunks
 * until reset clears them.
 */
package vallelin.xvrclientandroid;

import vallelin.xvrclientandroid.structures.ListeningStatusDelegate;
import vallelin.xvrclientandroid.structures.StreamAnalyzer;
import vallelin.xvrclientandroid.util.Logger;

/**
 * This class is meant to analyze audio content for start and end of speech.  
 */
public class DefaultXVRStreamAnalyzer implements StreamAnalyzer {
    private final static String TAG = "XVRStreamAnalyzer";
    private int currentDbLevel;
    private int speechStopDbThresh;
    private int speechStartDbThresh;
    private int overThresholdCount;
    private int dbSum;
    /**
     * Levels of the current chunk only; replaced on each analyzeChunk call, so windows never reach
     * into earlier chunks.
     */
    private double[] decibels;
    /**
     * Once true, stays true until reset, and the end check runs only after it is set.
     */
    private boolean startedSpeaking;
    private boolean stoppedSpeaking;
    //TODO make these configurable?
    public static final int MAX_SHORT_VALUE = 32768; //maximum signed val for 16bit short
    public static final int OUTPUT_MAX_VALUE = 100;

    private int startWindowSize;
    private int stopWindowSize;
    private int minimumDbValue;

    public DefaultXVRStreamAnalyzer(int startWindowSize, int stopWindowSize, int minimumdB, int speechStartDbThresh, int speechStopDbThresh, int overThresholdCount) {
        reset(startWindowSize, stopWindowSize, minimumdB, speechStartDbThresh, speechStopDbThresh, overThresholdCount);
    }

    /**
     * Clears the speaking flags and current level and replaces all thresholds and window sizes;
     * the constructor calls it for first setup.
     */
    public void reset(int startWindowSize, int stopWindowSize, int minimumDbValue, int speechStartDbThres, int speechStopDbThresh, int overThresholdCount) {
        this.currentDbLevel = 0;
        startedSpeaking = false;
        stoppedSpeaking = false;
        this.minimumDbValue = minimumDbValue;
        this.overThresholdCount = overThresholdCount;
        this.startWindowSize = startWindowSize;
        this.speechStartDbThresh = speechStartDbThres;
        this.speechStopDbThresh = speechStopDbThresh;
        this.stopWindowSize = stopWindowSize;
    }

    @Override
    public void analyzeChunk(short[] chunk)
    {
        dbSum = 0;
        double max = 0;
        decibels = new double[chunk.length];

        for (int i = 0; i < chunk.length; i++) {
            decibels[i] = convertToHundredScale(chunk[i]);
            dbSum += decibels[i];
            if (decibels[i] > max)
                max = decibels[i];

            // Both checks run at every index, so a window ending at each sample is tested; until a
            // window fits, they do nothing.
            determineIfSpeechStarted(i);
            determineIfSpeechEnded(i);
        }
        // Peak level of the chunk, truncated to an int; an empty chunk sets it to 0.
        this.currentDbLevel = (int) max;

    }

    /**
     * Convert audio sample value of a 16bit PCM to standard (0-100) scale.
     */
    public double convertToHundredScale(short val) {
        double v = 0;
        // Math.abs works on the int-promoted value, so -32768 becomes 32768 and scales to 100.0,
        // and 16384 gives 50.0.
        v = Math.abs(val) / (double) MAX_SHORT_VALUE * OUTPUT_MAX_VALUE; //scale to 100
        return v;
    }

    public void determineIfSpeechStarted(int numSamples) {
        int overThreshCount = 0;
        // Needs startWindowSize samples ending at index numSamples and only logs before that. With
        // a window of 5, index 3 is skipped and index 4 tests indices 0 to 4.
        if (numSamples < (getStartWindowSize() - 1)) {
            Logger.e(TAG, "Start Check Not enough samples yet, not determining if speech started");
        } else {
            for (int i = -(getStartWindowSize() - 1); i <= 0; i++) {
                if (decibels[numSamples + i] > speechStartDbThresh) {
                    overThreshCount++;
                    // Strictly greater, so with overThresholdCount 2, three samples above
                    // speechStartDbThresh are needed in the window; they need not be consecutive.
                    if (overThreshCount > overThresholdCount) {
                        startedSpeaking = true;
                        return;
                    }
                }
            }
        }
    }

    public void determineIfSpeechEnded(int numSamples) {
        // The end is looked for only after speech has started, and only until it has been found
        // once.
        if (!stoppedSpeaking && startedSpeaking) {//check once stopped speaking state is set don't bother checking again
            if (numSamples >= (stopWindowSize - 1)) {
                boolean shouldStop = true;
                // Any sample above speechStopDbThresh in the window cancels the stop for this
                // index. For example, with stopWindowSize 3 at index 2, indices 0, 1 and 2 are
                // checked.
                for (int i = -(stopWindowSize - 1); i <= 0; i++) {

                    if (decibels[numSamples + i] > speechStopDbThresh) {
                        shouldStop = false;
                        break;
                    }
                }
                //speech has ended once every sample in the stop window is at or below the stop threshold
                boolean launchErrorNoSpeech = shouldStop && startedSpeaking;

                if (launchErrorNoSpeech) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = -(stopWindowSize - 1); i <= 0; i++) {
                        sb.append(decibels[numSamples + i]);
                    }
                    Logger.e(TAG, "XVR Speech Rec is stopped due to lack of speech: numSamples: " + numSamples + " samples vols: " + sb.toString());
                }
                // shouldStop is worked out again for each index, so a false result leaves
                // stoppedSpeaking false and the next index tries again.
                stoppedSpeaking = launchErrorNoSpeech;
            }
        }
    }

    /**
     * Returns the last chunk's integer peak level as a float.
     */
    public float getCurrentVolLevel() {
        return currentDbLevel;
    }

    public void setListeningStatusDelegate(ListeningStatusDelegate delegate) {
    }

    public boolean isStartedSpeaking() {
        return startedSpeaking;
    }

    public boolean isStoppedSpeaking() {
        return stoppedSpeaking;
    }

    public int getStopWindowSize() {
        return stopWindowSize;
    }

    public int getStartWindowSize() {
        return startWindowSize;
    }

    public int getMinimumDbValue() {
        return minimumDbValue;
    }

    public int getSpeechStartDbThresh() {
        return speechStartDbThresh;
    }

    public int getSpeechStopDbThresh() {
        return speechStopDbThresh;
    }

    public int getOverThresholdCount() {
        return overThresholdCount;
    }

    /**
     * Changes how many samples the start check needs, without resetting the speaking flags.
     */
    public void setOverThresholdCount(int overThresholdCount) {
        this.overThresholdCount = overThresholdCount;
    }
}
