package vallelin.sdk.permissions.ui;

import android.os.Parcel;
import android.os.Parcelable;

import vallelin.sdk.rest.models.Creative;
import vallelin.sdk.rest.models.Strategy;

/**
 * Single permission.  Note that this is also used as the view model for the permissions adapter.
 */
public class Permission implements Parcelable {

    public static final Creator<Permission> CREATOR = new Creator<Permission>() {

        @Override
        public final Permission createFromParcel(final Parcel source) {
            return new Permission(source);
        }

        @Override
        public final Permission[] newArray(final int size) {
            return new Permission[size];
        }
    };

    private final String mPermission;

    private String mTitle;
    private String mRationale;
    private String mImageLocation;
    private int mImageDrawable;

    /**
     * Create a new permission from a parcel.
     *
     * @param source The source parcel, can not be null.
     */
    Permission(final Parcel source) {
        super();
        // Read order must match writeToParcel: permission, rationale, title, image location,
        // drawable id.
        mPermission = source.readString();
        mRationale = source.readString();
        mTitle = source.readString();
        mImageLocation = source.readString();
        mImageDrawable = source.readInt();
    }

    /**
     * Constructor for builder.
     *
     * Use the builder for creating a permission.
     */
    Permission(Builder build) {
        super();
        mPermission = build.mPermission;
        mTitle = build.mTitle;
        mRationale = build.mRationale;
        mImageLocation = build.mImageLocation;
        mImageDrawable = build.mImageDrawable;
    }

    /**
     * Create a new permission builder.  The permission string must be non-null.
     *
     * @param permission The permission, non-null.
     * @return A new permission builder.
     */
    public static Builder newPermission(final String permission) {
        return new Builder(permission);
    }

