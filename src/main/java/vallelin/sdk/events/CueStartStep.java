/*
 * Ignores its input and outputs the collection returned by the advertisement's getActions. The
 * value-task base calls compute when the step produces output, so this step has no setup or
 * cleanup of its own.
 */
package vallelin.sdk.events;

import java.util.Collection;

import vallelin.sdk.Advertisement2;
import vallelin.sdk.model.AdAction;

/**
 * This step outputs the ad actions of the advertisement.
 */
public final class CueStartStep extends ValueTask<Object, Collection<AdAction>> {
    final Advertisement2 advertisement;
    final SpeechController speech;

    public CueStartStep(SpeechController session, Advertisement2 advertisement) {
        this.speech = session;
        this.advertisement = advertisement;
    }

    @Override final Collection<AdAction> compute() {
        return advertisement.getActions();
    }
}
