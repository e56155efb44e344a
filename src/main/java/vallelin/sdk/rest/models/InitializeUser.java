/*
 * Builds the user profile sent to the server at initialization. A Builder is filled field by field
 * through its public fields, or in one call from a UserData with user(), which also reshapes three
 * values: the keyword set becomes comma-separated text, the full name is split into first and last
 * name, and the birthday Calendar becomes a yyyy-MM-dd string. build() then copies everything into
 * an InitializeUser whose final fields Gson serializes under the names given in @SerializedName,
 * passing each string through Utils.trimString on the way.
 */
package vallelin.sdk.rest.models;

import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

import vallelin.sdk.util.Utils;
import vallelin.sdk.model.UserData;

public class InitializeUser {

    /**
     * Mutable holder whose public fields may be set directly, by user(), or both; whichever write
     * comes last wins.
     */
    public static class Builder {

        public String mCountry;
        public String mBirthday;
        public String mHomePhone;
        public String mMobilePhone;
        public String mFirstName;
        public String mLastName;
        public String mGender;
        public String mMaritalStatus;
        public String mEducation;
        public String mEthnicity;
        public String mPolitics;
        public String mCity;
        public String mZipCode;
        public String mStreetAddress;
        public String mState;
        public String mKeywords;
        public String mEmail;
        /**
         * Copied unchanged into the built object; a builder that never sets it leaves it at 0.
         */
        public int mNumberOfChildren;

        public InitializeUser build() {
            return new InitializeUser(this);
        }

        /**
         * user must be non-null, and so must its keyword collection, because its iterator is taken
         * without a check. Keywords and birthday are written only when present, so on a reused
         * builder an empty keyword set or a null birthday keeps the earlier value, while a null
         * name clears both name fields.
         */
        public Builder user(final UserData user) {
            mCountry = user.country();
            mHomePhone = user.homePhone();
            mMobilePhone = user.mobilePhone();
            mGender = user.gender();
            mMaritalStatus = user.maritalStatus();
            mEducation = user.education();
            mEthnicity = user.ethnicity();
            mPolitics = user.politics();
            mCity = user.city();
            mZipCode = user.zipCode();
            mStreetAddress = user.streetAddress();
            mState = user.state();
            mEmail = user.email();
            mNumberOfChildren = user.numberOfChildren();

            // turn the keywords set into a string which is comma separated.
            final Iterator<String> keywords = user.keywords().iterator();

            // An empty keyword set skips this block and leaves mKeywords untouched. Example:
            // keywords {a, b, c} become "a,b,c" in the set's iteration order, with no spaces
            // added.
            if (keywords.hasNext()) {
                final StringBuilder csvKeywords = new StringBuilder(keywords.next());

                while (keywords.hasNext()) {
                    csvKeywords.append(',').append(keywords.next());
                }
                mKeywords = csvKeywords.toString();
            }

            // Split the name on spaces as "first [middle] last"; a single word becomes the first name.
            final String name = user.name();

            if (name != null) {
                // Splitting on a single space means a run of spaces yields empty parts; a name
                // that is blank after trimming gives one empty part, and so an empty first name.
                final String[] parts = name.trim().split(" ");

                if (parts.length == 1) {
                    mFirstName = parts[0];
                    mLastName = null;
                }
                else {
                    // Example: "Mary Ann Smith" splits into three parts, the loop appends parts[1]
                    // so the first name is "Mary Ann", and the final part "Smith" becomes the last
                    // name.
                    final StringBuilder first = new StringBuilder(parts[0]);

                    // add the middle names to the first name
                    for (int i = 1, len = parts.length - 1; i < len; ++i) {
                        first.append(" ").append(parts[i]);
                    }
                    mFirstName = first.toString();
                    mLastName = parts[parts.length - 1];
                }
            }
            else {
                mFirstName = null;
                mLastName = null;
            }

            // The UserData birthday is a Calendar, but we want to submit in a different format.
            final Calendar birthDate = user.birthday();
            if (birthDate != null) {
                // Locale.US keeps the digits ASCII, as in the other dates sent to the server.
                mBirthday = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(birthDate.getTime());
            }
            return this;
        }
    }

    @SerializedName("country")
    public final String mCountry;

    @SerializedName("birthDate")
    public final String mBirthday;

    @SerializedName("homePhone")
    public final String mHomePhone;

    @SerializedName("mobilePhone")
    public final String mMobilePhone;

    @SerializedName("firstName")
    public final String mFirstName;

    @SerializedName("lastName")
    public final String mLastName;

    @SerializedName("gender")
    public final String mGender;

    @SerializedName("maritalStatus")
    public final String mMaritalStatus;

    @SerializedName("education")
    public final String mEducation;

    @SerializedName("ethnicity")
    public final String mEthnicity;

    @SerializedName("politics")
    public final String mPolitics;

    @SerializedName("city")
    public final String mCity;

    @SerializedName("zipCode")
    public final String mZipCode;

    @SerializedName("streetAddress")
    public final String mStreetAddress;

    @SerializedName("state")
    public final String mState;

    @SerializedName("keywords")
    public final String mKeywords;

    @SerializedName("email")
    public final String mEmail;

    /**
     * Sent under the JSON name children as a plain int, so 0 goes out when it was never set.
     */
    @SerializedName("children")
    public final int mNumberOfChildren;

    /**
     * Package-private, so callers go through Builder.build(); every string field passes through
     * Utils.trimString, while the child count is copied unchanged.
     */
    InitializeUser(final Builder builder) {
        mCountry = Utils.trimString(builder.mCountry);
        mBirthday = Utils.trimString(builder.mBirthday);
        mHomePhone = Utils.trimString(builder.mHomePhone);
        mMobilePhone = Utils.trimString(builder.mMobilePhone);
        mFirstName = Utils.trimString(builder.mFirstName);
        mLastName = Utils.trimString(builder.mLastName);
        mGender = Utils.trimString(builder.mGender);
        mMaritalStatus = Utils.trimString(builder.mMaritalStatus);
        mEducation = Utils.trimString(builder.mEducation);
        mEthnicity = Utils.trimString(builder.mEthnicity);
        mPolitics = Utils.trimString(builder.mPolitics);
        mCity = Utils.trimString(builder.mCity);
        mZipCode = Utils.trimString(builder.mZipCode);
        mStreetAddress = Utils.trimString(builder.mStreetAddress);
        mState = Utils.trimString(builder.mState);
        mKeywords = Utils.trimString(builder.mKeywords);
        mEmail = Utils.trimString(builder.mEmail);
        mNumberOfChildren = builder.mNumberOfChildren;
    }

}
