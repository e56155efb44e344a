package vallelin.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import vallelin.sdk.rest.models.XVRSpeechConfig;

final class ParcelableSessionInfo implements SessionInfo {
    public static Parcelable.Creator<SessionInfo> CREATOR = SessionInfo.CREATOR;

    private final String sessionId;
    private final String appId;
    private final String genre, stationFormat;
    private final String deviceId;
    private final String apiKey;
    private final String adName, dfpAdUnit, dfpNetworkId;
    private final String timeZone, region;
    private final long adLengthMillis, timeoutMillis;
    private final boolean showingLatest;

    private final XVRSpeechConfig voiceConfig;

    /**
     * Field order must match the reading constructor exactly; the boolean is written as 1 or 0.
     */
    static void writeSessionInfo(SessionInfo s, Parcel parcel, int flags) {
        parcel.writeString(s.getAppId());
        parcel.writeString(s.getApiKey());
        parcel.writeString(s.getDeviceId());
        parcel.writeString(s.getSessionId());
        parcel.writeString(s.getGenre());
        parcel.writeString(s.getStationFormat());
        parcel.writeString(s.getAdName());
        parcel.writeString(s.getDfpAdUnit());
        parcel.writeString(s.getDfpNetworkId());
        parcel.writeString(s.getTimeZone());
        parcel.writeString(s.getRegion());
        parcel.writeInt(s.isShowingLatest() ? 1 : 0);
        parcel.writeLong(s.getAdLengthMillis());
        parcel.writeLong(s.getTimeoutMillis());
        parcel.writeParcelable(s.getVoiceConfig(), flags);
    }

    /**
     * Reads in the same order as writeSessionInfo; any value other than 1 reads as false.
     */
    ParcelableSessionInfo(Parcel parcel) {
        appId = parcel.readString();
        apiKey = parcel.readString();
        deviceId = parcel.readString();
        sessionId = parcel.readString();
        genre = parcel.readString();
        stationFormat = parcel.readString();
        adName = parcel.readString();
        dfpAdUnit = parcel.readString();
        dfpNetworkId = parcel.readString();
        timeZone = parcel.readString();
        region = parcel.readString();
        showingLatest = parcel.readInt() == 1;
        adLengthMillis = parcel.readLong();
        timeoutMillis = parcel.readLong();
        // The class loader is needed to recreate the voice config; a null written config reads
        // back as null.
        voiceConfig = parcel.readParcelable(XVRSpeechConfig.class.getClassLoader());
    }

    @Override
    public final String getAppId() {
        return appId;
    }

    @Override
    public final String getApiKey() {
        return apiKey;
    }

    @Override
    public final String getDeviceId() {
        return deviceId;
    }

    @Override
    public final String getSessionId() {
        return sessionId;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final boolean isShowingLatest() {
        return showingLatest;
    }

    @Override
    public final String getGenre() {
        return genre;
    }

    @Override
    public final String getStationFormat() {
        return stationFormat;
    }

    @Override
    public final String getAdName() {
        return adName;
    }

    @Override
    public final String getDfpAdUnit() {
        return dfpAdUnit;
    }

    @Override
    public final String getDfpNetworkId() {
        return dfpNetworkId;
    }

    @Override
    public final String getRegion() {
        return region;
    }

    @Override
    public final String getTimeZone() {
        return timeZone;
    }

    @Override
    public final long getAdLengthMillis() {
        return adLengthMillis;
    }

    @Override
    public final long getTimeoutMillis() {
        return timeoutMillis;
    }

    @Override
    public final XVRSpeechConfig getVoiceConfig() {
        return voiceConfig;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        writeSessionInfo(this, parcel, flags);
    }
}
