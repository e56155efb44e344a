/*
 * Runs one ad's voice interaction as an event series, built on the first advance after ad is set.
 * The series records the start state, plays intro and prompt audio and fires pixels. It may then
 * listen for a spoken action and records the outcome. It then either plays the more-info audio and
 * listens again, or plays cue and trailing audio, and ends by dispatching the action and releasing
 * the flow. One PlaybackController is created per run and shared by every audio step.
 * FlowController state changes pass through FlowListener to the public Listener, and state 2 tears
 * the player down.
 */
package vallelin.sdk.events;

import java.util.Collection;

import vallelin.sdk.Advertisement2;
import vallelin.sdk.model.AdAction;
import vallelin.sdk.model.AdTracker;
import vallelin.sdk.model.SpotAudio;
import vallelin.sdk.rest.XappRestApi;
import vallelin.sdk.speech.PhraseMatcher;
import vallelin.sdk.speech.ValueLookup;
import vallelin.sdk.voice.Readiness;
import vallelin.sdk.voice.VoiceController;
import vallelin.sdk.vr.SpeechResult;

public final class AdFlow extends FlowController
{
    private final XappRestApi api_;

    /**
     * Relays playback callbacks and state changes to the public Listener; the steps reach that
     * listener through this object.
     */
    final FlowListener flowController;

    final VoiceController voice;

    /**
     * Used to record foreground or background status at start, at end and with each recorded
     * action.
     */
    final Readiness appVisibility;

    private final PhraseMatcher homophones;

    /**
     * Non-null from the advance that builds the flow until state 2; advance checks it so the flow
     * is not built twice.
     */
    PlaybackController player;

    private int volume;

    /**
     * Must be set before advance for a flow to be built; SessionStateStep and setState(2) read it
     * again later.
     */
    public Advertisement2 ad;

    public AdFlow(ValueLookup lookup)
    {
        // Dependencies are looked up by name, and each cast throws ClassCastException if its key
        // maps to another type.
        api_ = (XappRestApi)lookup.find("api");
        voice = (VoiceController)lookup.find("voice");
        homophones = (PhraseMatcher)lookup.find("homophones");
        appVisibility = (Readiness)lookup.find("state_manager");
        flowController = new FlowListener();
        // Kept until a player exists and then passed to its setVolume; setVolume here updates both.
        volume = 100;
    }

    private <Input> FlowStep<Input, Input> createAudioStep(SpotAudio audio)
    {
        // Captures the player at build time; advance creates the player before it builds any step.
        return new PlayAudioTask<Input>(audio, player);
    }

    private FlowStep<AdAction, AdAction> createActionStep(Advertisement2 ad)
    {
        // Reports state 8, then plays the outcome cue and any trailing audio. The raw FlowStep
        // cast adapts the built chain to the AdAction step type callers expect.
        return (FlowStep) ChainTask.builder(createDelayStep(8)).build(new TrailingAudioStep(ad, player));
    }

    /**
     * Order: start cue, state 6, the action collection fed into SpeechTask, results recorded by
     * saveBranch, state 7, end cue, and then RecognitionEvent turns the speech into an action. The
     * anonymous ValueTask captures actions, so each chain listens for the set it was built with.
     */
    private FlowStep<Object, AdAction> createSpeechChain(Advertisement2 ad, Collection<AdAction> actions, FlowStep<SpeechResult[], SpeechResult[]> saveBranch)
    {
        return ChainTask.builder(createAudioStep(ad.getListeningStartCueAudio()))
                .then(createDelayStep(6))
                .then(new ValueTask()
                {
                    @Override
                    final Object compute()
                    {
                        return actions;
                    }
                }).then(new SpeechTask(ad, voice, flowController))
                .then(saveBranch)
                .then(createDelayStep(7))
                .then(createAudioStep(ad.getListeningEndCueAudio()))
                .build(new RecognitionEvent(appVisibility, homophones, ad));
    }

    /**
     * Step whose only work on consuming its input is to report the given state number to
     * FlowListener; its type keeps the input type unchanged.
     */
    private <Input> FlowStep<Input, Input> createDelayStep(final int state)
    {
        return new ValueSink<Input>()
        {
            @Override
            protected final void consume(Input obj)
            {
                flowController.updateState(state);
            }
        };
    }

