/*
 * Reads the model and currency attributes of a Pricing tag; this class keeps no text content.
 */
package vallelin.sdk.rest.models.daast;

import org.xmlpull.v1.XmlPullParser;

import vallelin.sdk.rest.models.xml.XmlUtils;

public class Pricing extends Element {

    public static final String NAME = "Pricing";

    private String mCurrency;
    private String mModel;

    public Pricing() {
        super(NAME);
    }

    public String currency() {
        return mCurrency;
    }

    public String model() {
        return mModel;
    }

    @Override
    public void parseAttributes(final XmlPullParser parser) {
        mModel = XmlUtils.getStringAttribute(parser, nameSpace(), "model");
        mCurrency = XmlUtils.getStringAttribute(parser, nameSpace(), "currency");
    }
}
