/*
 * String names of audio compression modes; NuSpeechRecognizer uses FLAC.
 */
package vallelin.xvrclientandroid;

/**
 * @hide
 */
public abstract class Compression {
    public static final String FLAC = "flac";
    public static final String NONE = "none";
}
