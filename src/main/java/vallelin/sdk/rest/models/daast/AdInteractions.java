/*
 * Captures the click behaviour of an ad: the actionType and method attributes from the start tag,
 * and the text of ClickThrough, CustomClick and ClickTracking children. Unrecognised children are
 * skipped, and a repeated child overwrites the earlier value.
 */
package vallelin.sdk.rest.models.daast;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import vallelin.sdk.rest.models.xml.XmlUtils;

public class AdInteractions extends Element {
    public static final String NAME = "AdInteractions";
    
    private String mClickThrough;
    private String mCustomClick;
    private String mClickTracking;
    private String mType;
    private String mMethod;

    
    public AdInteractions() {
        super(NAME);
    }

    @Override
    public void parseAttributes(final XmlPullParser parser) {
        // Read here because attributes are only available while the parser sits on this element's
        // start tag.
        mType = XmlUtils.getStringAttribute(parser, nameSpace(), "actionType");
        mMethod = XmlUtils.getStringAttribute(parser, nameSpace(), "method");
    }


    @Override
    public void parseElement(final String name, final XmlPullParser parser) throws IOException, XmlPullParserException {
        // Each value is the child's text as extracted by XmlUtils.getStringElement in this
        // element's namespace.
        switch (name) {
            case "ClickThrough":
                mClickThrough = XmlUtils.getStringElement(parser, nameSpace(), name);
                break;
            case "CustomClick":
                mCustomClick = XmlUtils.getStringElement(parser, nameSpace(), name);
                break;
            case "ClickTracking":
                mClickTracking = XmlUtils.getStringElement(parser, nameSpace(), name);
                break;
        }
    }
    
    public String clickThrough() {
        return mClickThrough;
    }
    
    public String customClick() {
        return mCustomClick;
    }
    
    public String clickTracking() {
        return mClickTracking;
    }
    
    public String actionType() {
        return mType;
    }
    
    public String method() {
        return mMethod;
    }

}
