/*
 * Declares Java entry points to native FFT and convolution routines, with real and imaginary parts
 * passed as parallel double arrays.
 */
package vallelin.xvrclientandroid.vad;

public class NativeFFT
{

	static
	{
		// If the library cannot be loaded, class initialization fails and none of these methods
		// can run.
		System.loadLibrary( "fft" );
	}

	public static native int transform( double[] real, double[] imag );

	public static native int inverseTransform( double[] real, double[] imag );

	public static native int transformRadix2( double[] real, double[] imag );

	public static native int transformBluestein( double[] real, double[] imag );

	public static native int convolveReal( double[] x, double[] y, double[] out );

	public static native int convolveComplex( double[] xReal, double[] xImag, double[] yReal, double[] yImag, double[] outReal, double[] outImag );
}
