/*
 * True for branding ads or when the ad has no actions; the tested value is ignored, and only the
 * ad type and action collection decide.
 */
package vallelin.sdk.events;

import java.util.Collection;

import vallelin.sdk.model.AdType;

final class BrandingFilter implements Predicate
{
    final AdFlow adFlow;

    final AdType adType;

    final Collection actions;

    BrandingFilter(AdFlow adFlow, AdType adType, Collection actions)
    {
        this.adFlow = adFlow;
        this.adType = adType;
        this.actions = actions;
    }

    @Override
    public final boolean test(Object obj)
    {
        return adType == AdType.BRANDING || actions.isEmpty();
    }
}
