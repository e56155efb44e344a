package vallelin.sdk.events;

import vallelin.sdk.model.AdTracker;

/**
 * First flow step: records whether the app is in the background at the ad's start.
 */
final class SessionStateStep extends ValueSink<Object>
{
    final AdFlow adFlow;

    SessionStateStep(AdFlow adFlow)
    {
        this.adFlow = adFlow;
    }

    @Override
    protected final void consume(Object obj)
    {
        final AdTracker tracker = AdTracker.forAdvertisement(adFlow.ad);
        tracker.backgroundedAtStart = adFlow.appVisibility.isInBackground();
    }
}
