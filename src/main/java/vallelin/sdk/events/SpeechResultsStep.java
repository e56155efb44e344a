/*
 * Stores the speech results of the more-info listening pass on the ad's tracker as its more-info
 * utterances.
 */
package vallelin.sdk.events;

import vallelin.sdk.Advertisement2;
import vallelin.sdk.model.AdTracker;
import vallelin.sdk.vr.SpeechResult;

final class SpeechResultsStep extends ValueSink<SpeechResult[]>
{
    final AdFlow adFlow;

    final Advertisement2 ad;

    SpeechResultsStep(AdFlow adFlow, Advertisement2 ad)
    {
        this.adFlow = adFlow;
        this.ad = ad;
    }

    @Override
    protected final void consume(SpeechResult[] result)
    {
        AdTracker.forAdvertisement(ad).moreInfoUtterances = result;
    }
}
