/*
 * Collection of Creative children whose accessors all answer from the first creative that has a
 * Linear child.
 */
package vallelin.sdk.rest.models.daast;

public class Creatives extends CollectionElement<Creative> {

    public static final String NAME = "Creatives";

    public Creatives() {
        super(NAME, Creative.NAME, Creative.class);
    }

    private LinearCreative getLinear() {
        // Scans in document order and stops at the first linear creative, skipping companion-only
        // ones; the scan runs again on every accessor call.
        for (Creative creative : this) {
            if (creative.isLinear()) {
                return creative.linear();
            }
        }
        return null;
    }

    public String clickThroughUrl() {
        final LinearCreative linear = getLinear();
        return linear != null ? linear.clickThrough() : null;
    }

    public String clickTrackingUrl() {
        final LinearCreative linear = getLinear();
        return linear != null ? linear.clickTracking() : null;
    }

    public String customClickUrl() {
        final LinearCreative linear = getLinear();
        return linear != null ? linear.customClick() : null;
    }

    public <T extends Element> T getExtension(final String name) {
        final LinearCreative linear = getLinear();
        return linear != null ? linear.<T>getExtension(name) : null;
    }

    public int numberOfExtensions() {
        final LinearCreative linear = getLinear();
        return linear != null ? linear.numberOfExtensions() : 0;
    }

    public long durationMs() {
        final LinearCreative linear = getLinear();
        // With no linear creative the duration is 0, and the URL and extension accessors above
        // likewise give null or 0.
        return linear != null ? linear.durationMilliseconds() : 0;
    }
}
