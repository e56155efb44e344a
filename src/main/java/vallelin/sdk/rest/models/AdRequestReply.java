/*
 * Holds the reply to an ad request as a data object whose fields Gson fills from the JSON keys
 * named in each SerializedName annotation. Callers read it through accessor methods; there are no
 * setters. Boxed fields stay null when their key is missing, and the opt methods turn that null
 * into a fallback the caller supplies. The list accessors replace a missing list with an empty
 * one, while the has methods answer presence questions by reading the raw fields.
 */
package vallelin.sdk.rest.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class AdRequestReply {
    /**
     * Stays null when the JSON has no actions key; adRequestActions() then swaps in an empty list,
     * while hasAdRequestActions() reads this field directly.
     */
    @SerializedName("actions")
    private List<AdRequestAction> mActions;

    @SerializedName("requestKey")
    private String mRequestKey;

    /**
     * Boxed so an absent success key stays null instead of reading as false; optSuccess supplies
     * the caller's default in that case.
     */
    @SerializedName("success")
    private Boolean mSuccess;

    @SerializedName("duration")
    private Integer mDuration;

    @SerializedName("adEnabled")
    private Boolean mAdEnabled;

    @SerializedName("debugEnabled")
    private Boolean mDebugEnabled;

    /**
     * Primitive, so a reply without a skipOffset key leaves it at 0 rather than null, and there is
     * no opt accessor for it.
     */
    @SerializedName("skipOffset")
    private int mSkipOffset;

    @SerializedName("interstitialSkipOffset")
    private int mInterstitialSkipOffset;

    @SerializedName("adType")
    private String mAdType;

    @SerializedName("moreInfoAlias")
    private String mMoreInfoAlias;

    @SerializedName("nowPlayingText")
    private String mNowPlayingText;

    @SerializedName("scrollingText")
    private String mScrollingText;

    @SerializedName("targetUrl")
    private String mTargetUrl;

    @SerializedName("pixelTrackingUrl")
    private String mPixelTrackingUrl;

    @SerializedName("adName")
    private String mAdName;

    @SerializedName("adId")
    private String mAdId;

    //  transitional sounds
    @SerializedName("busyCueUrl")
    private String mBusyCueUrl;

    @SerializedName("introductoryCueUrl")
    private String mIntroductoryCueUrl;

    @SerializedName("listeningStartCueUrl")
    private String mListeningStartCueUrl;

    @SerializedName("listeningEndCueUrl")
    private String mListeningEndCueUrl;

    @SerializedName("recognitionFailureCueUrl")
    private String mRecognitionFailureCueUrl;

    @SerializedName("recognitionSuccessCueUrl")
    private String mRecognitionSuccessCueUrl;

    @SerializedName("accountName")
    private String mAccountName;

    @SerializedName("campaignName")
    private String mCampaignName;

    @SerializedName("imageUrl")
    private String mImageUrl;

    @SerializedName("moreInfoUrl")
    private String mMoreInfoUrl;

    @SerializedName("promptUrl")
    private String mPromptUrl;

    @SerializedName("rawPromptUrl")
    private String mRawPromptUrl;

    @SerializedName("stitchedPromptAudioUrl")
    private String mStitchedPromptAudioUrl;

    @SerializedName("rawMoreInfoUrl")
    private String mRawMoreInfoUrl;

    @SerializedName("stitchedMoreInfoAudioUrl")
    private String mStitchedMoreInfoAudioUrl;

    @SerializedName("phrases")
    private List<PhraseData> mPhrases;

    @SerializedName("errorMessage")
    private String mErrorMessage;

    @SerializedName("errorCode")
    private String mErrorCode;

    @SerializedName("deviceConfiguration")
    private DeviceConfiguration mDeviceConfiguration;

    private static boolean exists(String check)
    {
        // Treats null, empty or whitespace-only text and the literal word null in any letter case
        // as absent; for example null, "  " and "NULL" give false, while "menu" gives true.
        return (check != null && !check.trim().isEmpty() && !check.equalsIgnoreCase("null"));
    }

    public String accountName() {
        return mAccountName;
    }

    public Boolean adEnabled() {
        return mAdEnabled;
    }

    public String adId() {
        return mAdId;
    }

    public String adName() {
        return mAdName;
    }

    public List<AdRequestAction> adRequestActions() {
        // Lazily stores an empty list so callers never get null; the same list object is returned
        // on later calls, so anything added to it is kept in this reply.
        if (mActions == null)
            mActions = new ArrayList<>(0);

        return mActions;
    }

    public String adType() {
        return mAdType;
    }

    public String busyCueUrl() {
        return mBusyCueUrl;
    }

    public String campaignName() {
        return mCampaignName;
    }

    public Boolean debugEnabled() {
        return mDebugEnabled;
    }

    public DeviceConfiguration deviceConfiguration() {
        return mDeviceConfiguration;
    }

    public Integer duration() {
        return mDuration;
    }

    public String errorCode() {
        return mErrorCode;
    }

    public String errorMessage() {
        return mErrorMessage;
    }

    public boolean hasAdRequestActions() {
        // Checks the field rather than calling adRequestActions(), so it returns false both when
        // the key was missing and when the list was sent empty, and it never allocates.
        return (mActions != null && !mActions.isEmpty());
    }

    public boolean hasMoreInfoAlias() {
        // Uses exists, so an alias sent as blank text or as the word null counts as missing even
        // though moreInfoAlias() still returns that text.
        return exists(mMoreInfoAlias);
    }

    public boolean hasMoreInfoUrl() {
        return exists(mMoreInfoUrl);
    }

    public String imageUrl() {
        return mImageUrl;
    }

    public int interstitialSkipOffset() {
        return mInterstitialSkipOffset;
    }

    public String introductoryCueUrl() {
        return mIntroductoryCueUrl;
    }

    public String listeningEndCueUrl() {
        return mListeningEndCueUrl;
    }

    public String listeningStartCueUrl() {
        return mListeningStartCueUrl;
    }

    public String moreInfoAlias() {
        return mMoreInfoAlias;
    }

    public String moreInfoUrl() {
        return mMoreInfoUrl;
    }

    public String nowPlayingText() {
        return mNowPlayingText;
    }

    public boolean optAdEnabled(boolean fallback) {
        // Unboxes only when the key was present; for example, with no adEnabled in the JSON,
        // optAdEnabled(true) returns true, whereas adEnabled() returns null.
        return (mAdEnabled != null) ? mAdEnabled : fallback;
    }

    public String optAdType(String fallback) {
        return (mAdType != null) ? mAdType : fallback;
    }

    public boolean optDebugEnabled(boolean fallback) {
        return (mDebugEnabled != null) ? mDebugEnabled : fallback;
    }

    public int optDuration(int fallback) {
        // Example: a reply without duration gives optDuration(30) = 30, while one with duration 15
        // gives 15 whatever the fallback is.
        return (mDuration != null) ? mDuration : fallback;
    }

    public boolean optSuccess(boolean defaultSuccess) {
        return (mSuccess != null) ? mSuccess : defaultSuccess;
    }

    public List<PhraseData> phrases() {
        // Same lazy empty-list rule as adRequestActions(), so phrases() never returns null and
        // later calls share one list.
        if (mPhrases == null)
            mPhrases = new ArrayList<>(0);

        return mPhrases;
    }

    public String pixelTrackingUrl() {
        return mPixelTrackingUrl;
    }

    public String promptUrl() {
        return mPromptUrl;
    }

    public String rawMoreInfoUrl() {
        return mRawMoreInfoUrl;
    }

    public String rawPromptUrl() {
        return mRawPromptUrl;
    }

    public String recognitionFailureCueUrl() {
        return mRecognitionFailureCueUrl;
    }

    public String recognitionSuccessCueUrl() {
        return mRecognitionSuccessCueUrl;
    }

    public String requestKey() {
        return mRequestKey;
    }

    public String scrollingText() {
        return mScrollingText;
    }

    public int skipOffset() {
        return mSkipOffset;
    }

    public String stitchedMoreInfoAudioUrl() {
        return mStitchedMoreInfoAudioUrl;
    }

    public String stitchedPromptAudioUrl() {
        return mStitchedPromptAudioUrl;
    }

    public Boolean success() {
        return mSuccess;
    }

    public String targetUrl() {
        return mTargetUrl;
    }

    /**
     * Package-private no-argument constructor, so code outside this package cannot create replies
     * directly; Gson can use it to instantiate the object before setting fields by reflection.
     */
    AdRequestReply() {}

    @Override
    public String toString() {
        // Builds a multi-line debug dump that prints only some fields; adEnabled, skipOffset,
        // interstitialSkipOffset, the two stitched audio URLs and deviceConfiguration do not
        // appear in it.
        StringBuilder sb = new StringBuilder();
        sb.append("class AdRequestReply {\n");

        // Reads the raw field, so an absent list prints as null until adRequestActions() or
        // phrases() has replaced it with an empty one, after which it prints [].
        sb.append("  actions: ").append(mActions).append("\n");
        sb.append("  requestKey: ").append(mRequestKey).append("\n");
        sb.append("  duration: ").append(mDuration).append("\n");
        sb.append("  debugEnabled: ").append(mDebugEnabled).append("\n");
        sb.append("  adType: ").append(mAdType).append("\n");
        sb.append("  moreInfoAlias: ").append(mMoreInfoAlias).append("\n");
        sb.append("  nowPlayingText: ").append(mNowPlayingText).append("\n");
        sb.append("  scrollingText: ").append(mScrollingText).append("\n");
        sb.append("  targetUrl: ").append(mTargetUrl).append("\n");
        sb.append("  pixelTrackingUrl: ").append(mPixelTrackingUrl).append("\n");
        sb.append("  adName: ").append(mAdName).append("\n");
        sb.append("  adId: ").append(mAdId).append("\n");

        sb.append("  busyCueUrl: ").append(mBusyCueUrl).append("\n");
        sb.append("  introductoryCueUrl: ").append(mIntroductoryCueUrl).append("\n");
        sb.append("  listeningStartCueUrl: ").append(mListeningStartCueUrl).append("\n");
        sb.append("  listeningEndCueUrl: ").append(mListeningEndCueUrl).append("\n");
        sb.append("  recognitionFailureCueUrl: ").append(mRecognitionFailureCueUrl).append("\n");
        sb.append("  recognitionSuccessCueUrl: ").append(mRecognitionSuccessCueUrl).append("\n");

        sb.append("  accountName: ").append(mAccountName).append("\n");
        sb.append("  campaignName: ").append(mCampaignName).append("\n");
        sb.append("  imageUrl: ").append(mImageUrl).append("\n");
        sb.append("  moreInfoUrl: ").append(mMoreInfoUrl).append("\n");
        sb.append("  promptUrl: ").append(mPromptUrl).append("\n");
        sb.append("  rawPromptUrl: ").append(mRawPromptUrl).append("\n");
        sb.append("  rawMoreInfoUrl: ").append(mRawMoreInfoUrl).append("\n");

        sb.append("  phrases: ").append(mPhrases).append("\n");
        sb.append("  success: ").append(mSuccess).append("\n");
        sb.append("  errorMessage: ").append(mErrorMessage).append("\n");
        sb.append("  errorCode: ").append(mErrorCode).append("\n");

        sb.append("}\n");
        return sb.toString();
    }
}
