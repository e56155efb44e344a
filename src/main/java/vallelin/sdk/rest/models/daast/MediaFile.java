/*
 * Holds one media file entry. parseAttributes copies the id, delivery, type, codec, apiFramework
 * and three bitrate attributes from the tag. parseText records the URL, but only from CDATA
 * content. The getters return the stored values unchanged.
 */
package vallelin.sdk.rest.models.daast;

import org.xmlpull.v1.XmlPullParser;

import vallelin.sdk.rest.models.xml.XmlUtils;

public class MediaFile extends Element {

    public static final String NAME = "MediaFile";

    private String mApiFramework;
    private String mCodec;
    private String mDelivery;
    private String mId;
    private String mType;

    private int mBitrate;
    private int mMinBitrate;
    private int mMaxBitrate;
    private String mUrl;

    public MediaFile() {
        super(NAME);
    }

    public String apiFramework() {
        return mApiFramework;
    }

    public int bitrate() {
        return mBitrate;
    }

    public String codec() {
        return mCodec;
    }

    public String delivery() {
        return mDelivery;
    }

    public String id() {
        return mId;
    }

    public boolean isType(final String type) {
        // Exact, case-sensitive comparison; a null argument gives false even when the file has no
        // type.
        return type != null && type.equals(mType);
    }

    public int maxBitrate() {
        return mMaxBitrate;
    }

    public String mimeType() {
        return mType;
    }

    public int minBitrate() {
        return mMinBitrate;
    }

    @Override
    protected void parseAttributes(final XmlPullParser parser) {
        mId = XmlUtils.getStringAttribute(parser, nameSpace(), "id");
        mDelivery = XmlUtils.getStringAttribute(parser, nameSpace(), "delivery");
        mType = XmlUtils.getStringAttribute(parser, nameSpace(), "type");
        mCodec = XmlUtils.getStringAttribute(parser, nameSpace(), "codec");
        mApiFramework = XmlUtils.getStringAttribute(parser, nameSpace(), "apiFramework");
        // The last argument, -1, is the fallback for each bitrate attribute.
        mBitrate = XmlUtils.getIntAttribute(parser, nameSpace(), "bitrate", -1);
        mMinBitrate = XmlUtils.getIntAttribute(parser, nameSpace(), "minBitrate", -1);
        mMaxBitrate = XmlUtils.getIntAttribute(parser, nameSpace(), "maxBitrate", -1);
    }

    @Override
    public void parseText(final int event, final String text) {
        switch(event) {
            // Only a CDATA section sets the URL, so a URL given as plain text is not kept, and a
            // later CDATA section replaces an earlier one.
            case XmlPullParser.CDSECT:
                mUrl = text;
                break;
            default:
        }
    }

    public String url() {
        return mUrl;
    }
}
