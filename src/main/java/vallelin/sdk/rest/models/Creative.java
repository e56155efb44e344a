/*
 * Holds the display content of one ad creative, read by Gson from the annotated JSON keys: texts,
 * button labels, media URLs and an optional Style. Plain getters return the parsed strings as they
 * are. The three color methods delegate to the Style and return the caller's fallback when no
 * style was sent.
 */
package vallelin.sdk.rest.models;

import com.google.gson.annotations.SerializedName;

public class Creative {
    /**
     * Primitive, so a creative without an id key keeps 0.
     */
    @SerializedName("id")
    private int mId;

    @SerializedName("name")
    private String mName;

    @SerializedName("type")
    private String mType;

    @SerializedName("audioUrl")
    private String mAudioUrl;

    @SerializedName("videoUrl")
    private String mVideoUrl;

    @SerializedName("imageUrl")
    private String mImageUrl;

    @SerializedName("headerText")
    private String mHeaderText;

    @SerializedName("bodyText")
    private String mBodyText;

    @SerializedName("proceedButtonText")
    private String mProceedButtonText;

    @SerializedName("proceedButtonCreative")
    private String mProceedButtonCreative;

    @SerializedName("deferButtonText")
    private String mDeferButtonText;

    @SerializedName("deferButtonCreative")
    private String mDeferButtonCreative;

    @SerializedName("backgroundedCreative")
    private String mBackgroundedCreative;

    @SerializedName("style")
    private Style mStyle;

    public String audioUrl() { return mAudioUrl; }

    public int backgroundColor(int fallback) {
        // Example: with no style key, backgroundColor(0xFF000000) returns 0xFF000000 unchanged;
        // with a style, the fallback is passed on to Style.
        return (mStyle != null) ? mStyle.backgroundColor(fallback) : fallback;
    }

    public String backgroundedCreative() { return mBackgroundedCreative; }

    public String bodyText() { return mBodyText; }

    public String deferButtonCreative() { return mDeferButtonCreative; }

    public String deferButtonText() {
        return mDeferButtonText;
    }

    public String headerText() { return mHeaderText; }

    /**
     * Any negative id collapses to -1: for example, -7 gives -1, while 0 and 12 are returned
     * unchanged.
     */
    public int id() { return (mId >= 0) ? mId : -1; }

    public String imageUrl() { return mImageUrl; }

    public String name() { return mName; }

    public int primaryColor(int fallback) {
        return (mStyle != null) ? mStyle.primaryColor(fallback) : fallback;
    }

    public String proceedButtonCreative() { return mProceedButtonCreative; }

    public String proceedButtonText() { return mProceedButtonText; }

    public int secondaryColor(int fallback) {
        return (mStyle != null) ? mStyle.secondaryColor(fallback) : fallback;
    }

    public String type() { return mType; }

    public String videoUrl() { return mVideoUrl; }
}
