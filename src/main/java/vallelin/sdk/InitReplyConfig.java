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

    private final String appId;
    private final String apiKey;
    private final String deviceId;

    /**
     * The reply backs every session getter except the three identifiers, so it must be non-null
     * before any of those getters is called.
     */
    public InitReplyConfig(String appId, String apiKey, String deviceId, InitializeReply reply) {
        this.reply = reply;
        this.appId = appId;
        this.apiKey = apiKey;
        this.deviceId = deviceId;
    }

    @Override public final String getAppId() { return appId; }

    @Override public final String getApiKey() { return apiKey; }

    @Override public final String getDeviceId() { return deviceId; }

    @Override public final String getSessionId() { return reply.requestKey(); }

    @Override public final int describeContents() { return 0; }

    @Override public final boolean isShowingLatest() { return reply.debugEnabled(); }

    @Override public final String getGenre() { return reply.sessionKey(); }

    @Override public final String getStationFormat() { return reply.busyCueUrl(); }

    @Override public final String getAdName() { return reply.introductoryCueUrl(); }

    @Override public final String getDfpAdUnit() { return reply.listeningStartCueUrl(); }

    @Override public final String getDfpNetworkId() { return reply.listeningEndCueUrl(); }

    @Override public final String getRegion() { return reply.recognitionFailureCueUrl(); }

    @Override public final String getTimeZone() { return reply.recognitionSuccessCueUrl(); }

    /**
     * Skip offset is scaled by 1000, e.g. an offset of 15 gives 15000 milliseconds.
     */
    @Override public final long getAdLengthMillis() { return reply.getSkipOffset() * 1000; }

    /**
     * Same scaling as the ad length, e.g. 5 becomes 5000 milliseconds.
     */
    @Override public final long getTimeoutMillis() { return reply.getInterstitialSkipOffset() * 1000; }

    @Override public final XVRSpeechConfig getVoiceConfig() { return reply.speechConfig(); }

    /**
     * Written through ParcelableSessionInfo, so the parcel layout matches every other SessionInfo
     * the shared creator reads back.
     */
    @Override public final void writeToParcel(Parcel dest, int flags) {
        ParcelableSessionInfo.writeSessionInfo(this, dest, flags);
    }
}
