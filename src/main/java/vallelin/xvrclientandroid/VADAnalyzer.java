package vallelin.xvrclientandroid;

import java.util.ArrayList;

import vallelin.xvrclientandroid.structures.StreamAnalyzer;
import vallelin.xvrclientandroid.vad.NativeFFT;

/**
 * Used to determine whether or not a user has started or stopped speaking.
 */
public class VADAnalyzer implements StreamAnalyzer
{
    /**
     * Frames from the most recent analyzeChunk call. Every Frame in this list shares one sample
     * array.
     */
    private ArrayList<Frame> frames;
    private int frameSize, sampleRate;
    private float curVol;

    private double F_PrimThresh, SF_PrimThresh, MIN_E, MIN_F, MIN_SF, THRESH_E, THRESH_F, THRESH_SF;

    private int SILENCE_COUNT, SPEECH_COUNT;
    private boolean detectedStartSpeech, detectedStopSpeech;
    private int NYQUIST_RATIO;

    /**
     * 20 µPa, the standard reference pressure for sound pressure level in dB.
     */
    public static float REFERENCE = 0.00002f;
    public class Frame
    {
        public double energy;
        public double dominantFrequencyComponent;
        public double spectralFlatnessMeasure;
        public boolean speech;
        public short[] frameContent;
        public double[] real;
        public double[] imaginary;

        public Frame(short[] content)
        {
            this.frameContent = content;
        }

        @Override
        public String toString()
        {
            return "Frame Energy: " + energy +
                    " Dominant Frequency: " + dominantFrequencyComponent +
                    " Spectral Flatness Measure: " + spectralFlatnessMeasure +
                    " Detected speech: " + speech;
        }

    }

    /**
     * Minimums start at MAX_VALUE, so the first frame with a positive value replaces them. The
     * frame-size and sample-rate defaults are 160 samples and 16000 Hz.
     */
    public VADAnalyzer()
    {
        this.frames = new ArrayList<Frame>();
        this.frameSize = 160;
        this.sampleRate = 16000;
        this.curVol = 0.0f;

        this.F_PrimThresh = 135.0;
        this.SF_PrimThresh = 6.0;

        this.MIN_E = Double.MAX_VALUE;
        this.MIN_F = Double.MAX_VALUE;
        this.MIN_SF = Double.MAX_VALUE;

        this.THRESH_E = 7.0;
        this.THRESH_F = this.F_PrimThresh;
        this.THRESH_SF = this.SF_PrimThresh;

        this.SILENCE_COUNT = 0;
        this.SPEECH_COUNT = 0;

        this.detectedStartSpeech = false;
        this.detectedStopSpeech = false;
        this.NYQUIST_RATIO = 2;

    }

    @Override
    public void analyzeChunk(short[] chunks)
    {
        frames.clear();
        // Only the first half of the spectrum is examined. With 160 samples that is 80 bins.
        int workingSize = frameSize / NYQUIST_RATIO;
        curVol = 0;
        int framesPerBatch = chunks.length / frameSize;

        // This array is reused for every frame, so earlier Frame objects end up seeing the last
        // frame's samples.
        short[] frame = new short[this.frameSize];
        // i advances by frameSize up to the last whole frame, so every frame in the chunk runs.
        for (int i = 0; i < framesPerBatch * frameSize; i += frameSize)
        {
            double energySum = 0;
            // Separate the audio data into segments based on the endpoint detection frame size
            for (int j = 0; j < frameSize; j++)
            {
                frame[j] = chunks[i + j];
                energySum += Math.abs(frame[j]);
            }
            Frame frameToUse = new Frame(frame);
            frameToUse.energy = energySum;
            curVol += frameToUse.energy;
            int counter = 0;

            // Calculate FFT
            applyFft(frameToUse);

            double dominant_frequency_index = -1.0;
            double highest_seen_frequency_magnitude = -Double.MAX_VALUE;
            double arithmetic_energy_mean = 0.0;
            double GM_log = 0.0;
            for (int k = 0; k < workingSize; k++)
            {
                double r_exp = (frameToUse.real[k] * frameToUse.real[k]);
                double i_exp = (frameToUse.imaginary[k] * frameToUse.imaginary[k]);
                double dominant_frequency_component = Math.sqrt(r_exp + i_exp);

                // A zero magnitude gives log(0), which is -Infinity. That drives the geometric
                // mean to 0 and the flatness measure to Infinity.
                GM_log += Math.log(dominant_frequency_component);
                arithmetic_energy_mean += dominant_frequency_component;

                // Store the dominant frequency index
                // There currently is no way to catch if they have the same highest & most dominant frequency magnitude
                if (dominant_frequency_component > highest_seen_frequency_magnitude && k != 0)
                {
                    highest_seen_frequency_magnitude = dominant_frequency_component;
                    dominant_frequency_index = k;
                }
            }
            // Store the value for the most dominant frequency component
            // The bin index times the bin width (sampleRate / frameSize) gives its frequency in Hz.
            frameToUse.dominantFrequencyComponent = (sampleRate * dominant_frequency_index) / frameSize;
            double geometric_energy_mean = Math.exp(GM_log / (double) workingSize);
            arithmetic_energy_mean = arithmetic_energy_mean / (double) workingSize;

            // Calculate Spectral Flatness Measure
            frameToUse.spectralFlatnessMeasure = Math.abs(10.0 * Math.log10(geometric_energy_mean / arithmetic_energy_mean));

            // Only the opening frame updates the stored min values
            if (i < 30)
            {
                updateMinimumValues(frameToUse);
            }

            setDecisionThresholds(frameToUse);

            if (frameToUse.energy > THRESH_E)
            {
                counter += 1;
            }
            if ((frameToUse.dominantFrequencyComponent - MIN_F) >= THRESH_F)
            {
                counter += 1;
            }
            if ((frameToUse.spectralFlatnessMeasure - MIN_SF) >= THRESH_SF)
            {
                counter += 1;
            }
            // A frame counts as speech when at least two of the three energy, frequency and
            // flatness tests pass.
            if (counter > 1)
            {
                frameToUse.speech = true;
                SPEECH_COUNT++;
                SILENCE_COUNT = 0;
            }else
            {
                frameToUse.speech = false;
                SILENCE_COUNT++;
                SPEECH_COUNT = 0;
                updateEnergyMin(frameToUse);
            }
            updateThreshE();

            frames.add(frameToUse);
        }

        // Only when we have this much speech consecutively do we assume a start speech
        if (SPEECH_COUNT >= 5)
        {
            detectedStartSpeech = true;
        }

        // When we have this much silence after speech was detected, we assume the stop speech
        if ((SILENCE_COUNT >= 10) && (detectedStartSpeech))
        {
            detectedStopSpeech = true;
            detectedStartSpeech = false;
        }

        // Convert the average frame energy to a decibel level
        curVol = curVol / (float) framesPerBatch;
        // Example: an average of 51805.5336 gives a pressure of 1.0 and 20*log10(1/0.00002) ≈ 94
        // dB.
        float pressure = curVol / 51805.5336f;
        curVol = (float)(20.0 * Math.log10(pressure / REFERENCE));

        if(curVol < 0)
        {
            curVol = 0.0f;
        }
    }

