/*
 * Holds speech-start threshold values for three audio routes, each of which may be absent; Gson
 * parses them, and they pass between Android components as a Parcelable. A Parcel double cannot be
 * null, so writeToParcel stores Double.MIN_VALUE for a missing value, and the Parcel constructor
 * turns values near it back into null. The constructor reads the three doubles in the same order
 * they were written.
 */
package vallelin.sdk.rest.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class SpeechStartThreshold implements Parcelable {

    @SerializedName("defaultRoute")
    private Double mDefaultRoute = null;

    @SerializedName("MicrophoneBuiltIn")
    private Double mMicrophoneBuiltIn = null;

    @SerializedName("MicrophoneWired")
    private Double mMicrophoneWired = null;

    SpeechStartThreshold() {

    }

    // Double.MIN_VALUE in the parcel stands for a missing value.
    SpeechStartThreshold(Parcel in) {
        double defaultRouteVal = in.readDouble();
        double microphoneBuiltIn = in.readDouble();
        double microphoneWired = in.readDouble();

        // The test is a distance below 1e-8 rather than equality, so any stored value between
        // about -1e-8 and 1e-8, such as 0.0, also reads back as null.
        mDefaultRoute = Math.abs(defaultRouteVal - Double.MIN_VALUE) < 1.0e-8 ? null : defaultRouteVal;
        mMicrophoneBuiltIn = Math.abs(microphoneBuiltIn - Double.MIN_VALUE) < 1.0e-8 ? null : microphoneBuiltIn;
        mMicrophoneWired = (Math.abs(microphoneWired - Double.MIN_VALUE) < 1.0e-8) ? null : microphoneWired;
    }

    public Double defaultRoute() {
        return mDefaultRoute;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Double microphoneBuiltIn() {
        return mMicrophoneBuiltIn;
    }

    public Double microphoneWired() { return mMicrophoneWired; }

    @Override
    public String toString() {
        return "class SpeechStartThreshold {\n" +
                "  defaultRoute: " + mDefaultRoute + "\n" +
                "  MicrophoneBuiltIn: " + mMicrophoneBuiltIn + "\n" +
                "  MicrophoneWired: " + mMicrophoneWired + "\n" +
                "}\n";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the reads in the Parcel constructor: default route, built-in
        // microphone, then wired microphone.
        dest.writeDouble(mDefaultRoute == null ? Double.MIN_VALUE : mDefaultRoute);
        dest.writeDouble(mMicrophoneBuiltIn == null ? Double.MIN_VALUE : mMicrophoneBuiltIn);
        dest.writeDouble(mMicrophoneWired == null ? Double.MIN_VALUE : mMicrophoneWired);
    }

    public static Creator<SpeechStartThreshold> CREATOR = new Creator<SpeechStartThreshold>() {
        @Override
        public SpeechStartThreshold createFromParcel(Parcel source) {
            return new SpeechStartThreshold(source);
        }

        @Override
        public SpeechStartThreshold[] newArray(int size) {
            return new SpeechStartThreshold[size];
        }
    };
}
