/*
 * Two sample-rate constants, each storing its numeric rate in sampleRate.
 */
package vallelin.sdk.model;

public enum SampleRate 
{
	KHZ_8000(8000), KHZ_16000(16000);

	private SampleRate(int rate) 
	{
		this.sampleRate = rate;
	}

	public int sampleRate;

	
}