    public void updateThreshE()
    {
        return;
    }

    public void updateEnergyMin(Frame f)
    {

    }

    /**
     * Both thresholds are reset to their primary values on every frame, so they never adapt.
     */
    public void setDecisionThresholds(Frame f)
    {
        THRESH_F = F_PrimThresh;
        THRESH_SF = SF_PrimThresh;
    }

    public void updateMinimumValues(Frame f)
    {
        if (f.dominantFrequencyComponent < MIN_F && f.dominantFrequencyComponent > 0)
        {
            MIN_F = f.dominantFrequencyComponent;
        }
        if (f.spectralFlatnessMeasure < MIN_SF && f.spectralFlatnessMeasure > 0)
        {
            MIN_SF = f.spectralFlatnessMeasure;
        }
        if (f.energy < MIN_E && f.energy > 0)
        {
            MIN_E = f.energy;
        }
    }

    private void applyFft(Frame f)
    {
        f.real = new double[this.frameSize];
        f.imaginary = new double[this.frameSize];

        for (int k = 0; k < this.frameSize; k+= 1)
        {
            f.real[k] = f.frameContent[k];
            f.imaginary[k] = 0;
        }
        // The frame is transformed in place into the real and imaginary arrays, starting from
        // purely real input.
        NativeFFT.inverseTransform(f.real,f.imaginary);
    }

    public void setSampleRate(int sampleRate)
    {
        this.sampleRate = sampleRate;
    }

    @Override
    public boolean isStartedSpeaking() {
        return detectedStartSpeech;
    }

    @Override
    public boolean isStoppedSpeaking() {
        return detectedStopSpeech;
    }

    @Override
    public float getCurrentVolLevel() {
        return curVol;
    }


    /**
     * Gets the byte frames calculated from the latest audio byte chunk.
     * @return  A audio frames
     */
    public ArrayList<Frame> getFrames() {
        return frames;
    }


    /**
     *
     *  These setters and getters are fairly self explanatory, please don't
     *  touch these and trust the defaults.
     */

    public void setEThresh(double newVal)
    {
        THRESH_E = newVal;
    }

    /**
     * Also updates the live threshold, because setDecisionThresholds recopies the primary value on
     * every frame.
     */
    public void setFThresh(double newVal)
    {
        F_PrimThresh = newVal;
        THRESH_F = F_PrimThresh;
    }

    public void setSThresh(double newVal)
    {
        SF_PrimThresh = newVal;
        THRESH_SF = SF_PrimThresh;
    }

    public double getEMin()
    {
        return MIN_E;
    }

    public double getFmin()
    {
        return MIN_F;
    }

    public double getSpecMin()
    {
        return MIN_SF;
    }

    public double getEThresh()
    {
        return THRESH_E;
    }

    public double getFThresh()
    {
        return THRESH_F;
    }

    public double getSpecThresh()
    {
        return THRESH_SF;
    }
}
