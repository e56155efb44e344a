/*
 * Records only whether the AdParameters element declares xmlEncoded; the text body is not stored,
 * since parseText is not overridden.
 */
package vallelin.sdk.rest.models.daast;

import org.xmlpull.v1.XmlPullParser;

import vallelin.sdk.rest.models.xml.XmlUtils;

public class AdParameters extends Element {
    public static final String NAME = "AdParameters";
    
    private boolean mXmlEncoded;
    
    public AdParameters() {
        super(NAME);
        
        mXmlEncoded = false;
    }
    
    @Override
    public void parseAttributes(XmlPullParser parser) {
        // False is passed as the default, matching the constructor's value.
        mXmlEncoded = XmlUtils.getBooleanAttribute(parser, nameSpace(), "xmlEncoded", false);
    }
    
    public boolean xmlEncoded() {
        return mXmlEncoded;
    }

}
