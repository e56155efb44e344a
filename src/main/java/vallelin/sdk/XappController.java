package vallelin.sdk;

/**
 * Controller controlling the playback of an ad.
 */
public interface XappController
{
    /**
     * Start the ad playback.
     */
    void start();

    /**
     * Stop the ad playback.
     */
    void stop();

    /**
     * Release the ad playback.
     */
    void release();

    /**
     * Pause an ad.
     */
    void pause();

    /**
     * Use to check if an ad is playing
     * @return true if the ad is playing
     */
    boolean isPlaying();
}
