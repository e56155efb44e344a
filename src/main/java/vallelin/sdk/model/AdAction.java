package vallelin.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import vallelin.sdk.util.Utils;

/**
 * A container class to show all that is known about an {@link Advertisement}
 * after the user takes any kind of action, from engagement to ActionType activation.
 */
public class AdAction implements Parcelable {
    private ActionType actionType;
    private String numberString;
    private String skypeURL;
    private String webURLString;
    private String installString;
    private String trailingAudioUrl;
    private String customData;

    /**
     * Create a new AdAction to bundle ActionType information together.
     *
     * @param type the type of action to start with
     */
    public AdAction(ActionType type) {
        // Copies the type so later changes, for example through updateWithPhraseData, do not touch
        // the shared ActionType constants.
        actionType = new ActionType(type);
    }

    /**
     * The field order must match writeToParcel exactly.
     */
    AdAction(Parcel in) {
        actionType = in.readParcelable(ActionType.class.getClassLoader());
        numberString = in.readString();
        skypeURL = in.readString();
        webURLString = in.readString();
        installString = in.readString();
        trailingAudioUrl = in.readString();
        customData = in.readString();
    }

    /**
     * The actual action of the advertisement.
     *
     * @return Action type associated with the utterance.
     */
    public ActionType getActionType() {
        return actionType;
    }

    public String getNumberString() {
        return numberString;
    }

    public String getSkypeURL() {
        return skypeURL;
    }

    public String getInstallString() {
        return installString;
    }

    /**
     * The information about the target URL, should it be opened in a web browser. This will not be
     * opened for you, merely provides the information.
     *
     * @return The Web URL String, if available.
     */
    public String getWebURLString() {
        return webURLString;
    }

    /**
     * Returns a link to play at the end of this ad for the user.
     *
     * @return A URL to playable audio, if available.
     */
    public String getTrailingAudioUrl() {
        return trailingAudioUrl;
    }

    public void setNumberString(String numberString) {
        this.numberString = numberString;
    }

    public void setSkypeURL(String skypeURL) {
        this.skypeURL = skypeURL;
    }

    public void setWebURLString(String webURLString) {
        this.webURLString = webURLString;
    }

    public void setInstallString(String installString) {
        this.installString = installString;
    }

    public void setTrailingAudioUrl(String trailingAudioUrl) {
        this.trailingAudioUrl = trailingAudioUrl;
    }

    /**
     * Get any additional custom data associated with a CUSTOM action.
     *
     * @return The custom data, if available.
     */
    public String getCustomData() {
        return customData;
    }

    public void setCustomData(String customData) {
        this.customData = customData;
    }

    /**
     * Does this ad action have trailing audio?
     *
     * @return True if the action has a valid trailing audio URL, false if not.
     */
    public boolean hasTrailingAudio() {
        // False for null or malformed URLs, so a non-null string is not enough for this to return
        // true.
        return URLUtil.isValidUrl(trailingAudioUrl);
    }

    /**
     * Compares names only and ignores case, so a customised copy of CALL still counts as CALL.
     * Returns false if either side is null. Assumes the type has a non-null name.
     */
    public boolean isActionType(ActionType otherActionType) {
        return actionType != null && otherActionType != null && actionType.getName().equalsIgnoreCase(otherActionType.getName());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof AdAction)) {
            return false;
        }

        if (obj != this) {
            AdAction other = (AdAction) obj;
            return Utils.isEqual(actionType, other.actionType) &&
                    Utils.isEqual((Object) numberString, (Object) other.numberString) &&
                    Utils.isEqual((Object) skypeURL, (Object) other.skypeURL) &&
                    Utils.isEqual((Object) webURLString, (Object) other.webURLString) &&
                    Utils.isEqual((Object) installString, (Object) other.installString) &&
                    Utils.isEqual((Object) trailingAudioUrl, (Object) other.trailingAudioUrl) &&
                    Utils.isEqual((Object) customData, (Object) other.customData);
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Throws if actionType is null; the public constructor always sets it. Null strings add 1
        // times their factor rather than 0.
        int hc = actionType.hashCode() * 13
                + (numberString != null ? numberString.hashCode() : 1) * 3
                + (skypeURL != null ? skypeURL.hashCode() : 1) * 17
                + (webURLString != null ? webURLString.hashCode() : 1) * 23
                + (installString != null ? installString.hashCode() : 1) * 7;
        return (trailingAudioUrl != null ? trailingAudioUrl.hashCode() : 1) * 23 + hc
                + (customData != null ? customData.hashCode() : 1) * 31;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(actionType, flags);
        dest.writeString(numberString);
        dest.writeString(skypeURL);
        dest.writeString(webURLString);
        dest.writeString(installString);
        dest.writeString(trailingAudioUrl);
        dest.writeString(customData);
    }

    public static final Creator<AdAction> CREATOR = new Creator<AdAction>() {
        @Override
        public AdAction createFromParcel(Parcel source) {
            return new AdAction(source);
        }

        @Override
        public AdAction[] newArray(int size) {
            return new AdAction[size];
        }
    };
}
