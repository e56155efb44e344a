/*
 * Parses one Creative element, reading its sequence, id, adId and apiFramework attributes and
 * delegating a Linear or CompanionAds child to the shared ElementParser. isLinear reports whether
 * a Linear child was seen, and Creatives relies on it to find the first linear creative.
 */
package vallelin.sdk.rest.models.daast;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import vallelin.sdk.rest.models.xml.XmlUtils;

public class Creative extends Element {
    public final static String NAME = "Creative";

    private final ElementParser mElementParser;
    private CompanionAds mCompanion;
    private LinearCreative mLinear;
    private String mApiFramework;
    private int mAdId;
    private int mSequence;
    private int mId;


    public Creative() {
        super(NAME);

        mElementParser = ElementParser.instance();
    }

    @Override
    public void parseElement(final String name, final XmlPullParser parser) throws IOException, XmlPullParserException {
        // Other children are ignored; a repeated Linear or CompanionAds child replaces the one
        // parsed before it.
        switch (name) {
            case "Linear":
                mLinear = mElementParser.parse(name, parser, LinearCreative.class);
                break;
            case CompanionAds.NAME:
                mCompanion = mElementParser.parse(name, parser, CompanionAds.class);
                break;
        }
    }

    @Override
    public void parseAttributes(final XmlPullParser parser) {
        // id and adId are read as ints like sequence, with -1 passed as the default for all three.
        mSequence = XmlUtils.getIntAttribute(parser, nameSpace(), "sequence", -1);
        mId = XmlUtils.getIntAttribute(parser, nameSpace(), "id", -1);
        mAdId = XmlUtils.getIntAttribute(parser, nameSpace(), "adId", -1);
        mApiFramework = XmlUtils.getStringAttribute(parser, nameSpace(), "apiFramework");
    }

    public int sequence() {
        return mSequence;
    }

    public int id() {
        return mId;
    }

    public int adId() {
        return mAdId;
    }

    public String apiFramework() {
        return mApiFramework;
    }
    
    public boolean isLinear() {
        // True only after a Linear child has been parsed; linear() returns null otherwise.
        return mLinear != null;
    }

    public LinearCreative linear() {
        return mLinear;
    }

    public CompanionAds companionAd() {
        return mCompanion;
    }
}
