package vallelin.sdk.events;

import vallelin.sdk.model.AdTracker;

/**
 * First flow step: records the readiness flag as the ad's start value.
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
        tracker.finished = adFlow.stateManager.isReady();
    }
}
