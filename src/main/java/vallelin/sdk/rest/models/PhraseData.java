/*
 * Holds one phrase entry from the server, with its keyword and list of homophones, and lets it
 * travel between Android components as a Parcelable. Gson fills the fields by name. writeToParcel
 * and the Parcel constructor must handle the same three values in the same order: phrase, keyword,
 * then homophones.
 */
package vallelin.sdk.rest.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class PhraseData implements Parcelable {
    @SerializedName("phrase")
    private String mPhrase;
    @SerializedName("keyword")
    private String mKeyword;
    @SerializedName("homophones")
    private List<String> mHomophones;

    PhraseData() {

    }

    /**
     * Reads the fields in the exact order writeToParcel writes them; reordering either side would
     * shift every value into the wrong field.
     */
    PhraseData(Parcel in) {
        mPhrase = in.readString();
        mKeyword = in.readString();
        mHomophones = new ArrayList<>();
        in.readStringList(mHomophones);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public List<String> homophones() {
        return mHomophones;
    }

    public String keyword() {
        return mKeyword;
    }

    public String phrase() {
        return mPhrase;
    }

    public boolean phraseEquals(String compare) {
        // True when both strings are null or when they are equal in a case-sensitive comparison; a
        // null phrase never equals a non-null string. Example: null compared with null is true,
        // and "Hi" compared with "hi" is false.
        return mPhrase == null && compare == null || mPhrase != null && mPhrase.equals(compare);
    }

    @Override
    public String toString() {
        return "class PhraseData {\n" +
                "  phrase: " + mPhrase + "\n" +
                "  keyword: " + mKeyword + "\n" +
                "  homophones: " + mHomophones + "\n" +
                "}\n";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPhrase);
        dest.writeString(mKeyword);
        dest.writeStringList(mHomophones);
    }

    public static final Creator<PhraseData> CREATOR = new Creator<PhraseData>() {
        @Override
        public PhraseData createFromParcel(Parcel in) {
            return new PhraseData(in);
        }

        @Override
        public PhraseData[] newArray(int size) {
            return new PhraseData[size];
        }
    };
}