    /**
     * Create an absolute new permission builder for a strategy.  The base defaults will fill
     * out this permission as much as possible.
     *
     * @param strategy The strategy for the permission.  Can not be null.
     * @return A new builder.
     */
    static Builder newPermission(final Strategy strategy) {
        // Only the first creative is used; a missing creative gives an empty title and rationale
        // and no image.
        final Creative creative = strategy.creativeAt(0);
        final String title;
        final String rationale;
        final String imageUri;

        if (creative == null || creative.headerText() == null) title = "";
        else title = creative.headerText();

        if (creative == null || creative.bodyText() == null) rationale = "";
        else rationale = creative.bodyText();

        if (creative == null || creative.imageUrl() == null) imageUri = null;
        else imageUri = creative.imageUrl();

        return new Builder(strategy.permissionAndroidName())
                .title(title)
                .rationale(rationale)
                .imageUri(imageUri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(final Object obj) {
        boolean result = false;
        if (obj != null && obj instanceof Permission) {
            if (obj == this) result = true;
            else {
                final Permission cast = (Permission) obj;
                // Assumes the permission name is non-null; equals and hashCode throw otherwise.
                result = mPermission.equals(cast.permission());
                // Two null fields count as equal; null and a non-null value do not.
                if (result && ! ((mTitle == null && cast.mTitle == null) ||
                                (mTitle != null && mTitle.equals(cast.mTitle)))) result = false;
                if (result && ! ((mRationale == null && cast.mRationale == null) ||
                                 (mRationale != null && mRationale.equals(cast.mRationale)))) result = false;
                if (result && ! ((mImageLocation == null && cast.mImageLocation == null) ||
                                 (mImageLocation != null && mImageLocation.equals(cast.mImageLocation)))) result = false;
                result = result && mImageDrawable == cast.mImageDrawable;
            }
        }

        return result;
    }

    /**
     * Get the name for the permission.
     *
     * @return The string name for the permission.
     */
    public String getName() {
        // Falls back to the permission name only when the title is null; an empty title is
        // returned as is.
        return mTitle == null ? mPermission : mTitle;
    }

    /**
     * Does this permission have a linked image resource?
     *
     * @return True if the permission image is link to a resource drawable, false otherwise.
     */
    boolean hasResourceDrawable() {
        // A negative id means no drawable; the builder default is -1, so an id of 0 counts as set.
        return mImageDrawable >= 0;
    }

    @Override
    public int hashCode() {
        int code = 0;
        code += mPermission.hashCode() * 13;
        // A null field hashes as 1 times its multiplier, keeping it distinct from a field whose
        // hash is 0. Overflow simply wraps.
        code += (null != mTitle ? mTitle.hashCode() : 1) * 17;
        code += (null != mRationale ? mRationale.hashCode() : 1) * 23;
        code += (null != mImageLocation ? mImageLocation.hashCode() : 1) * 97;
        code += mImageDrawable * 13;
        return code;
    }

    /**
     * Get the resource image drawable id.  Call {@link #hasResourceDrawable()} first to determine if this permission has
     * a resource drawable.
     *
     * @return The resource image drawable id.  Any negative is considered invalid / non-existent.
     */
    public int imageResourceDrawable() {
        return mImageDrawable;
    }

    /**
     * Get the URI resource string.  Parsing must be performed if this value is to be used
     * as a URI object.
     *
     * @return The {@link String} Uri resource, null if not set.
     */
    public String imageUri() {
        return mImageLocation;
    }

    /**
     * Create a new builder with the defaults from this permission.
     *
     * @param permName The permission name, non-null.
     * @return The new permission builder.
     */
    public Builder newFromThis(final String permName) {
        // Keeps title, rationale and image but uses the given name, so this permission's text can
        // be reused for a related permission.
        return new Builder(permName, this);
    }

    /**
     * The android permission name for the permission.
     *
     * @return The android permission name.
     */
    public String permission() {
        return mPermission;
    }

    /**
     * Get the rationale for a permission.
     *
     * @return The {@link String} rationale or null.
     */
    public String rationale() {
        return mRationale;
    }

    /**
     * Get the title.
     *
     * @return The {@link String} title for the permission, or null.
     */
    public String title() {
        return mTitle;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(mPermission);
        dest.writeString(mRationale);
        dest.writeString(mTitle);
        dest.writeString(mImageLocation);
        dest.writeInt(mImageDrawable);
    }

    /**
     * Builder for a permission view model.
     */
    public static class Builder {

        final String mPermission;
        String mTitle;
        String mRationale;
        String mImageLocation;
        int mImageDrawable;

        /**
         * Constructor.
         *
         * @param permission The permission for the view model.
         */
        Builder(final String permission) {
            super();

            mPermission = permission;
            mTitle = null;
            mRationale = null;
            mImageLocation = null;
            // -1 marks no drawable, so imageUri is used unless imageResourceDrawable is set.
            mImageDrawable = -1;
        }

        /**
         * Copy constructor.
         *
         * @param permissionString The permission name for the permission.
         * @param copy
         *          The permission view model to copy.  The base fields will be used for title, rationale, and
         *          image.  Can not be null.
         */
        Builder(final String permissionString, final Permission copy) {
            super();

            if (copy == null) {
                throw new IllegalArgumentException("Copy permission can not be null.");
            }

            mPermission = permissionString;
            mTitle = copy.mTitle;
            mRationale = copy.mRationale;
            mImageLocation = copy.mImageLocation;
            mImageDrawable = copy.mImageDrawable;
        }

        /**
         * Build a new permission from the configured view model.
         * @return The new permission view model.
         */
        public Permission build() {
            return new Permission(this);
        }

        /**
         * Set the drawable resource as the image source.
         *
         * @param resId The drawable resource.
         * @return The builder, for chaining.
         */
        public Builder imageResourceDrawable(final int resId) {
            mImageDrawable = resId;
            return this;
        }

        /**
         * Set the URI location as the image source.
         *
         * @param uriLocation The location of the image.
         * @return The builder, for chaining.
         */
        public Builder imageUri(final String uriLocation) {
            mImageLocation = uriLocation;
            return this;
        }

        /**
         * Set the rationale for the permission.
         *
         * @param rat The permission descriptor.
         * @return The builder, for chaining.
         */
        public Builder rationale(final String rat) {
            mRationale = rat;
            return this;
        }

        /**
         * The title for a permission.
         *
         * @param tit The title.
         * @return The builder, for chaining.
         */
        public Builder title(final String tit) {
            mTitle = tit;
            return this;
        }
    }
}
