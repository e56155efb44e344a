/*
 * Collection of Companion children that also records the required attribute and exposes it as
 * three predicates.
 */
package vallelin.sdk.rest.models.daast;

import org.xmlpull.v1.XmlPullParser;

import vallelin.sdk.rest.models.xml.XmlUtils;

class CompanionAds extends CollectionElement<Companion> {
    public static final String NAME = "CompanionAds";

    private String mRequired;

    
    public CompanionAds() {
        super(NAME, Companion.NAME, Companion.class);
    }


    @Override
    public void parseAttributes(final XmlPullParser parser) {
        super.parseAttributes(parser);

        mRequired = XmlUtils.getStringAttribute(parser, nameSpace(), "required");
    }

    /**
     * The three predicates are mutually exclusive, and all return false when required is absent or
     * holds any other value.
     */
    public boolean noneAreRequired() {
        return "none".equals(mRequired);
    }

    public boolean atLeastOneIsRequired() {
        return "any".equals(mRequired);
    }

    public boolean allAreRequired() {
        return "all".equals(mRequired);
    }
}
