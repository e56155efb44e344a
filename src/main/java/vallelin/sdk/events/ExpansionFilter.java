/*
 * True only for a non-null action of type EXPANSION; null and every other action type give false.
 */
package vallelin.sdk.events;

import vallelin.sdk.model.ActionType;
import vallelin.sdk.model.AdAction;

final class ExpansionFilter implements Predicate
{
    final AdFlow adFlow;

    ExpansionFilter(AdFlow adFlow)
    {
        this.adFlow = adFlow;
    }

    @Override
    public final boolean test(Object obj)
    {
        boolean res = false;
        final AdAction action = (AdAction)obj;

        if(action != null)
        {
            res = action.isActionType(ActionType.EXPANSION);
        }

        return res;
    }
}
