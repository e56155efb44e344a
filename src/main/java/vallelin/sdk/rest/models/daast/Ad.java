/*
 * Models one ad entry of the DAAST document and exposes its inline data through a flat set of
 * accessors. Parsing reads the id and sequence attributes from the start tag, then hands the
 * InLine child to the shared ElementParser, which replaces the placeholder inline object. Every
 * accessor after that forwards to the current AdInline, so answers reflect what was parsed, or
 * empty defaults when no InLine child was present.
 */
package vallelin.sdk.rest.models.daast;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import vallelin.sdk.rest.models.xml.XmlUtils;

public class Ad extends Element {
    public static final String NAME = "Ad";

    private AdInline mInline;
    private int mSequence;
    private String mId;

    public Ad() {
        super(NAME);
        // Starts with an empty AdInline so the forwarding accessors never dereference null for an
        // ad without an InLine child; they then return null, 0 or -1 defaults.
        mInline = new AdInline();
    }


    @Override
    public void parseAttributes(final XmlPullParser parser) {
        mId = XmlUtils.getStringAttribute(parser, nameSpace(), "id");
        // -1 is passed as the default, keeping an ad without a sequence apart from one with
        // sequence 0.
        mSequence = XmlUtils.getIntAttribute(parser, nameSpace(), "sequence", -1);
    }

    @Override
    public void parseElement(final String name, final XmlPullParser parser) throws IOException, XmlPullParserException {
        // Only the InLine child is handled; any other child is ignored here, and its tokens are
        // walked by the Element.parse loop.
        switch (name) {
            case AdInline.NAME:
                mInline = ElementParser.instance().parse(AdInline.NAME, parser, AdInline.class);
                break;
        }
    }


    public String id() {
        return mId;
    }

    public int sequence() {
        return mSequence;
    }

    public String adSystem() {
        return mInline.adSystem();
    }

    public String title() {
        return mInline.title();
    }

    public String description() {
        return mInline.description();
    }

    public String advertiser() {
        return mInline.advertiser();
    }

    public String category() {
        return mInline.category();
    }

    /**
     * Absolute time in milliseconds, computed when the Expires element was parsed, or -1 when no
     * usable value was read.
     */
    public long expiresAt() {
        return mInline.expiredTime();
    }

    public String impressionUrl() {
        return mInline.impressionUrl();
    }

    public int numberOfCreatives() {
        return mInline.numberOfCreatives();
    }

    public Creative creativeAt(final int index) {
        return mInline.creativeAt(index);
    }

    public <T extends Element> T getCreativeExtensionByName(final String name) {
        return mInline.getCreativeExtensionByName(name);
    }

    public int numberOfCreativeExtensions() {
        return mInline.numberOfCreativeExtensions();
    }

    public <T extends Element> T getExtensionByName(final String name) {
        return mInline.getExtensionByName(name);
    }

    public String clickThroughUrl() {
        return mInline.clickThroughUrl();
    }

    public String clickTrackingUrl() {
        return mInline.clickTrackingUrl();
    }

    public String customClickUrl() {
        return mInline.customClickUrl();
    }

    public int numberOfExtensions() {
        return mInline.numberOfExtensions();
    }

    public long durationMs() {
        return mInline.durationMs();
    }
}
