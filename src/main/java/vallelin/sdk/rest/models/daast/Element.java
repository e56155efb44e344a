/*
 * Base class for every parsed DAAST element. The final parse method checks that the parser is on
 * this element's start tag, lets the subclass read attributes, then walks tokens up to this
 * element's end tag, sending each child start tag to parseElement and each text or CDATA chunk to
 * parseText. Subclasses override only those three empty hooks.
 */
package vallelin.sdk.rest.models.daast;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class Element {
    protected static final int TYPE_TEXT = XmlPullParser.TEXT;
    protected static final int TYPE_CDATA = XmlPullParser.CDSECT;
    private final String mNameSpace;
    private final String mName;

    public Element(final String name) {
        this(null, name);
    }

    public Element(final String nameSpace, final String name) {
        if (name == null) {
            throw new IllegalArgumentException("The name of the element can not be null.");
        }
        mNameSpace = nameSpace;
        mName = name;
    }


    public final void parse(final XmlPullParser parser) throws IOException, XmlPullParserException {
        // Throws XmlPullParserException unless the current event is a START_TAG with this
        // namespace and name.
        parser.require(XmlPullParser.START_TAG, nameSpace(), name());

        // Must run before nextToken, because attributes are only readable while the parser is on
        // the start tag.
        parseAttributes(parser);

        int type;
        // The end test compares only the local name; nextToken reports CDATA as CDSECT, keeping it
        // apart from TEXT, and text inside children a subclass ignores also reaches this element's
        // parseText.
        while ((type = parser.nextToken()) != XmlPullParser.END_TAG || !parser.getName().equals(name())) {
            switch (type) {
                case XmlPullParser.START_TAG:
                    parseElement(parser.getName(), parser);
                    break;
                case XmlPullParser.CDSECT:
                case XmlPullParser.TEXT:
                    parseText(type, parser.getText());
                    break;
            }
        }
    }


    protected void parseAttributes(final XmlPullParser parser) {
    }

    protected void parseElement(final String name, final XmlPullParser parser) throws IOException, XmlPullParserException {
    }

    protected void parseText(final int type, final String text) {
    }

    public final String name() {
        return mName;
    }

    public final String nameSpace() {
        return mNameSpace;
    }
}
