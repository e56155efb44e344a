/*
 * Read-only Gson model for one action. Each field is filled from the JSON key in its
 * SerializedName and exposed through a getter, and keys absent from the JSON leave the field at
 * null. There are no setters or constructors, so only deserialization sets values.
 */
package vallelin.sdk.rest.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AdRequestAction {
    @SerializedName("actionType")
    private String              actionType                 = null;
    @SerializedName("audioUrl")
    private String audioUrl   = null;
    @SerializedName("twilioCallerIdNumber")
    private String twilioCallerIdNumber = null;
    /**
     * Serialized as callPhoneNumber but read through phoneNumber(), not through a getter named
     * after the field.
     */
    @SerializedName("callPhoneNumber")
    private String              callPhoneNumber         = null;
    /**
     * Android and iOS variants arrive as separate keys and both are kept; nothing in this class
     * chooses between them.
     */
    @SerializedName("customClassAndroid")
    private String customClassAndroid        = null;
    @SerializedName("customClassIos")
    private String customClassIos            = null;
    @SerializedName("customData")
    private String customData                = null;
    @SerializedName("customPhrase")
    private String customPhrase        = null;
    @SerializedName("downloadUrlAndroid")
    private String downloadUrlAndroid        = null;
    @SerializedName("downloadUrlIos")
    private String downloadUrlIos            = null;
    @SerializedName("gotoUrl")
    private String gotoUrl                  = null;
    @SerializedName("notificationMessage")
    private String notificationMessage      = null;
    /**
     * Null rather than empty when the JSON has no pollChoices key, so callers must check before
     * iterating.
     */
    @SerializedName("pollChoices")
    private List<String>        pollChoices               = null;
    @SerializedName("trailingBackgroundAudioUrl")
    private String trailingBackgroundAudioUrl = null;
    @SerializedName("trailingForegroundAudioUrl")
    private String trailingForegroundAudioUrl = null;

    /**
     * actionType is a free string; no enum or check limits its values here.
     */
    public String actionType() {
        return actionType;
    }

    public String audioUrl() {
        return audioUrl;
    }

    public String customClassAndroid() {
        return customClassAndroid;
    }

    public String customClassIos() {
        return customClassIos;
    }

    public String customData() {
        return customData;
    }

    public String customPhrase() {
        return customPhrase;
    }

    public String downloadUrlAndroid() {
        return downloadUrlAndroid;
    }

    public String downloadUrlIos() {
        return downloadUrlIos;
    }

    public String gotoUrl() {
        return gotoUrl;
    }

    public String notificationMessage() {
        return notificationMessage;
    }

    public String phoneNumber() {
        return callPhoneNumber;
    }

    /**
     * Returns the deserialized list itself, not a copy.
     */
    public List<String> pollChoices() {
        return pollChoices;
    }

    public String trailingBackgroundAudioUrl() {
        return trailingBackgroundAudioUrl;
    }

    public String trailingForegroundAudioUrl() {
        return trailingForegroundAudioUrl;
    }

    public String twilioCallerIdNumber() {
        return twilioCallerIdNumber;
    }

    /**
     * Prints all fifteen fields, one per line, in an order unlike the declarations. Absent values
     * appear as the word null.
     */
    @Override
    public String toString()  {
        return "class AdRequestAction {\n" +
                "  audioUrl: " + audioUrl + "\n" +
                "  trailingBackgroundAudioUrl: " + trailingBackgroundAudioUrl + "\n" +
                "  trailingForegroundAudioUrl: " + trailingForegroundAudioUrl + "\n" +
                "  twilioCallerIdNumber: " + twilioCallerIdNumber + "\n" +
                "  actionType: " + actionType + "\n" +
                "  callPhoneNumber: " + callPhoneNumber + "\n" +
                "  customClassAndroid: " + customClassAndroid + "\n" +
                "  customClassIos: " + customClassIos + "\n" +
                "  customData: " + customData + "\n" +
                "  customPhrase: " + customPhrase + "\n" +
                "  downloadUrlAndroid: " + downloadUrlAndroid + "\n" +
                "  downloadUrlIos: " + downloadUrlIos + "\n" +
                "  gotoUrl: " + gotoUrl + "\n" +
                "  notificationMessage: " + notificationMessage + "\n" +
                "  pollChoices: " + pollChoices + "\n" +
                "}\n";
    }
}
