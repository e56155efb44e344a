/*
 * Keeps a survey's MIME type from its type attribute and its URI from plain text content.
 */
package vallelin.sdk.rest.models.daast;

import org.xmlpull.v1.XmlPullParser;

import vallelin.sdk.rest.models.xml.XmlUtils;

public class Survey extends Element {

    public static final String NAME = "Survey";

    private String mMime;
    private String mUri;

    public Survey() {
        super(NAME);
    }

    public String mimeType() {
        return mMime;
    }

    @Override
    protected void parseAttributes(final XmlPullParser parser) {
        mMime = XmlUtils.getStringAttribute(parser, nameSpace(), "type");
    }

    @Override
    protected void parseText(final int event, final String text) {
        switch (event) {
            // Each TEXT event replaces the last, so text split into several events keeps only its
            // final piece, and CDATA content is not kept.
            case XmlPullParser.TEXT:
                mUri = text;
                break;
            default:
        }
    }

    public String uri() {
        return mUri;
    }
}
