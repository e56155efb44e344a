package vallelin.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import vallelin.sdk.rest.models.InitializeReply;
import vallelin.sdk.rest.models.XVRSpeechConfig;

/**
 * Session information backed by an InitializeReply and the identifiers it was requested with.
 */
final class InitReplyConfig implements SessionInfo {
    /**
     * Parceling goes through the shared SessionInfo creator, so unparceling yields whatever that
     * creator builds, not an InitReplyConfig.
     */
    public static final Parcelable.Creator<SessionInfo> CREATOR = SessionInfo.CREATOR;
    private final InitializeReply reply;

    private final String serverUrl;
    private final String apiKey;
    private final String appKey;

    /**
     * The reply backs every session getter except the server URL and the two keys, so it must be
     * non-null before any of those getters is called.
     */
    public InitReplyConfig(String serverUrl, String apiKey, String appKey, InitializeReply reply) {
        this.reply = reply;
        this.serverUrl = serverUrl;
        this.apiKey = apiKey;
        this.appKey = appKey;
    }

    @Override public final String getServerUrl() { return serverUrl; }

    @Override public final String getApiKey() { return apiKey; }

    @Override public final String getAppKey() { return appKey; }

    @Override public final String getRequestKey() { return reply.requestKey(); }

    @Override public final int describeContents() { return 0; }

    @Override public final boolean isDebugEnabled() { return reply.debugEnabled(); }

    @Override public final String getSessionKey() { return reply.sessionKey(); }

    @Override public final String getBusyCueUrl() { return reply.busyCueUrl(); }

    @Override public final String getIntroductoryCueUrl() { return reply.introductoryCueUrl(); }

    @Override public final String getListeningStartCueUrl() { return reply.listeningStartCueUrl(); }

    @Override public final String getListeningEndCueUrl() { return reply.listeningEndCueUrl(); }

    @Override public final String getRecognitionFailureCueUrl() { return reply.recognitionFailureCueUrl(); }

    @Override public final String getRecognitionSuccessCueUrl() { return reply.recognitionSuccessCueUrl(); }

    /**
     * Skip offset is scaled by 1000, e.g. an offset of 15 gives 15000 milliseconds.
     */
    @Override public final long getSkipOffsetMillis() { return reply.getSkipOffset() * 1000; }

    /**
     * Same scaling as the skip offset, e.g. 5 becomes 5000 milliseconds.
     */
    @Override public final long getInterstitialSkipOffsetMillis() { return reply.getInterstitialSkipOffset() * 1000; }

    @Override public final XVRSpeechConfig getVoiceConfig() { return reply.speechConfig(); }

    /**
     * Written through ParcelableSessionInfo, so the parcel layout matches every other SessionInfo
     * the shared creator reads back.
     */
    @Override public final void writeToParcel(Parcel dest, int flags) {
        ParcelableSessionInfo.writeSessionInfo(this, dest, flags);
    }
}
