package vallelin.sdk.events;

import java.util.ArrayList;
import java.util.List;

/**
 * Groups the components of one listening run, such as its player and its recognizer, so they are
 * kept together for as long as the run needs them.
 */
public final class ComponentGroup
{
    /**
     * Holding references here keeps the components reachable for as long as the group is
     * reachable.
     */
    final List<Object> components = new ArrayList<>();

    public final void add(Object component)
    {
        components.add(component);
    }
}
