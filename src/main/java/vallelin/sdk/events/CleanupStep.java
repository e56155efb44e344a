package vallelin.sdk.events;

/**
 * Final step: releases the owning flow, which cancels the series and releases playback.
 */
final class CleanupStep extends ValueSink
{
    final AdFlow adFlow;

    CleanupStep(AdFlow adFlow)
    {
        this.adFlow = adFlow;
    }

    @Override
    protected final void consume(Object obj)
    {
        adFlow.release();
    }

    @Override
    public final String toString()
    {
        return "Cleanup Event";
    }
}
