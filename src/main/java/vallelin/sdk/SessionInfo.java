/*
 * Holds session settings from initialization: server URL, keys, cue URLs, skip offsets, debug flag
 * and voice config. It extends Parcelable so a session can be written to a Parcel and read back.
 */
package vallelin.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import vallelin.sdk.rest.models.XVRSpeechConfig;

public interface SessionInfo extends Parcelable {
    String getServerUrl();
    String getApiKey();
    String getAppKey();
    String getRequestKey();
    String getSessionKey();
    String getBusyCueUrl();
    String getIntroductoryCueUrl();
    String getListeningStartCueUrl();
    String getListeningEndCueUrl();
    String getRecognitionFailureCueUrl();
    String getRecognitionSuccessCueUrl();
    long getSkipOffsetMillis();
    long getInterstitialSkipOffsetMillis();
    boolean isDebugEnabled();
    XVRSpeechConfig getVoiceConfig();

    /**
     * Every parcel is read back as ParcelableSessionInfo, so what was written must follow the
     * layout of ParcelableSessionInfo.writeSessionInfo.
     */
    Parcelable.Creator<SessionInfo> CREATOR = new Parcelable.Creator() {
        @Override
        public final Object createFromParcel(Parcel source) {
            return new ParcelableSessionInfo(source);
        }

        @Override
        public final Object[] newArray(int size) {
            // Typed as SessionInfo[] so the array can hold any implementation.
            return new SessionInfo[size];
        }
    };
}
