package vallelin.sdk.events;

import vallelin.sdk.Advertisement2;
import vallelin.sdk.model.AdAction;
import vallelin.sdk.model.AdTracker;

/**
 * This step marks the end of the cue period.
 */
public final class CueEndStep extends ValueSink<AdAction> {

    final SpeechController speech;
    final Advertisement2 advertisement;

    public CueEndStep(SpeechController session, Advertisement2 advertisement) {
        this.speech = session;
        this.advertisement = advertisement;
    }

    @Override
    public final void consume(AdAction value) {
        // Record whether a voice action was recognized.
        final AdTracker tracker = AdTracker.forAdvertisement(advertisement);
        // A null action means no voice action was taken.
        tracker.voiceActionTaken = value != null;
    }
}
