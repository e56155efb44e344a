/*
 * Root DAAST element: a collection of Ad children plus the document's version attribute.
 */
package vallelin.sdk.rest.models.daast;

import org.xmlpull.v1.XmlPullParser;

import vallelin.sdk.rest.models.xml.XmlUtils;

public class Daast extends CollectionElement {
    private static final String NAME = "DAAST";

    private float mVersion;


    public Daast() {
        super(NAME, Ad.NAME, Ad.class);
    }


    @Override
    public void parseAttributes(final XmlPullParser parser) {
        // Read as a double with default 1.0, then narrowed to float.
        mVersion = (float) XmlUtils.getDoubleAttribute(parser, nameSpace(), "version", 1.0);
    }

    public float version() {
        return mVersion;
    }
}
