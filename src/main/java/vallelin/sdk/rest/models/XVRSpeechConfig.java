/*
 * Holds speech recognition settings read from JSON and lets Android pass them between components
 * as a Parcelable. Every numeric field is boxed, so a value missing from the JSON stays null.
 * writeToParcel turns each null into a sentinel value, and the Parcel constructor turns the
 * sentinel back into null. The constructor reads the fields in the same order they were written.
 */
package vallelin.sdk.rest.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * The XVR speech configuration.
 *
 */
public class XVRSpeechConfig implements Parcelable
{
    @SerializedName("speechStartThreshold")
    private SpeechStartThreshold mSpeechStartThreshold;
    /**
     * Boxed, so a value absent from the JSON stays null instead of defaulting to zero.
     */
    @SerializedName("confidenceThreshold")
    private Integer mConfidenceThreshold;
    @SerializedName("endingSilence")
    private Integer mEndingSilence;
    @SerializedName("maxInitialSilence")
    private Integer mMaxInitialSilence;
    @SerializedName("maxServerResponseTimeout")
    private Integer mMaxServerResponseTimeout;
    @SerializedName("maxSpeechDuration")
    private Integer mMaxSpeechDuration;
    @SerializedName("sppechAcceptanceThreshold")
    private Double mSpeechAcceptanceThreshold;

    XVRSpeechConfig() {}

    /**
     * Reads must follow writeToParcel's order exactly: the speech start threshold first, then the
     * five integers, then the double. Reordering either side shifts every later value.
     */
    XVRSpeechConfig(Parcel in)
    {
        mSpeechStartThreshold = in.readParcelable(SpeechStartThreshold.class.getClassLoader());
        mConfidenceThreshold = readIntFromParcel(in);
        mEndingSilence = readIntFromParcel(in);
        mMaxInitialSilence = readIntFromParcel(in);
        mMaxServerResponseTimeout = readIntFromParcel(in);
        mMaxSpeechDuration = readIntFromParcel(in);
        mSpeechAcceptanceThreshold = readDoubleFromParcel(in);
    }

    // Double.MIN_VALUE marks a null value in the parcel
    private static double convertParcelDouble(Double aDouble)
    {
        // Double.MIN_VALUE is the smallest positive double, not the most negative one, so a real
        // threshold of exactly that amount would come back as null.
        return (aDouble == null)? Double.MIN_VALUE : aDouble;
    }

    // Integer.MIN_VALUE marks a null value in the parcel
    private static int convertParcelInt(Integer aInt)
    {
        // Example: a null endingSilence is written as -2147483648, and readIntFromParcel turns
        // that back into null; a stored value of Integer.MIN_VALUE itself would also read back as
        // null.
        return (aInt == null)? Integer.MIN_VALUE : aInt;
    }

    private static Double readDoubleFromParcel(Parcel aParcel)
    {
        final double theDouble = aParcel.readDouble();
        return (theDouble == Double.MIN_VALUE)? null : theDouble;
    }

    private static Integer readIntFromParcel(Parcel aParcel)
    {
        final int theInt = aParcel.readInt();
        return (theInt == Integer.MIN_VALUE)? null : theInt;
    }

    public Integer confidenceThreshold()
    {
        return this.mConfidenceThreshold;
    }

    @Override
    public int describeContents()
    {
        // Zero signals that the parcel holds no file descriptors.
        return 0;
    }

    public Integer endingSilence()
    {
        return this.mEndingSilence;
    }

    public Integer maxInitialSilence()
    {
        return this.mMaxInitialSilence;
    }

    public Integer maxServerResponseTimeout()
    {
        return this.mMaxServerResponseTimeout;
    }

    public Integer maxSpeechDuration()
    {
        return this.mMaxSpeechDuration;
    }

    public Double speechAcceptanceThreshold()
    {
        return this.mSpeechAcceptanceThreshold;
    }

    public SpeechStartThreshold speechStartThreshold()
    {
        return this.mSpeechStartThreshold;
    }

    @Override
    public String toString()
    {
        return "class XVRSpeechConfig {\n" +
               "  speechStartThreshold: " + this.mSpeechStartThreshold + "\n" +
               "  confidenceThreshold: " + this.mConfidenceThreshold + "\n" +
               "  endingSilence: " + this.mEndingSilence + "\n" +
               "  maxInitialSilence: " + this.mMaxInitialSilence + "\n" +
               "  maxServerResponseTimeout: " + this.mMaxServerResponseTimeout + "\n" +
               "  maxSpeechDuration: " + this.mMaxSpeechDuration + "\n" +
               "  sppechAcceptanceThreshold: " + this.mSpeechAcceptanceThreshold + "\n" +
               "}\n";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Written through writeParcelable so that a null speech start threshold round-trips, with
        // the class loader supplied on the reading side.
        dest.writeParcelable(mSpeechStartThreshold, flags);
        dest.writeInt(convertParcelInt(mConfidenceThreshold));
        dest.writeInt(convertParcelInt(mEndingSilence));
        dest.writeInt(convertParcelInt(mMaxInitialSilence));
        dest.writeInt(convertParcelInt(mMaxServerResponseTimeout));
        dest.writeInt(convertParcelInt(mMaxSpeechDuration));
        dest.writeDouble(convertParcelDouble(mSpeechAcceptanceThreshold));
    }

    /**
     * Android finds this static field by name and uses it to rebuild instances from a Parcel
     * through the Parcel constructor.
     */
    public static Parcelable.Creator<XVRSpeechConfig> CREATOR = new Parcelable.Creator<XVRSpeechConfig>()
    {
        @Override
        public final XVRSpeechConfig createFromParcel(Parcel source)
        {
            return new XVRSpeechConfig(source);
        }

        @Override
        public final XVRSpeechConfig[] newArray(int size)
        {
            return new XVRSpeechConfig[size];
        }
    };
}
