/*
 * Passes the flow's resulting action, which may be null, to the onAction method of the flow's
 * current listener.
 */
package vallelin.sdk.events;

import vallelin.sdk.model.AdAction;

final class ActionDispatchStep extends ValueSink
{
    final AdFlow adFlow;

    ActionDispatchStep(AdFlow adFlow)
    {
        this.adFlow = adFlow;
    }

    @Override
    protected final void consume(Object obj)
    {
        final AdAction action = (AdAction)obj;
        adFlow.flowController.listener.onAction(action);
    }
}
