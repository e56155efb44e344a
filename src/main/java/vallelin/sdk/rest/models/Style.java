package vallelin.sdk.rest.models;

import com.google.gson.annotations.SerializedName;

/**
 * The style object contains information about how to style the creative.
 */
public class Style
{
    @SerializedName("backgroundColor")
    private String mBackgroundColor;

    @SerializedName("primaryColor")
    private String mPrimaryColor;

    @SerializedName("secondaryColor")
    private String mSecondaryColor;

    // Parses an RGB hex string (with or without '#') into an opaque color
    private static int parseHex(String aHexString)
    {
        // The OR forces the alpha byte to 0xff. An 8-digit ARGB string overflows parseInt and
        // throws NumberFormatException, as does any non-hex text. Example: "#336699" becomes
        // 0xff336699.
        return Integer.parseInt(aHexString.replace("#", ""), 16) | 0xff000000;
    }

    /**
     * The backgroundColor value is the background color of the strategy (eg. the background color to
     * use behind text).
     *
     * @param aDefaultColor A Default color, used when no color is set
     * @return The Parsed Color, or the default color if no color is set
     */
    public int backgroundColor(int aDefaultColor)
    {
        // Only null falls back to the default. A malformed or empty string throws instead.
        return (mBackgroundColor == null)? aDefaultColor : parseHex(mBackgroundColor);
    }

    /**
     * The primaryColor value is a hex value of the primary color of the strategy.
     *
     * @param aDefaultColor A Default color, used when no color is set
     * @return The Parsed Color, or the default color if no color is set
     */
    public int primaryColor(int aDefaultColor)
    {
        return (mPrimaryColor == null)? aDefaultColor : parseHex(mPrimaryColor);
    }

    /**
     * The secondaryColor value is a hex value of the secondary color of the strategy.
     *
     * @param aDefaultColor A Default color, used when no color is set
     * @return The Parsed Color, or the default color if no color is set
     */
    public int secondaryColor(int aDefaultColor)
    {
        return (mSecondaryColor == null)? aDefaultColor : parseHex(mSecondaryColor);
    }
}
