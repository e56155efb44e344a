package vallelin.sdk.events;

import android.media.MediaPlayer;

import java.io.IOException;

/**
 * This is a concrete implementation of the MediaPlayer2 interface, it wraps Android's
 * MediaPlayer.
 *
 * <p/>
 * This will implement all the Player callbacks defined by MediaPlayer2 and allow those
 * to be registered with the MediaPlayer subsystem.
 */
public final class MediaPlayerAdapter implements MediaPlayer2 {

    private final MediaPlayer player;

    /**
     * Will initialize this player adapter with a default MediaPlayer, will perform no other setup
     */
    public MediaPlayerAdapter() {
        // Each adapter owns its MediaPlayer, which stays in use until destroy releases it.
        this(new MediaPlayer());
    }

    /**
     * Will initialize this player with the given MediaPlayer object
     *
     * @param player the player to adapt
     */
    private MediaPlayerAdapter(MediaPlayer player) {
        this.player = player;
    }

    @Override
    public final void prepareAsync() {
        this.player.prepareAsync();
    }

    @Override
    public final void setVolume(float leftVolume, float rightVolume) {
        this.player.setVolume(leftVolume, rightVolume);
    }

    @Override
    public final void setDataSource(String dataSource) throws IOException {
        this.player.setDataSource(dataSource);
    }

    @Override
    public final void setOnCompletionListener(final CompletionListener listener) {

        // A null listener clears the player's callback rather than wrapping null, which would
        // throw when the event fired.
        if (listener == null) {

            this.player.setOnCompletionListener(null);

        } else {

            this.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    listener.onCompletion();
                }
            });

        }

    }

    @Override
    public final void setOnErrorListener(final ErrorListener listener) {

        if (listener == null) {

            this.player.setOnErrorListener(null);

        } else {

            this.player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // The boolean is returned to MediaPlayer; false makes it go on to call the
                    // completion listener after the error.
                    return listener.onError();
                }
            });

        }

    }

    @Override
    public final void setOnPreparedListener(final PreparedListener listener) {

        if (listener == null) {

            this.player.setOnPreparedListener(null);

        } else {

            this.player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    listener.onPrepared();
                }
            });

        }

    }

    @Override
    public final void start() {
        this.player.start();
    }

    @Override
    public final void pause() {
        this.player.pause();
    }

    @Override
    public final void stop() {
        this.player.stop();
    }

    @Override
    public final void reset() {
        this.player.reset();
    }

    @Override
    public final void destroy() {
        // After release the player cannot be used again; any later call on this adapter will fail.
        this.player.release();
    }

    @Override
    public final int getDuration() {
        // Durations and positions are in milliseconds, as MediaPlayer reports them.
        return this.player.getDuration();
    }

    @Override
    public final int getPosition() {
        return this.player.getCurrentPosition();
    }

    @Override
    public final boolean isPlaying() {
        return this.player.isPlaying();
    }

}
