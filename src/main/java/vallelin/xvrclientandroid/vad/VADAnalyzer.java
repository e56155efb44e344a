package vallelin.xvrclientandroid.vad;

import java.util.ArrayList;
import java.util.Arrays;

import vallelin.xvrclientandroid.io.IOUtils;
import vallelin.xvrclientandroid.structures.StreamAnalyzer;

/**
 * Voice activity detection runs per 10 ms frame on energy, dominant frequency and spectral
 * flatness, and a frame counts as speech when at least two of the three exceed the baseline by
 * their threshold.
 */
public class VADAnalyzer implements StreamAnalyzer
{
	public static final float REFERENCE = 0.00002F;

	private final ArrayList<Frame> frames = new ArrayList<Frame>();

	private int frameSize = 160;

	private int sampleRate = 16000;

	private float curVol = 0;

	/**
	 * The minimums start at MAX_VALUE and only take positive values from the first 29 frames ever
	 * counted, so every later chunk is judged against that opening baseline.
	 */
	private double MIN_E = Double.MAX_VALUE;
	private double MIN_F = Double.MAX_VALUE;
	private double MIN_SF = Double.MAX_VALUE;

	private double THRESH_E = 7;
	private double THRESH_F = 135;
	private double THRESH_SF = 6;

	private int SILENCE_COUNT = 0;

	private int SPEECH_COUNT = 0;

	private int countedFrames = 0;

	private boolean isSpeaking = false;

	private boolean stoppedSpeaking = false;

	public void setSampleRate( int sampleRate )
	{
		this.sampleRate = sampleRate;

		// frameSize = sampleRate / framesPerSecond
		frameSize = sampleRate / 100; // 160 for 16k recording
	}

	@Override
	public void analyzeChunk( short[] chunks )
	{
		frames.clear();

		// A null chunk marks the end of the data
		if( chunks == null )
		{
			return;
		}

		// Number of "frames" in a section
		int numOfFrames = chunks.length / frameSize;

		// Only the first quarter of the transform bins is examined, so 40 bins for a 160-sample
		// frame.
		int workingSize = frameSize >> 2;

		// Rough constants for finding speech
		double energyPrimThresh = THRESH_E;
		double fPrimThresh = THRESH_F;
		double sfPrimThresh = THRESH_SF;

		double dominant_frequency_in_frame;

		// reset current volume
		curVol = 0;

		int frameStart = 0;

		for( int i = 0; i < numOfFrames; ++i )
		{
			// size of frame will always be framesize if remainder chunk is dropped
			short[] frameChunk = Arrays.copyOfRange( chunks, frameStart, frameStart + frameSize );
			frameStart += frameSize;

			Frame frame = new Frame( frameChunk );

			// Get frame energy
			double energy = frame.energy;

			// Add found energy to track average amplitude through the entire chunk
			curVol += energy;

			// Convert to doubles
			frame.real = IOUtils.shortToDouble( frameChunk );
			frame.imaginary = new double[ frameSize ];

			NativeFFT.inverseTransform( frame.real, frame.imaginary );

			// After fft processing is done
			double highest_seen_frequency_magnitude = Double.MIN_VALUE;
			// If no bin after bin 0 beats the running peak, the value stays -1 and the frame's
			// dominant frequency comes out negative.
			dominant_frequency_in_frame = -1;

			// Holds "Arithmetic" energy mean for spectral flatness measurement
			double arithmetic_energy_mean = 0;
			double GM_log = 0;

			int i1;
			for( i1 = 0; i1 < workingSize; ++i1 )
			{
				double realExp = frame.real[ i1 ] * frame.real[ i1 ];
				double imaginaryExp = frame.imaginary[ i1 ] * frame.imaginary[ i1 ];
				double magnitude = Math.sqrt( realExp + imaginaryExp ); // Power equivalent
				// Add the number to calculate "geometric mean". Log to get handle on precision and
				// round errors
				GM_log += Math.log( magnitude );

				arithmetic_energy_mean += magnitude;

				// Get dominant frequency
				if( magnitude > highest_seen_frequency_magnitude && ( i1 != 0 ) ) // Skip zero
				{
					highest_seen_frequency_magnitude = magnitude;
					dominant_frequency_in_frame = i1;
				}
			}

			// Finish calculating dominant frequency
			frame.dominantFrequencyComponent = dominant_frequency_in_frame * sampleRate / frameSize;

			// Finish calculating spectral flatness ratio
			double geometric_energy_mean = Math.exp( GM_log / workingSize );

			arithmetic_energy_mean = arithmetic_energy_mean / workingSize;

			frame.spectralFlatnessMeasure = Math.abs( 10 * Math.log10( geometric_energy_mean / arithmetic_energy_mean ) );

			int counter;
			// Conditioning the amplitude threshold
			// Generally we try to condition the sequences to relate to the most recent silence
			// trends, but a baseline is useful in case outliers appear
			if( ( ++countedFrames ) < 30 )
			{
				if( ( frame.energy < MIN_E ) && ( frame.energy > 0 ) )
				{
					MIN_E = frame.energy;
				}
				if( ( frame.dominantFrequencyComponent < MIN_F ) && ( frame.dominantFrequencyComponent > 0 ) )
				{
					MIN_F = frame.dominantFrequencyComponent;
				}
				if( ( frame.spectralFlatnessMeasure < MIN_SF ) && ( frame.spectralFlatnessMeasure > 0 ) )
				{
					MIN_SF = frame.spectralFlatnessMeasure;
				}
			}

			// Find speech components in frame
			double threshE = energyPrimThresh * Math.log( MIN_E ); // Nat. log
			double threshF = fPrimThresh;
			double threshSF = sfPrimThresh;

			// Discover how many speech components we can find
			counter = 0;
			if( ( frame.energy - MIN_E ) >= threshE )
				counter++;
			if( ( frame.dominantFrequencyComponent - MIN_F ) >= threshF )
				counter++;
			if( ( frame.spectralFlatnessMeasure - MIN_SF ) >= threshSF )
				counter++;

			if( counter > 1 )
			{
				frame.speech = true;
				SPEECH_COUNT++;
				SILENCE_COUNT = 0;
			}
			else
			{
				frame.speech = false;
				SILENCE_COUNT++;
				SPEECH_COUNT = 0;
				// This is a running average: with SILENCE_COUNT = 3, MIN_E = 100 and energy 140,
				// the new value is (300 + 140) / 4 = 110.
				MIN_E = ( ( SILENCE_COUNT * MIN_E ) + frame.energy ) / ( SILENCE_COUNT + 1 );
			}

			frames.add( frame );
		}

		// Ten silent frames in a row (100 ms at the default size) clear the speaking state, and
		// five speech frames set it; otherwise the state from the last chunk is kept. A stop is
		// reported only for the chunk that clears a speaking state.
		stoppedSpeaking = isSpeaking && ( SILENCE_COUNT >= 10 );
		if( SILENCE_COUNT >= 10 )
		{
			isSpeaking = false;
		}

		if( SPEECH_COUNT >= 5 )
		{
			isSpeaking = true;
		}

		// Compute volume in relative DB
		curVol /= numOfFrames;
		curVol = ( float ) ( 20 * Math.log10( curVol / 51805.535F / REFERENCE ) );

		if( curVol < 0 )
		{
			curVol = 0;
		}
	}

