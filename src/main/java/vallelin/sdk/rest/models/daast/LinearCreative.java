/*
 * Models a linear creative. parseElement dispatches each child tag by name: Duration text is
 * converted to milliseconds, while MediaFiles, CreativeExtensions, AdInteractions and AdParameters
 * are built through ElementParser with explicit classes, and other tags are ignored. The accessors
 * read those results later. The click accessors and extension lookups dereference their child
 * objects directly, so they need that child to have been present. numberOfExtensions instead
 * returns 0 when no CreativeExtensions tag appeared.
 */
package vallelin.sdk.rest.models.daast;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import vallelin.sdk.rest.models.xml.XmlUtils;

public class LinearCreative extends Element {

    // Sub-classes
    public static class CreativeExtension extends Extensions.Extension {

        private String mApiFramework;
        private String mType;

        public CreativeExtension() {
            super(CREATIVE_EXTENSION_NAME);
        }

        public String apiFramework() {
            return mApiFramework;
        }

        public String mimeType() {
            return mType;
        }

        /**
         * Reads the attributes from the extension tag itself, in this element's namespace, before
         * its child is parsed into mElement.
         */
        @Override
        protected void parseAttributes(final XmlPullParser parser) {
            mApiFramework = XmlUtils.getStringAttribute(parser, nameSpace(), "apiFramework");
            mType = XmlUtils.getStringAttribute(parser, nameSpace(), "type");
        }
    }

    public static class CreativeExtensions extends Extensions {

        public CreativeExtensions() {
            super(CREATIVE_EXTENSIONS_NAME, CreativeExtension.class);
        }

        /**
         * Looks up by the inner element's name and returns null when no extension matches.
         */
        public String getApiFramework(final String name) {
            final CreativeExtension extension = getExtension(name);
            return extension != null ? extension.apiFramework() : null;
        }

        public String getType(final String name) {
            final CreativeExtension extension = getExtension(name);
            return extension != null ? extension.mimeType() : null;
        }
    }


    // Static
    public static final String NAME = "Linear";

    /**
     * Serve both as switch labels in parseElement and as the tag names given to the wrapper
     * classes.
     */
    private static final String CREATIVE_EXTENSIONS_NAME = "CreativeExtensions";
    private static final String CREATIVE_EXTENSION_NAME = "CreativeExtension";

    // Member variables
    private long mDuration;
    private AdInteractions mAdInteractions;
    private MediaFiles mMediaFiles;
    private CreativeExtensions mCreativeExtensions;
    private AdParameters mParameters;

    private final ElementParser mElementParser;

    /**
     * For example, "01:02:03.500" splits into 01, 02, 03 and 500, giving 3,600,000 + 120,000 +
     * 3,000 + 500 = 3,723,500 ms; text that does not match the pattern gives 0.
     */
    private static long convertTime(final String time) {
        long milliseconds = 0;
        // Accepts exactly two digits each for hours, minutes and seconds, plus an optional
        // three-digit millisecond part.
        if (time.matches("[0-9]{2}:[0-9]{2}:[0-9]{2}(.[0-9]{3})?")) {
            final String[] duration = time.split(":|\\.");
            milliseconds += Integer.parseInt(duration[0]) * 3_600_000
                    + Integer.parseInt(duration[1]) * 60_000
                    + Integer.parseInt(duration[2]) * 1000;

            // A fourth piece exists only when the millisecond part was present.
            if (duration.length >= 4) {
                milliseconds += Integer.parseInt(duration[3]);
            }
        }

        return milliseconds;
    }

    public LinearCreative() {
        super(NAME);
        mElementParser = ElementParser.instance();
    }

    public String clickThrough() {
        // Throws NullPointerException if no AdInteractions child was parsed; the same holds for
        // the other click accessors.
        return mAdInteractions.clickThrough();
    }

    public String clickTracking() {
        return mAdInteractions.clickTracking();
    }

    public String customClick() {
        return mAdInteractions.customClick();
    }

    public long durationMilliseconds() {
        return mDuration;
    }

    @SuppressWarnings("unchecked")
    public <T extends Element> T getExtension(final String name) {
        // Unchecked cast over CreativeExtensions.getElement; needs a CreativeExtensions child to
        // have been parsed.
        return (T) mCreativeExtensions.getElement(name);
    }

    public String getExtensionApiFramework(final String name) {
        return mCreativeExtensions.getApiFramework(name);
    }

    public String getExtensionType(final String name) {
        return mCreativeExtensions.getType(name);
    }

    public MediaFiles mediaFiles() {
        return mMediaFiles;
    }

    public int numberOfExtensions() {
        // The only extension accessor that tolerates a missing CreativeExtensions child.
        return mCreativeExtensions != null ? mCreativeExtensions.size() : 0;
    }

    public AdParameters parameters() {
        return mParameters;
    }

    @Override
    protected void parseElement(final String name, final XmlPullParser parser) throws IOException, XmlPullParserException {
        // A repeated tag replaces the earlier value; unmatched tags fall to the empty default and
        // set nothing.
        switch (name) {
            case "Duration":
                // Reads the element's text and converts it, so unparseable text leaves a duration
                // of 0.
                mDuration = convertTime(XmlUtils.getStringElement(parser, nameSpace(), name));
                break;
            case MediaFiles.NAME:
                mMediaFiles = mElementParser.parse(name, parser, MediaFiles.class);
                break;
            case CREATIVE_EXTENSIONS_NAME:
                mCreativeExtensions = mElementParser.parse(name, parser, CreativeExtensions.class);
                break;
            case "AdInteractions":
                mAdInteractions = mElementParser.parse(name, parser, AdInteractions.class);
                break;
            case "AdParameters":
                mParameters = mElementParser.parse(name, parser, AdParameters.class);
                break;
            default:
        }
    }
}
