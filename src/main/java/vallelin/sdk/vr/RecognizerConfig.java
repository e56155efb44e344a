/*
 * Holds the request key, server addresses, audio route and timing values for a recognizer, and
 * writes them to and reads them back from an Android Parcel.
 */
package vallelin.sdk.vr;

import android.os.Parcel;
import android.os.Parcelable;

public class RecognizerConfig implements Parcelable {

    String requestKey;
    String adServer;
    String xvrServer;
    public String userAudioRoute;
    public int timePeriod;
    int timeout;

    public RecognizerConfig(String requestKey, String adServer, String xvrServer) {
        this.requestKey = requestKey;
        // A null server address falls back to a built-in default, while requestKey has no default
        // and may stay null.
        this.adServer = adServer != null ? adServer : "https://adserver.example/";
        this.xvrServer = xvrServer != null ? xvrServer : "https://voice.example/stream";
        this.userAudioRoute = "";

        // Defaults: timePeriod 12000 goes to the recognizer as milliseconds, and timeout 6000 goes
        // to SpeechRecognizerBase.
        timePeriod = 12000;
        timeout = 6000;
    }

    public static final Creator<RecognizerConfig> CREATOR = new Creator<RecognizerConfig>() {
        public RecognizerConfig createFromParcel(Parcel in) {
            return new RecognizerConfig(in);
        }

        public RecognizerConfig[] newArray(int size) {
            return new RecognizerConfig[size];
        }
    };


    public RecognizerConfig(Parcel in) {
        // Fields are read in exactly the order writeToParcel writes them; changing one order
        // without the other shifts every later value.
        requestKey = in.readString();
        adServer = in.readString();
        xvrServer = in.readString();
        userAudioRoute = in.readString();
        timePeriod = in.readInt();
        timeout = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(requestKey);
        dest.writeString(adServer);
        dest.writeString(xvrServer);
        dest.writeString(userAudioRoute);
        dest.writeInt(timePeriod);
        dest.writeInt(timeout);
    }
}