	@Override
	public boolean isStartedSpeaking()
	{
		return isSpeaking;
	}

	@Override
	public boolean isStoppedSpeaking()
	{
		return stoppedSpeaking;
	}

	/**
	 * Current volume as a relative volume value
	 */
	@Override
	public float getCurrentVolLevel()
	{
		return curVol;
	}

	public ArrayList<Frame> getFrames()
	{
		// The lock is released on return, so callers get the live list, and the next chunk clears
		// it.
		synchronized( frames )
		{
			return frames;
		}
	}

	public void setEThresh( double newVal )
	{
		THRESH_E = newVal;
	}

	public void setFThresh( double newVal )
	{
		THRESH_F = newVal;
	}

	public void setSThresh( double newVal )
	{
		THRESH_SF = newVal;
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

	private static double computeEnergy( short[] chunks, int frameSize )
	{
		// The sum is an int, which holds up to 65536 frames of the largest absolute sample before
		// it could overflow.
		int sum = 0;
		for( int i = 0; i < frameSize; ++i )
		{
			sum += Math.abs( chunks[ i ] );
		}

		return sum;
	}

	public static class Frame
	{
		private short[] frameContent;
		private double[] real;
		private double[] imaginary;
		private double energy;
		private boolean speech;
		private double spectralFlatnessMeasure;
		private double dominantFrequencyComponent;

		public Frame( short[] content )
		{
			frameContent = content;
			energy = computeEnergy( frameContent, frameContent.length );
		}

		public short[] sample()
		{
			return frameContent;
		}

		public double[] real()
		{
			return real;
		}

		public double[] imaginary()
		{
			return imaginary;
		}

		public double energy()
		{
			return energy;
		}

		public boolean isSpeaking()
		{
			return speech;
		}

		public double spectralFlatnessMeasure()
		{
			return spectralFlatnessMeasure;
		}

		public double dominantFrequencyComponent()
		{
			return dominantFrequencyComponent;
		}

		@Override
		public String toString()
		{
			return "FE: " + energy + " DF: " + dominantFrequencyComponent + " SFM: " + spectralFlatnessMeasure + " Speech: " + speech;
		}
	}
}
