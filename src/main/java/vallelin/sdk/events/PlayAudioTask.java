/*
 * Plays one audio clip through the playback controller and passes its input through unchanged.
 * accept registers as a listener, sets the source and requests playback, and the controller's
 * completion or error callback then finishes the step. A null audio completes at once without
 * touching the controller.
 */
package vallelin.sdk.events;

import vallelin.sdk.model.SpotAudio;

/**
 * Run an audio file and wait for it to complete. Cancel the task and stop the
 * audio to abort completion.
 */
final class PlayAudioTask<Input> extends FlowStep<Input, Input>
        implements PlaybackController.PlaybackListener {
    private final SpotAudio audio;
    private final PlaybackController controller;
    private boolean interrupted;

    public PlayAudioTask(SpotAudio audio, PlaybackController controller) {
        this.audio = audio;
        this.controller = controller;
        this.interrupted = false;
    }

    @Override final void onEnter() {
        controller.play();
    }

    @Override
    public final void onStart(String url) {

    }

    @Override
    public final void onProgress(String url, int milliseconds) {

    }

    @Override final Input produce(Input value) {
        // The listener is dropped once output is produced, so later controller events no longer
        // reach this step.
        controller.removeListener(this);
        return value;
    }

    @Override final void onExit() {
        if (controller.isPlaying()) {
            controller.pause();
        }
    }

    @Override
    public final void onComplete(String url) {
        // Only complete step if we have not been forced to stop.
        if (!interrupted) {
            finish();
        }
    }

    @Override final boolean accept(Input input) {
        boolean completed = true;

        if (audio != null) {
            completed = false;
            interrupted = false;
            controller.addListener(this);
            controller.setSource(audio.location());
            controller.play();
        }

        return completed;
    }

    /**
     * controller.stop() calls onComplete synchronously when playback was running. Setting
     * interrupted first keeps that callback from finishing the step, and the listener is removed
     * only afterwards.
     */
    @Override final void onReset() {
        if (controller.isPlaying()) {
            interrupted = true;
            controller.stop();
        }

        controller.removeListener(this);
    }

    @Override
    public final void onError(String url) {
        finish();
    }

    @Override
    public final String toString() {
        return "Play Event: url " + ((audio == null) ? " is null." : " = "
                + shorten(audio.location().toString()));
    }

    /**
     * Cut the text to at most 20 characters.
     */
    private static String shorten(String text) {
        // For example, a 30-character location keeps only its first 20 characters.
        return text.length() > 20 ? text.substring(0, 20) : text;
    }
}
