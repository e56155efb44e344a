/*
 * Keeps session settings read from a Parcel. writeSessionInfo writes any SessionInfo in a fixed
 * order, and the Parcel constructor reads the values back in that same order. As a result, every
 * implementation written this way comes back as this class through SessionInfo.CREATOR.
 */
package vallelin.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import vallelin.sdk.rest.models.XVRSpeechConfig;

final class ParcelableSessionInfo implements SessionInfo {
    /**
     * Delegates to the interface's creator, which builds this class from the parcel.
     */
    public static Parcelable.Creator<SessionInfo> CREATOR = SessionInfo.CREATOR;

    private final String requestKey;
    private final String serverUrl;
    private final String sessionKey, busyCueUrl;
    private final String appKey;
    private final String apiKey;
    private final String introductoryCueUrl, listeningStartCueUrl, listeningEndCueUrl;
    private final String recognitionSuccessCueUrl, recognitionFailureCueUrl;
    private final long skipOffsetMillis, interstitialSkipOffsetMillis;
    private final boolean debugEnabled;

    private final XVRSpeechConfig voiceConfig;

    /**
     * This order is the layout: server URL, API key, app key, request key and session key, then
     * six cue URLs, the debug flag, two skip offsets and the voice config. A field added or moved
     * here must change the constructor the same way, or every later value is read from the wrong
     * position.
     */
    static void writeSessionInfo(SessionInfo s, Parcel parcel, int flags) {
        parcel.writeString(s.getServerUrl());
        parcel.writeString(s.getApiKey());
        parcel.writeString(s.getAppKey());
        parcel.writeString(s.getRequestKey());
        parcel.writeString(s.getSessionKey());
        parcel.writeString(s.getBusyCueUrl());
        parcel.writeString(s.getIntroductoryCueUrl());
        parcel.writeString(s.getListeningStartCueUrl());
        parcel.writeString(s.getListeningEndCueUrl());
        parcel.writeString(s.getRecognitionSuccessCueUrl());
        parcel.writeString(s.getRecognitionFailureCueUrl());
        // Written as 1 or 0, since the reader compares against 1.
        parcel.writeInt(s.isDebugEnabled() ? 1 : 0);
        parcel.writeLong(s.getSkipOffsetMillis());
        parcel.writeLong(s.getInterstitialSkipOffsetMillis());
        // The flags are passed unchanged to the nested voice config.
        parcel.writeParcelable(s.getVoiceConfig(), flags);
    }

    /**
     * Reads each value in exactly the order writeSessionInfo writes it.
     */
    ParcelableSessionInfo(Parcel parcel) {
        serverUrl = parcel.readString();
        apiKey = parcel.readString();
        appKey = parcel.readString();
        requestKey = parcel.readString();
        sessionKey = parcel.readString();
        busyCueUrl = parcel.readString();
        introductoryCueUrl = parcel.readString();
        listeningStartCueUrl = parcel.readString();
        listeningEndCueUrl = parcel.readString();
        recognitionSuccessCueUrl = parcel.readString();
        recognitionFailureCueUrl = parcel.readString();
        // Any value other than 1 reads as false.
        debugEnabled = parcel.readInt() == 1;
        skipOffsetMillis = parcel.readLong();
        interstitialSkipOffsetMillis = parcel.readLong();
        // Uses XVRSpeechConfig's class loader to resolve the nested parcelable's class.
        voiceConfig = parcel.readParcelable(XVRSpeechConfig.class.getClassLoader());
    }

    @Override
    public final String getServerUrl() {
        return serverUrl;
    }

    @Override
    public final String getApiKey() {
        return apiKey;
    }

    @Override
    public final String getAppKey() {
        return appKey;
    }

    @Override
    public final String getRequestKey() {
        return requestKey;
    }

    @Override
    public final int describeContents() {
        // 0 means the parcel holds no special objects such as file descriptors.
        return 0;
    }

    @Override
    public final boolean isDebugEnabled() {
        return debugEnabled;
    }

    @Override
    public final String getSessionKey() {
        return sessionKey;
    }

    @Override
    public final String getBusyCueUrl() {
        return busyCueUrl;
    }

    @Override
    public final String getIntroductoryCueUrl() {
        return introductoryCueUrl;
    }

    @Override
    public final String getListeningStartCueUrl() {
        return listeningStartCueUrl;
    }

    @Override
    public final String getListeningEndCueUrl() {
        return listeningEndCueUrl;
    }

    @Override
    public final String getRecognitionFailureCueUrl() {
        return recognitionFailureCueUrl;
    }

    @Override
    public final String getRecognitionSuccessCueUrl() {
        return recognitionSuccessCueUrl;
    }

    @Override
    public final long getSkipOffsetMillis() {
        return skipOffsetMillis;
    }

    @Override
    public final long getInterstitialSkipOffsetMillis() {
        return interstitialSkipOffsetMillis;
    }

    @Override
    public final XVRSpeechConfig getVoiceConfig() {
        return voiceConfig;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // Delegates so this class and every other SessionInfo share one parcel layout.
        writeSessionInfo(this, parcel, flags);
    }
}
