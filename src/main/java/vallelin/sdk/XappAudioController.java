package vallelin.sdk;

/**
 * Adds volume control to the basic playback operations of XappController.
 */
public interface XappAudioController extends XappController
{
    /**
     * Set the audio volume of the playback.
     *
     * @param volume the volume
     */
    void setVolume(int volume);
}
