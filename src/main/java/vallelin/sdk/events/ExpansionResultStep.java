/*
 * Records the spoken expansion action on the ad's tracker: it marks that more information was
 * requested and stores the action together with the app's current background status.
 */
package vallelin.sdk.events;

import vallelin.sdk.Advertisement2;
import vallelin.sdk.model.AdAction;
import vallelin.sdk.model.AdTracker;

final class ExpansionResultStep extends ValueSink
{
    final AdFlow adFlow;

    final Advertisement2 ad;

    ExpansionResultStep(AdFlow adFlow, Advertisement2 ad)
    {
        this.adFlow = adFlow;
        this.ad = ad;
    }

    @Override
    protected final void consume(Object obj)
    {
        final AdAction action = (AdAction)obj;
        AdTracker.forAdvertisement(ad).moreInfoUttered = true;
        AdTracker.forAdvertisement(ad).setAction(action, adFlow.appVisibility.isInBackground());
    }
}
