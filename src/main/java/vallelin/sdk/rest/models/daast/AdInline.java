/*
 * Holds the contents of an InLine ad element: plain text fields such as title, advertiser and
 * impression URL, the parsed Creatives collection and the Extensions block. Element.parse calls
 * parseElement once per child start tag, which either reads the child's text through XmlUtils or
 * delegates a nested structure to the shared ElementParser. Every Creatives and Extensions lookup
 * in the accessors is null-checked, so an ad missing those children yields null or zero instead of
 * failing.
 */
package vallelin.sdk.rest.models.daast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import vallelin.sdk.rest.models.xml.XmlUtils;

class AdInline extends Element {

    public static final String NAME = "InLine";
    /**
     * Tag name shared by the parseElement case and the nested Extensions subclass, so both agree
     * on which child to parse.
     */
    private static final String EXTENSION_NAME = "Extensions";

    private final ElementParser mElementParser;
    private List<Survey> mSurveyUris;
    private Extensions mExtensions;
    private List<Error> mErrors;
    private Creatives mCreatives;
    private Pricing mPricing;
    /**
     * Starts at -1 and keeps that value unless an Expires value of 0 or more is parsed.
     */
    private long mExpiresTime = -1;
    private String mImpressionUrl;
    private String mDescription;
    private String mAdvertiser;
    private String mCategory;
    private String mAdSystem;
    private String mAdTitle;
    private int mExpires;


    public AdInline() {
        super(NAME);
        mElementParser = ElementParser.instance();
    }


    @Override
    public void parseAttributes(final XmlPullParser parser) {
    }

    @Override
    public void parseElement(final String name, final XmlPullParser parser) throws IOException, XmlPullParserException {
        // Each case overwrites its field, so when a child tag repeats only the last occurrence is
        // kept; Survey alone appends to a list instead.
        switch (name) {
            case Creatives.NAME:
                mCreatives = mElementParser.parse(name, parser, Creatives.class);
                break;
            case "Pricing":
                mPricing = mElementParser.parse(name, parser, Pricing.class);
                break;
            case "Survey":
                final Survey surveyUri = mElementParser.parse(name, parser, Survey.class);
                if (mSurveyUris == null) {
                    mSurveyUris = new ArrayList<>(5);
                }
                mSurveyUris.add(surveyUri);
                break;
            case "Impression":
                mImpressionUrl = XmlUtils.getStringElement(parser, nameSpace(), name);
                break;
            case "Advertiser":
                mAdvertiser = XmlUtils.getStringElement(parser, nameSpace(), name);
                break;
            case "Category":
                mCategory = XmlUtils.getStringElement(parser, nameSpace(), name);
                break;
            case "AdTitle":
                mAdTitle = XmlUtils.getStringElement(parser, nameSpace(), name);
                break;
            case "Description":
                mDescription = XmlUtils.getStringElement(parser, nameSpace(), name);
                break;
            case EXTENSION_NAME:
                // Extensions.class resolves here to the private nested subclass below, which fixes
                // the element name to Extensions.
                mExtensions = mElementParser.parse(name, parser, Extensions.class);
                break;
            case "Expires":
                mExpires = XmlUtils.getIntElement(parser, nameSpace(), name, -1);
                // Negative values, including the -1 default passed for a missing number, leave the
                // expiry time at -1.
                if (mExpires >= 0) {
                    // Turns relative seconds into an absolute time at the moment of parsing, e.g.
                    // Expires 3600 parsed at t ms gives t + 3600000; the long multiplier keeps
                    // large second counts from overflowing int.
                    mExpiresTime = System.currentTimeMillis() + (mExpires * 1000L);
                }
                break;
            case "AdSystem":
                mAdSystem = XmlUtils.getStringElement(parser, nameSpace(), name);
                break;
        }
    }


    public String adSystem() {
        return mAdSystem;
    }

    public String title() {
        return mAdTitle;
    }

    public String description() {
        return mDescription;
    }

    public String advertiser() {
        return mAdvertiser;
    }

    public String category() {
        return mCategory;
    }

    public long expiredTime() {
        return mExpiresTime;
    }

    public String impressionUrl() {
        return mImpressionUrl;
    }

    public int numberOfCreatives() {
        return mCreatives != null ? mCreatives.size() : 0;
    }

    public Creative creativeAt(final int index) {
        return mCreatives != null ? mCreatives.elementAt(index) : null;
    }

    public <T extends Element> T getCreativeExtensionByName(final String name) {
        return mCreatives != null ? mCreatives.<T>getExtension(name) : null;
    }

    public int numberOfCreativeExtensions() {
        return mCreatives != null ? mCreatives.numberOfExtensions() : 0;
    }

    public <T extends Element> T getExtensionByName(final String name) {
        return mExtensions != null ? mExtensions.<T>getElement(name) : null;
    }

    public String clickThroughUrl() {
        return mCreatives != null ? mCreatives.clickThroughUrl() : null;
    }

    public String clickTrackingUrl() {
        return mCreatives != null ? mCreatives.clickTrackingUrl() : null;
    }

    public String customClickUrl() {
        return mCreatives != null ? mCreatives.customClickUrl() : null;
    }

    public int numberOfExtensions() {
        return mExtensions != null ? mExtensions.size() : 0;
    }

    /**
     * Comes from the first linear creative Creatives finds, or 0 when there are no creatives at
     * all.
     */
    public long durationMs() {
        return mCreatives != null ? mCreatives.durationMs() : 0;
    }

    /**
     * Supplies only the Extensions tag name to the shared Extensions parser; inside AdInline it
     * shadows the package class of the same name.
     */
    private static final class Extensions extends vallelin.sdk.rest.models.daast.Extensions {

        public Extensions() {
            super(EXTENSION_NAME);
        }
    }

}
