package vallelin.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import vallelin.sdk.rest.models.XVRSpeechConfig;

public interface SessionInfo extends Parcelable {
    String getAppId();
    String getApiKey();
    String getDeviceId();
    String getSessionId();
    String getGenre();
    String getStationFormat();
    String getAdName();
    String getDfpAdUnit();
    String getDfpNetworkId();
    String getRegion();
    String getTimeZone();
    long getAdLengthMillis();
    long getTimeoutMillis();
    boolean isShowingLatest();
    XVRSpeechConfig getVoiceConfig();

    /**
     * Every SessionInfo read from a parcel becomes a ParcelableSessionInfo, whatever class wrote
     * it.
     */
    Parcelable.Creator<SessionInfo> CREATOR = new Parcelable.Creator() {
        @Override
        public final Object createFromParcel(Parcel source) {
            return new ParcelableSessionInfo(source);
        }

        @Override
        public final Object[] newArray(int size) {
            return new SessionInfo[size];
        }
    };
}
