/*
 * True when the given action is the only one in the ad's action list, or the list is empty.
 * Example: list [A, B] and action A leave {B}, so false.
 */
package vallelin.sdk.events;

import java.util.HashSet;
import java.util.Set;

import vallelin.sdk.Advertisement2;
import vallelin.sdk.model.AdAction;

final class CompletionFilter implements Predicate
{
    final AdFlow adFlow;

    final Advertisement2 ad;

    CompletionFilter(AdFlow adFlow, Advertisement2 ad)
    {
        this.adFlow = adFlow;
        this.ad = ad;
    }

    @Override
    public final boolean test(final Object obj)
    {
        final AdAction action = (AdAction)obj;
        final Set<AdAction> set = new HashSet<AdAction>(ad.getActionsList());
        set.remove(action);
        return set.isEmpty();
    }
}
