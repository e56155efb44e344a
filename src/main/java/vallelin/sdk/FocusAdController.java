package vallelin.sdk;

import android.content.Context;
import android.media.AudioManager;

import vallelin.sdk.model.AdResult;
import vallelin.sdk.model.AdTracker;
import vallelin.sdk.model.Advertisement;

/**
 * A controller that holds audio focus during ad playback.
 */
final class FocusAdController implements  AudioManager.OnAudioFocusChangeListener,
                                             XappAdController
{
    /**
     * Focus requests go through this interface so the controller can be built without a real
     * AudioManager.
     */
    public interface FocusRequester {
        /**
         * Requests audio focus.
         *
         * @param  listener the listener to relay state changes (for pauses/ducks, etc).
         *
         * @return success  the results of the audio focus request.
         */
        int requestFocus(AudioManager.OnAudioFocusChangeListener listener);

        /**
         * Abandons audio focus.
         *
         * @param listener the listener to remove from the AudioManager.
         *
         * @return success the results of the audio focus abandon request.
         */
        int abandonFocus(AudioManager.OnAudioFocusChangeListener listener);
    }

    private static final class AudioFocusRequester implements FocusRequester {
        private final AudioManager audioManager;
        public AudioFocusRequester(AudioManager audioManager) {
            this.audioManager = audioManager;
        }

        @Override public final int
        requestFocus(AudioManager.OnAudioFocusChangeListener listener) {
            // A transient gain on the music stream tells other players that focus will be handed
            // back when the ad ends.
            return audioManager.requestAudioFocus(listener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }

        @Override public final int
        abandonFocus(AudioManager.OnAudioFocusChangeListener listener) {
            return audioManager.abandonAudioFocus(listener);
        }
    }

    private FocusRequester        focusRequester;
    private final
            DelegatingAdController player;
    private final
            DelegatingPlayListener listener;

    private int volume;
    /**
     * Tracks the last focus change so that setVolume knows whether ducking is in effect.
     */
    private int focusState;


    /**
     * Creates an Ad Controller that requests audio focus for playback.
     *
     * @param context the application context, per
     *                {@link android.content.ContextWrapper#getSystemService(String)}.
     */
    public FocusAdController(Context context) {
        this(new AudioFocusRequester((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)));
    }

    private FocusAdController(FocusRequester focusRequester) {
        this.focusRequester = focusRequester;
        // Wrap the assigned play listener so that focus is released when the ad finishes.
        this.listener = new FocusReleaseListener();
        this.player = new DelegatingAdController();
        this.player.setPlayListener(listener);
        // Volume and focus state start at full volume with no focus held until start() is granted
        // focus.
        this.volume = 100;
        this.focusState = AudioManager.AUDIOFOCUS_LOSS;
    }

    /**
     * Focus state is reset to LOSS here, so a later setVolume applies straight to the player.
     */
    private void releaseFocus() {
        focusRequester.abandonFocus(this);
        focusState = AudioManager.AUDIOFOCUS_LOSS;
    }

    /**
     * Sets the delegate for heavy lifting.
     *
     * @param delegate the delegate to offload work to.
     */
    public final void setDelegate(XappAdController delegate) { player.setController(delegate); }

    @Override public final Advertisement currentAd() { return player.currentAd(); }

    @Override public final boolean isLoaded() { return player.isLoaded(); }

    @Override public final boolean isPlaying() { return player.isPlaying(); }

    /**
     * Each change is recorded before it is acted on, so setVolume sees the current state.
     */
    @Override public final void onAudioFocusChange(int focus) {
        focusState = focus;
        switch (focus) {
            case AudioManager.AUDIOFOCUS_GAIN:
                player.setVolume(volume);
                // On regaining focus the saved volume is restored first, undoing any duck, then
                // playback resumes.
                player.start();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // While ducking, playback continues at 20 and the caller's volume is kept for
                // restoring later.
                player.setVolume(20);
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                player.pause();
                break;
        }
    }

    @Override public final void pause() {
        releaseFocus();
        player.pause();
    }

    @Override public final void release() {
        releaseFocus();
        player.release();
    }

    @Override public final void setPlayListener(PlayListener listener) {
        this.listener.delegate = listener;
    }

    @Override public final void setVolume(int volume) {
        // The requested volume is always stored so it can be reapplied on AUDIOFOCUS_GAIN.
        this.volume = volume;
        // Do not change the backing player volume when we are ducking.
        if (focusState != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
            player.setVolume(volume);
    }

    @Override public final void start() {
        // Playback runs only when focus is granted; a denied request cancels the ad and releases
        // the controller.
        if (focusRequester.requestFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            player.start();
            focusState = AudioManager.AUDIOFOCUS_GAIN;
        } else {
            Advertisement ad = currentAd();
            if (ad != null)
                AdTracker.forAdvertisement(ad).setCancellation("Phone Call",
                        "The Ad was started while the user was currently on a phone call.");
            release();
        }
    }

    @Override public final void stop() {
        releaseFocus();
        player.stop();
    }

    /**
     * Play listener that releases audio focus when the ad finishes.
     */
    private final class FocusReleaseListener extends DelegatingPlayListener {
        /**
         * Focus is abandoned before the caller's listener runs, so that listener can start another
         * ad without this one still holding focus.
         */
        @Override public final void onFinish(Advertisement ad, AdResult result) {
            releaseFocus();
            super.onFinish(ad, result);
        }
    }
}
