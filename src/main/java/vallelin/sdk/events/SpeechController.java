package vallelin.sdk.events;

import vallelin.sdk.Advertisement2;
import vallelin.sdk.model.SpotAudio;
import vallelin.sdk.speech.PhraseMatcher;
import vallelin.sdk.speech.ValueLookup;
import vallelin.sdk.voice.Readiness;
import vallelin.sdk.voice.VoiceController;

/**
 * Sets up app configuration that is used for all events.
 */
public final class SpeechController extends FlowController {
    public Advertisement2 ad;

    /**
     * Public and mutable; audioTask uses whatever controller is set when it is called.
     */
    public PlaybackController controller;
    public final PlaybackState playbackState;
    public final VoiceController voice;
    public final Readiness appVisibility;
    public final PhraseMatcher homophones;
    public int volumePercent;
    public ComponentGroup components;

    public SpeechController(ValueLookup dependencies) {
        super();
        // Lookups are cast without checks, so a wrong type under a key fails here.
        voice = (VoiceController) dependencies.find("voice");
        homophones = (PhraseMatcher) dependencies.find("homophones");
        appVisibility = (Readiness) dependencies.find("state_manager");
        playbackState = new PlaybackState();
        // Percent of full volume.
        volumePercent = 100;
    }

    /**
     * Gives the session a new playback controller, releasing the one before, and drops the
     * component group that was built over the old one.
     */
    public final void reset() {
        if (controller != null) {
            controller.removeListener(playbackState);
            controller.release();
        }
        controller = new PlaybackController();
        controller.setVolume(volumePercent);
        controller.addListener(playbackState);
        components = null;
    }

    public final <Input> FlowStep<Input, Input> audioTask(SpotAudio audio) {
        // The task keeps the controller held now; setting a new controller later does not change
        // it.
        return new PlayAudioTask<>(audio, controller);
    }

    @Override
    protected final void setState(int internal) {
        // The base state is set first, then the controller and the playback state are updated.
        super.setState(internal);

        // Release the playback controller when entering state 2.
        switch (internal) {
            case 2:
                if (controller != null) {
                    controller.removeListener(playbackState);
                    controller.release();
                    controller = null;
                }
                break;
        }

        // Going to 3 saves the old state; going from 3 to 1 restores it. For example 5 to 3 to 1
        // leaves state 5.
        if (playbackState.state != internal) {
            final int current = playbackState.state;
            playbackState.state = internal;

            switch (internal) {
                case 1:
                    if (current == 3) {
                        playbackState.state = playbackState.previous;
                    }
                    break;

                case 3:
                    playbackState.previous = current;
                    break;
            }
        }
    }

    /**
     * A step that sets the given state each time it receives a value.
     */
    public final <Input> FlowStep<Input, Input> stateTask(final int internal) {
        return new ValueSink<Input>() {
            @Override
            public final void consume(Input value) {
                setState(internal);
            }
        };
    }

    private static final class NoopListener implements PlaybackStateListener {
    }

    /**
     * Marker type for the playback state's listener.
     */
    public interface PlaybackStateListener {
    }

    /**
     * Track the state values and transitions.
     */
    public final class PlaybackState implements PlaybackController.PlaybackListener,
            VolumeControl {
        /**
         * Listener that does nothing.
         */
        private PlaybackStateListener defaultListener;

        /**
         * The state before pausing, restored when leaving the paused state.
         */
        int previous;

        /**
         * Starts at -1 so the first setState always records a change.
         */
        int state = -1;

        PlaybackState() {
            defaultListener = new NoopListener();
        }

        @Override
        public final void setVolume(float left, float right) {
        }

        @Override
        public final void onStart(String url) {

        }

        @Override
        public final void onProgress(String url, int milliseconds) {
            // The position is read but not used.
            SpeechController.this.controller.getPosition();
        }

        @Override
        public final void onComplete(String url) {
        }

        @Override
        public final void onError(String url) {
        }
    }
}
