package vallelin.xvrclientandroid;

/**
 * @hide
 */
public class FLACStreamEncoder {

    /**
     * Receives every encoded block; never null, enforced in the constructor.
     */
    private final CompressedAudioHandler mHandler;

    public FLACStreamEncoder(CompressedAudioHandler handler) {
        if (handler == null)
            throw new IllegalArgumentException("Compressed audio handler can not be null.");

        mHandler = handler;
    }

    /* -------- JNI interface to Android FLAC Encoder -------- */
    static {
        // FLAC is loaded before the wrapper that links against it, and both load once when the
        // class is first used.
        System.loadLibrary("FLAC");
        System.loadLibrary("LibFlacWrapper");
    }

    /**
     * Initialize the FLAC encoder
     *
     * @param sampleRate       Sample rate in Hz
     * @param numberOfChannels Number of input audio channels
     * @param bitsPerSample    Bits per sample
     * @param minBlockSize     Minimum block size
     * @param maxBlockSize     Maximum block size
     * @param compression      Compression setting
     */
    public native void init(int sampleRate,
                            int numberOfChannels,
                            int bitsPerSample,
                            int minBlockSize,
                            int maxBlockSize,
                            String compression);

    /**
     * Send a buffer of signed 16 bit shorts to the encoder. Encoded data is passed on
     * through {@link #handleCompressedAudio(byte[])}.
     *
     * @param buffer Array of 16 bit shorts.
     */
    public native void compressChunk(short[] buffer);

    /**
     * Finalize the FLAC encoding process and flush the remaining output.
     */
    public native void finishIt();

    /* -------- Interface for encoded FLAC handler -------- */
    public void handleCompressedAudio(byte[] buffer) {
        // Invoked by the native encoder while compressChunk or finishIt run, on that caller's
        // thread.
        mHandler.handleCompressedAudio(buffer);
    }

    public interface CompressedAudioHandler {
        void handleCompressedAudio(byte[] buffer);
    }
}
