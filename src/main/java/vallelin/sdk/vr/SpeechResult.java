package vallelin.sdk.vr;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Results from speech recognition are stored in this class
 */
public class SpeechResult implements Parcelable {
    private final String mSentence;
    private final int mConfidence;

    /**
     * Fields are read in the same order writeToParcel writes them; the two methods must change
     * together or a round trip swaps values.
     */
    SpeechResult(Parcel in) {
        mSentence = in.readString();
        mConfidence = in.readInt();
    }


    /**
     * The sentence is stored as given, so null is kept; the confidence scale is whatever the
     * recognizer reported.
     */
    public SpeechResult(String sentence, int confidence) {
        mSentence = sentence;
        mConfidence = confidence;
    }


    public static final Creator<SpeechResult> CREATOR = new Creator<SpeechResult>() {
        public SpeechResult createFromParcel(Parcel in) {
            return new SpeechResult(in);
        }

        public SpeechResult[] newArray(int size) {
            return new SpeechResult[size];
        }
    };


    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mSentence);
        dest.writeInt(mConfidence);
    }

    /**
     * Sentence parsed during recognition
     *
     * @return a {@link String} representation of what was spoken
     */
    public String sentence() {
        return mSentence;
    }

    /**
     * Confidence value of the speech processed.
     *
     * @return the confidence reported for this result
     */
    public int confidence() {
        return mConfidence;
    }
}
