/*
 * Runs one listen-for-response session for an ad. It builds a new SpeechController from the ad
 * manager's request config, chains the steps of an EventSeries and starts it with advance. The
 * callback gets listeningBegin from the series' first step and listeningEnd with the recognized
 * AdAction from its last step, and a ListenFailHandler closes the series. Each call gets its own
 * controller, and calls share only the ad manager and the ad.
 */
package vallelin.sdk;

import vallelin.sdk.events.ComponentGroup;
import vallelin.sdk.events.CueEndStep;
import vallelin.sdk.events.CueStartStep;
import vallelin.sdk.events.EventSeries;
import vallelin.sdk.events.ListenFailHandler;
import vallelin.sdk.events.RecognitionEvent;
import vallelin.sdk.events.SpeechController;
import vallelin.sdk.events.SpeechTask;
import vallelin.sdk.events.ValueSink;
import vallelin.sdk.model.AdAction;

final class ListenAdControllerImpl implements ListenAdController
{
    private final AdManager adManager;
    private final Advertisement2 advertisement;

    public ListenAdControllerImpl(AdManager adManager, Advertisement2 advertisement)
    {
        this.adManager = adManager;
        this.advertisement = advertisement;
    }

    @Override
    public void startListeningForAd(ListenCallback callback)
    {
        // First step of the series; the value it is handed is ignored, and with a null callback it
        // does nothing, so the series still runs.
        final ValueSink<Object> beginListener = new ValueSink<Object>() {
            @Override
            protected void consume(Object value)
            {
                if(callback != null)
                {
                    callback.listeningBegin(advertisement);
                }
            }
        };

        // Last regular step: receives the AdAction produced by the preceding steps and reports it
        // together with this controller's ad.
        final ValueSink<AdAction> recognizedSink = new ValueSink<AdAction>() {
            @Override
            protected void consume(AdAction value)
            {
                if(callback != null)
                {
                    callback.listeningEnd(advertisement, value);
                }
            }
        };

        // A new controller per call, so separate listens do not share speech state.
        final SpeechController controller = new SpeechController(adManager.requestFactory.config);
        controller.ad = advertisement;
        controller.reset();

        // A group is built only when reset left none; it holds the controller's own controller and
        // voice members, and an existing group is kept unchanged.
        if(controller.components == null)
        {
            controller.components = new ComponentGroup();
            controller.components.add(controller.controller);
            controller.components.add(controller.voice);
        }

        // Sequence: start cue, recognition, end cue, result; no sequence without an ad.
        controller.setFlow(advertisement != null
                ? EventSeries.start(beginListener)
                        .then(controller.stateTask(6))
                        .then(controller.audioTask(advertisement.getListeningStartCueAudio()))
                        .then(new CueStartStep(controller, advertisement))
                        .then(new SpeechTask(advertisement, controller.voice, controller.playbackState))
                        .then(controller.stateTask(7))
                        .then(controller.audioTask(advertisement.getListeningEndCueAudio()))
                        .then(new RecognitionEvent(controller.appVisibility, controller.homophones, advertisement))
                        .then(new CueEndStep(controller, advertisement))
                        .then(recognizedSink)
                        .endWith(new ListenFailHandler(controller))
                : null);
        // With a null ad the series is null, so advance gets no steps to carry out.
        controller.advance();
    }
}