    @Override
    public final void advance()
    {
        // Builds only once; later calls, such as a resume after pause, go straight to
        // super.advance.
        if(ad != null && player == null)
        {
            player = new PlaybackController();
            player.setVolume(volume);
            // FlowListener gets this player's progress callbacks and reports them as speech
            // progress.
            player.addListener(flowController);

            EventSeries flow = null;

            final Advertisement2 ad_ = ad;

            // ad is read once into ad_ so the whole series uses one advertisement even if the
            // field changes.
            if(ad_ != null)
            {
                // both expansion outcomes end in the same action step
                final FlowStep<AdAction, AdAction> actionStep = createActionStep(ad_);

                // EmptyStep yields null, so on this path the action step plays the failure cue and
                // produces no action.
                final ChainTask noMoreActions = ChainTask.builder(new EmptyStep(this))
                        .build(actionStep);

                // Records the expansion action, then listens for the ad's full action list and
                // stores those results as the more-info utterances.
                final ChainTask moreActions = ChainTask.builder(new ExpansionResultStep(this, ad_))
                        .then(createSpeechChain(ad_, ad_.getActionsList(),
                                new SpeechResultsStep(this, ad_)))
                        .build(actionStep);

                // Plays the success cue and then the more-info audio; the completion branch is
                // appended to the same queue afterwards.
                final ChainTask.ChainBuilder expansion = ChainTask.builder(createAudioStep(ad_.getRecognitionSuccessCueAudio()))
                        .then(createAudioStep(ad_.getMoreInfoAudio()));

                final BranchTask completion = new BranchTask<>(new CompletionFilter(this, ad_),
                        noMoreActions, moreActions);
                // The branch is appended straight to the builder's queue, so it becomes the last
                // step of the expansion ChainTask built from that queue in the series below.
                expansion.queue.add(completion);

                // BrandingFilter is true for branding ads or ads without actions. ExpansionFilter
                // is true only for a non-null EXPANSION action.
                flow = EventSeries.start(new SessionStateStep(this))
                        .then(createDelayStep(5))
                        .then(createAudioStep(ad_.getIntroCueAudio()))
                        .then(new PixelTask(api_, ad_.getPixelTrackers()))
                        .then(createAudioStep(ad_.getPromptAudio()))
                                .branch(new BrandingFilter(this, ad_.adType(), ad_.getActions()), null,
                                        createSpeechChain(ad_, ad_.getActions(), new SpeechSaveStep(this, ad_)))
                                .then(new ActionResultStep(this, ad_))
                                .branch(new ExpansionFilter(this),
                                        new ChainTask(expansion.queue),
                                        createActionStep(ad_))
                                .then(new ActionDispatchStep(this))
                            .endWith(new CleanupStep(this));
            }

            // FlowController.advance, called next, starts the series from its first step.
            setFlow(flow);
        }

        super.advance();
    }

    /**
     * Keeps the last reported state so a repeated state does not reach Listener.onState again, and
     * maps playback progress and volume callbacks onto the public Listener.
     */
    final class FlowListener implements PlaybackController.PlaybackListener, VolumeControl
    {
        /**
         * State that was active when state 3 began, reported again when state 1 follows.
         */
        private int savedState;

        private int currentState;

        Listener listener;

        {
            // -1 matches no state used by the flow, so the first update is always reported.
            currentState = -1;
            listener = new NoOpListener();
        }

        @Override
        public final void setVolume(float left, float right)
        {
            if(voice.isListening())
            {
                // Levels are forwarded only while voice recognition is listening; otherwise 0, 0
                // is sent.
                listener.onProgress((int)left, right);
            }

            else
            {
                listener.onProgress(0, 0);
            }
        }

        public final void updateState(int next)
        {
            int newState = next;

            if(currentState != newState)
            {
                int old = currentState;

                // Example: the flow is in state 6 while listening, and pause gives 3, saving 6.
                // Resume then calls updateState(1), and the listener receives 6 again.
                switch(newState)
                {
                    case 1:
                    {
                        // coming back from state 3 reports the state that was active before it
                        if(old == 3)
                        {
                            newState = savedState;
                        }
                        break;
                    }

                    case 3:
                    {
                        savedState = old;
                        break;
                    }

                    default:
                        break;
                }

                // Set before the listener runs, so a state the listener causes (a release from
                // onFinish) is not reported a second time.
                currentState = newState;
                listener.onState(ad, newState);
            }
        }

        @Override
        public final void onStart(String path)
        {
        }

        @Override
        public final void onProgress(String path, int status)
        {
            // Percentage of status relative to player.getPosition(); example: status 250 and
            // position 1000 give 25. A position of 0 gives float infinity or NaN, which the int
            // cast turns into an extreme int or 0.
            int progress = (int)(((float)status / (float)player.getPosition()) * 100);
            listener.onSpeech(path, progress);
        }

        @Override
        public final void onComplete(String path)
        {
        }

        @Override
        public final void onError(String path)
        {
        }
    }

    /**
     * Default listener, so the flow never has to null-check the listener.
     */
    private static final class NoOpListener implements Listener
    {
        @Override
        public final void onProgress(int volume, float progress)
        {
        }

        @Override
        public final void onSpeech(String path, int progress)
        {
        }

        @Override
        public final void onAction(AdAction action)
        {
        }

        @Override
        public final void onState(Advertisement2 ad, int state)
        {
        }
    }

    @Override
    protected final void setState(int state)
    {
        // The state is stored in FlowController first, then side effects run, then it is reported
        // to FlowListener.
        super.setState(state);

        switch(state)
        {
            // State 2 records whether the app is in the background at the end, and releases the
            // player.
            case 2:
            {
                final AdTracker tracker = AdTracker.forAdvertisement(ad);
                tracker.backgroundedAtEnd = appVisibility.isInBackground();

                if(player != null)
                {
                    // Removing the listener, releasing the player and clearing the field lets a
                    // later advance build a fresh flow with a new player.
                    player.removeListener(flowController);
                    player.release();
                    player = null;
                }

                break;
            }

            default:
                break;
        }

        // Runs for every state, so pauses, resumes and releases all reach the public listener,
        // with repeats filtered by FlowListener.
        flowController.updateState(state);
    }

    public interface Listener
    {
        void onProgress(int volume, float progress);

        void onSpeech(String path, int progress);

        void onAction(AdAction action);

        void onState(Advertisement2 ad, int state);
    }

    public final void setListener(Listener listener)
    {
        // null restores the no-op listener.
        flowController.listener = listener == null ? new NoOpListener() : listener;
    }

    /**
     * Kept for any later player as well as applied to the current one.
     */
    public final void setVolume(int volume)
    {
        this.volume = volume;

        if(player != null)
        {
            player.setVolume(volume);
        }
    }

}
