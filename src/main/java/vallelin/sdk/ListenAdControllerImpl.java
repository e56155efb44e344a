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
    private final AdManager session;
    private final Advertisement2 advertisement;

    public ListenAdControllerImpl(AdManager session, Advertisement2 advertisement)
    {
        this.session = session;
        this.advertisement = advertisement;
    }

    @Override
    public void startListeningForAd(ListenCallback callback)
    {
        // Both sinks drop their events when the callback is null, so the listening run still
        // happens without one.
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

        final SpeechController controller = new SpeechController(session.requestFactory.context);
        controller.ad = advertisement;
        // reset comes after the ad is set and before the series is built.
        controller.reset();

        // Built only when reset left no component group, so player and recognizer are grouped
        // once.
        if(controller.components == null)
        {
            controller.components = new ComponentGroup();
            controller.components.add(controller.player);
            controller.components.add(controller.recognizer);
        }

        // Sequence: start cue, recognition, end cue, result; no sequence without an ad.
        controller.setSeries(advertisement != null
                ? EventSeries.startWith(beginListener)
                        .then(controller.stateStep(6))
                        .then(controller.playCue(advertisement.getListeningStartCueAudio()))
                        .then(new CueStartStep(controller, advertisement))
                        .then(new SpeechTask(advertisement, controller.context, controller.recognizer))
                        .then(controller.stateStep(7))
                        .then(controller.playCue(advertisement.getListeningEndCueAudio()))
                        .then(new RecognitionEvent(controller.phraseMatcher, controller.callbackHandler, advertisement))
                        .then(new CueEndStep(controller, advertisement))
                        .then(recognizedSink)
                        .onFailure(new ListenFailHandler(controller))
                : null);
        // With a null ad the series is null, so run gets no steps to carry out.
        controller.run();
    }
}
