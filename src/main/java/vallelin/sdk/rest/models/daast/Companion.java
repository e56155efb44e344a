/*
 * Parses one Companion element: size, logo and identifier attributes, the click tracking and
 * click-through values, and any number of resource children. Each StaticResource, IFrameResource
 * or HtmlResource child becomes a private Resource that captures its creativeType attribute and
 * CDATA text. urlOfType searches those resources in document order and returns the URL of the
 * first whose creative type matches, with the HTML-based tags defaulting to text/html when they
 * carry no creativeType.
 */
package vallelin.sdk.rest.models.daast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import vallelin.sdk.rest.models.xml.XmlUtils;

public class Companion extends Element {
    public static final String NAME = "Companion";

    private List<Resource> mResources;
    
    private boolean mLogoTile;
    private int mExpandedHeight;
    private int mExpandedWidth;
    private int mAssetHeight;
    private int mAssetWidth;
    private int mHeight;
    private int mWidth;
    
    private String mCompanionClickTracking;
    private String mCompanionClickThrough;
    private String mRequired;
    private String mApiFramework;
    private String mLogoArtist;
    private String mLogoTitle;
    private String mLogoUrl;
    private String mAdSlotId;
    private String mId;

    public Companion() {
        super(NAME);
        // Created up front so urlOfType can iterate even when no resource children were parsed.
        mResources = new ArrayList<>(5);
    }

    @Override
    public void parseAttributes(final XmlPullParser parser) {
        mId = XmlUtils.getStringAttribute(parser, nameSpace(), "id");
        // -1 is passed as the default for every size attribute, keeping a stated 0 apart from an
        // absent one.
        mWidth = XmlUtils.getIntAttribute(parser, nameSpace(), "width", -1);
        mHeight = XmlUtils.getIntAttribute(parser, nameSpace(), "height", -1);
        mAssetWidth = XmlUtils.getIntAttribute(parser, nameSpace(), "assetWidth", -1);
        mAssetHeight = XmlUtils.getIntAttribute(parser, nameSpace(), "assetHeight", -1);
        mExpandedWidth = XmlUtils.getIntAttribute(parser, nameSpace(), "expandedWidth", -1);
        mExpandedHeight = XmlUtils.getIntAttribute(parser, nameSpace(), "expandedHeight", -1);
        mApiFramework = XmlUtils.getStringAttribute(parser, nameSpace(), "apiFramework");
        mAdSlotId = XmlUtils.getStringAttribute(parser, nameSpace(), "adSlotId");
        mRequired = XmlUtils.getStringAttribute(parser, nameSpace(), "required");

        mLogoTile = XmlUtils.getBooleanAttribute(parser, nameSpace(), "logoTile", false);
        mLogoTitle = XmlUtils.getStringAttribute(parser, nameSpace(), "logoTitle");
        mLogoArtist = XmlUtils.getStringAttribute(parser, nameSpace(), "logoArtist");
        mLogoUrl = XmlUtils.getStringAttribute(parser, nameSpace(), "logoUrl");
    }

    @Override
    public void parseElement(final String name, final XmlPullParser parser) throws IOException, XmlPullParserException {
        switch (name) {
            case "StaticResource":
            case "IFrameResource":
            case "HtmlResource":
                // All three resource tags share the Resource type; the tag name is kept so
                // creativeType() can derive a default type from it.
                final Resource resource = new Resource(name);
                // Parsed directly because Resource needs the tag name in its constructor; parse
                // reads the child through to its own end tag.
                resource.parse(parser);
                mResources.add(resource);
                break;
            case "CompanionClickTracking":
                // Read with XmlUtils.getCDataElement, unlike the plain-text readers used for most
                // fields in this package.
                mCompanionClickTracking = XmlUtils.getCDataElement(parser, nameSpace(), name);
                break;
            case "CompanionClickThrough":
                mCompanionClickThrough = XmlUtils.getCDataElement(parser, nameSpace(), name);
                break;
        }
    }

    /**
     * Maps a resource tag name to its implied MIME type: IFrameResource and HtmlResource give
     * text/html, while StaticResource or any other name gives null.
     */
    private static String getType(final String name) {
        String type = null;
        switch (name) {
            case "IFrameResource":
            case "HtmlResource":
                type = "text/html";
        }
        return type;
    }

    public String urlOfType(final String creativeType) {
        // Returns the first match in document order; e.g. with an HtmlResource lacking
        // creativeType followed by one declaring text/html, urlOfType("text/html") returns the
        // first one's URL.
        for (Resource resource : mResources) {
            if (creativeType.equals(resource.creativeType())) {
                return resource.url();
            }
        }

        return null;
    }

    public String apiFramework() {
        return mApiFramework;
    }

    public String adSlotId() {
        return mAdSlotId;
    }

    public int expandedHeight() {
        return mExpandedHeight;
    }

    public int expandedWidth() {
        return mExpandedWidth;
    }

    public int height() {
        return mHeight;
    }

    public int width() {
        return mWidth;
    }

    public int assetHeight() {
        return mAssetHeight;
    }

    public int assetWidth() {
        return mAssetWidth;
    }

    public String companionClickThrough() {
        return mCompanionClickThrough;
    }

    public String companionClickTracking() {
        return mCompanionClickTracking;
    }

    public String required() {
        return mRequired;
    }
    
    public String id() {
        return mId;
    }

    public boolean logoTile() {
        return mLogoTile;
    }

    public String logoTitle() {
        return mLogoTitle;
    }

    public String logoArtist() {
        return mLogoArtist;
    }

    public String logoUrl() {
        return mLogoUrl;
    }

    private static class Resource extends Element {
        private String mCreativeType;
        private String mUrl;

        public Resource(final String elementName) {
            super(elementName);
        }

        @Override
        protected void parseText(final int type, final String text) {
            // Only CDATA content is taken as the URL; plain text such as surrounding whitespace is
            // ignored, and a later CDATA section replaces an earlier one.
            switch (type) {
                case TYPE_CDATA:
                    mUrl = text;
                    break;
            }
        }

        @Override
        public void parseAttributes(final XmlPullParser parser) {
            mCreativeType = XmlUtils.getStringAttribute(parser, nameSpace(), "creativeType");
        }

        public String url() {
            return mUrl;
        }

        public String creativeType() {
            // An explicit creativeType attribute wins; otherwise the type comes from the tag name,
            // so a StaticResource without the attribute reports null and urlOfType never matches
            // it.
            return mCreativeType == null ? getType(name()) : mCreativeType;
        }
    }
}
