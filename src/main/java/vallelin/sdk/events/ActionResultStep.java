package vallelin.sdk.events;

import vallelin.sdk.Advertisement2;
import vallelin.sdk.model.AdAction;
import vallelin.sdk.model.AdTracker;

/**
 * Records whether a voice action was taken and which action, with whether the app is in the
 * background.
 */
final class ActionResultStep extends ValueSink
{
    final AdFlow adFlow;

    final Advertisement2 ad;

    ActionResultStep(AdFlow adFlow, Advertisement2 ad)
    {
        this.adFlow = adFlow;
        this.ad = ad;
    }

    @Override
    protected final void consume(Object obj)
    {
        final AdAction action = (AdAction)obj;
        AdTracker.forAdvertisement(ad).voiceActionTaken = action != null;
        AdTracker.forAdvertisement(ad).setAction(action, adFlow.appVisibility.isInBackground());
    }
}
