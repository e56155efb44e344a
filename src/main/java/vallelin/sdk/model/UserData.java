/*
 * Holds optional profile details about one user, collected through the nested Builder and turned
 * into a UserData by build(). Each builder setter stores one value and returns the same builder,
 * so calls can be chained before build(). The constructor then copies every builder field across
 * by reference. UserData itself offers only getters, so its fields cannot be reassigned after
 * construction. The keyword list and the Calendar, however, are the same objects the builder
 * holds. Any field left unset stays null, except the child count, which stays 0.
 */
package vallelin.sdk.model;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Data about a specific user. Instances of this class should
 * be obtained via the builder.
 */
public class UserData 
{
    private String mCountry;

    private Calendar mBirthday;

    private String mHomePhone;
    private String mMobilePhone;

    private String mName;
    private String mGender;
    private String mMaritalStatus;
    private String mEducation;
    private String mEthnicity;
    private String mPolitics;

    private String mCity;
    private String mZipCode;
    private String mStreetAddress;
    private String mState;

    /**
     * Defaults to 0 when numberOfChildren is never called on the builder.
     */
    private int mNumberOfChildren;

    private ArrayList<String> mKeywords;
    private String mEmail;

    /**
     * Package-private so instances come from Builder.build(); later reassignments of builder
     * fields do not reach an already built instance.
     */
    UserData(Builder builder)
    {
        /*
         * Just copy from the builder.
         */
        mCountry = builder.mCountry;
        mBirthday = builder.mBirthday;

        mHomePhone = builder.mHomePhone;
        mMobilePhone = builder.mMobilePhone;

        mName = builder.mName;
        mGender = builder.mGender;
        mMaritalStatus = builder.mMaritalStatus;
        mEducation = builder.mEducation;
        mEthnicity = builder.mEthnicity;
        mPolitics = builder.mPolitics;

        mCity = builder.mCity;
        mZipCode = builder.mZipCode;
        mStreetAddress = builder.mStreetAddress;
        mState = builder.mState;

        mNumberOfChildren = builder.mNumberOfChildren;

        // Shares the builder's list object, so keywords added to the builder after build() also
        // show up in this instance's keywords().
        mKeywords = builder.mKeywords;
        mEmail = builder.mEmail;
    }

    public Calendar birthday()
    {
        // Returns the stored Calendar object itself, so changes a caller makes to it are seen by
        // this instance and by the builder.
        return mBirthday;
    }

    public String city()
    {
        return mCity;
    }

    public String country()
    {
        return mCountry;
    }

    public String education()
    {
        return mEducation;
    }

    public String email()
    {
        return mEmail;
    }

    public String ethnicity()
    {
        return mEthnicity;
    }

    public String gender()
    {
        return mGender;
    }

    public String homePhone()
    {
        return mHomePhone;
    }

    public List<String> keywords()
    {
        // Returns a read-only view rather than the list itself, and an empty list when no keyword
        // was ever added, so callers never receive null.
        return mKeywords != null ? Collections.unmodifiableList(mKeywords) : Collections.EMPTY_LIST;
    }

    public String maritalStatus()
    {
        return mMaritalStatus;
    }

    public String mobilePhone()
    {
        return mMobilePhone;
    }

    public String name()
    {
        return mName;
    }

    public int numberOfChildren()
    {
        return mNumberOfChildren;
    }

    public String politics()
    {
        return mPolitics;
    }

    public String state()
    {
        return mState;
    }

    public String streetAddress()
    {
        return mStreetAddress;
    }

    public String zipCode()
    {
        return mZipCode;
    }

    /**
     * Builder for obtaining the user data.
     */
    public static class Builder
    {
        String mCountry;

        Calendar mBirthday;

        String mHomePhone;
        String mMobilePhone;

        String mName;
        String mGender;
        String mMaritalStatus;
        String mEducation;
        String mEthnicity;
        String mPolitics;

        String mCity;
        String mZipCode;
        String mStreetAddress;
        String mState;

        int mNumberOfChildren;

        ArrayList<String> mKeywords;
        String mEmail;

        /**
         * Creates the list lazily with room for five entries. A null keyword is skipped, but
         * duplicates are kept: addKeyword("a"), addKeyword(null), addKeyword("a") yields [a, a].
         */
        public Builder addKeyword(String keyword)
        {
            if (keyword != null)
            {
                if (mKeywords == null)
                    mKeywords = new ArrayList<String>(5);

                mKeywords.add(keyword);
            }

            return this;
        }

        /**
         * Sizes a new list to the collection when none exists yet, otherwise appends to the
         * current one. A null collection is ignored, but null elements inside it are added as they
         * are.
         */
        public Builder addKeywords(Collection<String> collection)
        {
            if (collection != null)
            {
                if (mKeywords == null)
                    mKeywords = new ArrayList<String>(collection.size());

                mKeywords.addAll(collection);
            }

            return this;
        }

        /**
         * Sets all four address parts together, so a later call overwrites every one of them,
         * including with nulls.
         */
        public Builder address(String streetAddress, String city, String state, String zipCode)
        {
            mStreetAddress = streetAddress;
            mCity = city;
            mState = state;
            mZipCode = zipCode;

            return this;
        }

        public Builder birthday(Calendar calendar)
        {
            mBirthday = calendar;

            return this;
        }

        /**
         * Can be called more than once; each resulting UserData takes the builder's current values
         * and shares the same keyword list.
         */
        public UserData build()
        {
            return new UserData(this);
        }

        public Builder country(String country)
        {
            mCountry = country;

            return this;
        }

        public Builder education(String education)
        {
            mEducation = education;

            return this;
        }

        public Builder email(String email)
        {
            mEmail = email;

            return this;
        }

        public Builder ethnicity(String ethnicity)
        {
            mEthnicity = ethnicity;

            return this;
        }

        public Builder gender(String gender)
        {
            mGender = gender;

            return this;
        }

        public Builder homePhone(String phoneNumber)
        {
            mHomePhone = phoneNumber;

            return this;
        }

        public Builder maritalStatus(String maritalStatus)
        {
            mMaritalStatus = maritalStatus;

            return this;
        }

        public Builder mobilePhone(String phoneNumber)
        {
            mMobilePhone = phoneNumber;

            return this;
        }

        public Builder name(String name)
        {
            mName = name;

            return this;
        }

        public Builder numberOfChildren(int numberOfChildren)
        {
            mNumberOfChildren = numberOfChildren;

            return this;
        }

        public Builder politics(String politicalAffiliation)
        {
            mPolitics = politicalAffiliation;

            return this;
        }
    }
}
