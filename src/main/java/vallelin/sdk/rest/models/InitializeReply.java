/*
 * Holds the server's reply to an initialize call, filled by Gson from the JSON keys named in each
 * @SerializedName. Most accessors return the parsed field as it is. A few settings come from the
 * clientConfigurationOverrides list instead: a private lookup scans that list by name, and the
 * typed getters turn the text it finds into an int, a boolean or a URL, with a fallback when the
 * entry is missing.
 */
package vallelin.sdk.rest.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class InitializeReply {

    /**
     * Override names looked up in clientConfigurationOverrides; they are matched with equals, so
     * letter case must agree exactly.
     */
    private static final String REMOTE_LOGGING = "remoteLogging";
    private static final String REMOTE_LOGGING_URL = "remoteLoggingUrl";
    private static final String INTERSTITIAL_SKIP_OFFSET = "interstitialSkipOffset";
    private static final String SKIP_OFFSET = "skipOffset";


    @SerializedName("debugEnabled")
    private Boolean mDebugEnabled;

    @SerializedName("clientConfigurationOverrides")
    private List<ConfigValue> mClientConfigurationOverrides;

    @SerializedName("sessionKey")
    private String mSessionKey;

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

    @SerializedName("speechConfig")
    private XVRSpeechConfig mSpeechConfig;

    @SerializedName("errorMessage")
    private String mErrorMessage;

    @SerializedName("errorCode")
    private String mErrorCode;

    @SerializedName("success")
    private Boolean mSuccess;

    @SerializedName("requestKey")
    private String mRequestKey;

    /**
     * Private no-argument constructor, so instances come from Gson's reflection rather than from
     * callers, and any field may be null when its key was absent from the JSON.
     */
    private InitializeReply() {

    }

    // The last override with a matching name wins.
    private ConfigValue getConfigValueForKey(String key) {
        // The loop runs to the end of the list instead of stopping at the first hit, which is what
        // gives a later duplicate priority; a null list or no match yields null. Example:
        // overrides [skipOffset=5, skipOffset=8] give the entry holding 8.
        ConfigValue value = null;

        if (mClientConfigurationOverrides != null) {
            for (ConfigValue item : mClientConfigurationOverrides) {
                if (item.name().equals(key)) {
                    value = item;
                }
            }
        }

        return value;
    }


    private int getIntValue(String forKey) {
        // -1 is the result when the key is missing or its value is null. A present value must be
        // decimal integer text: "15" gives 15, while "15s" or "" makes Integer.parseInt throw
        // NumberFormatException to the caller.
        int ret = -1;

        ConfigValue offset = getConfigValueForKey(forKey);

        if (offset != null && offset.value() != null) {
            ret = Integer.parseInt(offset.value());
        }

        return ret;
    }


    public String busyCueUrl() {
        return mBusyCueUrl;
    }

    public List<ConfigValue> clientConfigurationOverrides() {
        return mClientConfigurationOverrides;
    }

    public boolean debugEnabled() {
        // A missing debugEnabled key reads as false rather than null.
        return (mDebugEnabled != null) ? mDebugEnabled : false;
    }

    public String errorCode() {
        return mErrorCode;
    }

    public String errorMessage() {
        return mErrorMessage;
    }

    /**
     * Value of the interstitialSkipOffset override, or -1 when it is absent; getIntValue holds the
     * parsing rules.
     */
    public int getInterstitialSkipOffset() {
        return getIntValue(INTERSTITIAL_SKIP_OFFSET);
    }

    public boolean getRemoteLoggingEnabled() {
        boolean enabled = false;
        ConfigValue value;

        value = getConfigValueForKey(REMOTE_LOGGING);

        if (value != null) {
            String booleanString = value.value();
            // Accepts 1, yes, true or on in any letter case; anything else, including a null
            // value, leaves remote logging off. Example: "TRUE" enables it, "enabled" does not.
            if ("1".equalsIgnoreCase(booleanString) || "yes".equalsIgnoreCase(booleanString) || "true".equalsIgnoreCase(booleanString) || "on".equalsIgnoreCase(booleanString)) {
                enabled = true;
            }
        }

        return enabled;
    }

    /**
     * Returns the raw text of the remoteLoggingUrl override, or null when the override is missing;
     * the URL is not checked.
     */
    public String getRemoteLoggingUrl() {
        String url = null;

        ConfigValue value = getConfigValueForKey(REMOTE_LOGGING_URL);
        if (value != null) {
            url = value.value();
        }

        return url;
    }

    public int getSkipOffset() {
        return getIntValue(SKIP_OFFSET);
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

    public String recognitionFailureCueUrl() {
        return mRecognitionFailureCueUrl;
    }

    public String recognitionSuccessCueUrl() {
        return mRecognitionSuccessCueUrl;
    }

    public String requestKey() {
        return mRequestKey;
    }

    public String sessionKey() {
        return mSessionKey;
    }

    public XVRSpeechConfig speechConfig() {
        return mSpeechConfig;
    }

    /**
     * Unlike debugEnabled, success is returned boxed, so callers must handle null when the key was
     * absent.
     */
    public Boolean success() {
        return mSuccess;
    }

    @Override
    public String toString() {
        return "class InitializeReply {\n" +
                "  debugEnabled: " + mDebugEnabled + "\n" +
                "  clientConfigurationOverrides: " + mClientConfigurationOverrides + "\n" +
                "  sessionKey: " + mSessionKey + "\n" +
                "  busyCueUrl: " + mBusyCueUrl + "\n" +
                "  introductoryCueUrl: " + mIntroductoryCueUrl + "\n" +
                "  listeningStartCueUrl: " + mListeningStartCueUrl + "\n" +
                "  listeningEndCueUrl: " + mListeningEndCueUrl + "\n" +
                "  recognitionFailureCueUrl: " + mRecognitionFailureCueUrl + "\n" +
                "  recognitionSuccessCueUrl: " + mRecognitionSuccessCueUrl + "\n" +
                "  speechConfig: " + mSpeechConfig + "\n" +
                "  errorMessage: " + mErrorMessage + "\n" +
                "  errorCode: " + mErrorCode + "\n" +
                "  success: " + mSuccess + "\n" +
                "}\n";
    }
}
