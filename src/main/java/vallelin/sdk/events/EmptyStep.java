/*
 * Computes null every time, so the following action steps see no action.
 */
package vallelin.sdk.events;

final class EmptyStep extends ValueTask
{
    final AdFlow adFlow;

    EmptyStep(AdFlow adFlow)
    {
        this.adFlow = adFlow;
    }

    @Override
    final Object compute()
    {
        return null;
    }
}
