package vallelin.sdk.events;

import java.io.IOException;

/**
 * Interface to allow substituting an alternative implementation of the media player.
 *
 * <p>The methods used for playback control:
 * <ul>
 * <li>{@link #setDataSource(String)}
 * <li>{@link #start()}
 * <li>{@link #stop()}
 * <li>{@link #pause()}
 * <li>{@link #getPosition()}
 * <li>{@link #isPlaying()}
 * <li>{@link #prepareAsync()}
 * </ul>
 *
 * @see MediaPlayerAdapter
 * @see android.media.MediaPlayer
 */
public interface MediaPlayer2 {
    /**
     * Called when the player is prepared.
     */
    interface PreparedListener {
        /**
         * Called once the data source is ready for playback.
         */
        void onPrepared();
    }

    /**
     * Called when playback completes.
     */
    interface CompletionListener {
        /**
         * Called when the media reaches its end.
         */
        void onCompletion();
    }

    /**
     * Called when the player reports an error.
     */
    interface ErrorListener {
        /**
         * @return Whether the error was handled.
         */
        boolean onError();
    }

    /**
     * Allow caller to configure the player outside of the playback states.
     *
     * @param path Must be a playable file path.
     * @throws IOException
     * @see android.media.MediaPlayer#setDataSource(String)
     */
    void setDataSource(String path) throws IOException;

    /**
     * @see PreparedListener
     */
    void setOnPreparedListener(PreparedListener listener);

    /**
     * @see CompletionListener
     */
    void setOnCompletionListener(CompletionListener listener);

    /**
     * @see ErrorListener
     */
    void setOnErrorListener(ErrorListener listener);

    /**
     * @return The playback position.
     * @see android.media.MediaPlayer#getCurrentPosition()
     */
    int getPosition();

    /**
     * @return The duration.
     * @see android.media.MediaPlayer#getDuration()
     */
    int getDuration();

    /**
     * @see android.media.MediaPlayer#isPlaying()
     */
    boolean isPlaying();

    /**
     * @param leftVolume 0 to 1.0
     * @param rightVolume 0 to 1.0
     * @see android.media.MediaPlayer#setVolume(float, float)
     */
    void setVolume(float leftVolume, float rightVolume);

    /**
     * @see android.media.MediaPlayer#start()
     */
    void start();

    /**
     * @see android.media.MediaPlayer#pause()
     */
    void pause();

    /**
     * @see android.media.MediaPlayer#stop()
     */
    void stop();

    /**
     * @see android.media.MediaPlayer#reset()
     */
    void reset();

    /**
     * Called after a data source has been set; the player reports back
     * through the PreparedListener.
     */
    void prepareAsync();

    /**
     * Called when the controller is released.
     */
    void destroy();
}
