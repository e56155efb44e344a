package vallelin.sdk.rest.models;

import android.Manifest;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collection;

public class StrategyRequest
{
    /**
     * Values sent to the server in permissionTypes. Android permission names are mapped to these
     * by androidToServerPermission().
     */
    public static final String SERVER_PERM_BLUETOOTH = "bluetooth";
    public static final String SERVER_PERM_RECORD_AUDIO = "microphone";

    /**
     * Text creative type
     */
    public static final int CREATIVE_TYPE_TEXT = 1;

    /**
     * Image creative type
     */
    public static final int CREATIVE_TYPE_IMAGE = 2;

    /**
     * Sent to the server as "apiKey". Renaming the field is safe, but changing the annotation
     * changes the wire format.
     */
    @SerializedName("apiKey")
    private String mApiKey;

    @SerializedName("appKey")
    private String mAppKey;

    @SerializedName("creativeTypes")
    private ArrayList<String> mCreativeTypes;

    @SerializedName("device")
    private StrategyDevice mDevice;

    @SerializedName("pluginVersion")
    private String mPluginVersion;

    /**
     * Holds server names such as "microphone", never raw Android permission strings.
     */
    @SerializedName("permissionTypes")
    private ArrayList<String> mPermissions;

    @SerializedName("excludedStrategies")
    private ArrayList<Integer> mExcludedIds;

    // This class cannot be constructed outside of the builder class.
    private StrategyRequest(Builder aBuilder)
    {
        mApiKey = aBuilder.mApiKey;
        mAppKey = aBuilder.mAppKey;
        // The three list fields are never null after construction, so Gson always writes an array,
        // empty if nothing was added. The builder's list is shared rather than copied, so a later
        // add on the same builder also changes this request.
        mCreativeTypes = ((aBuilder.mCreativeTypes == null) ? new ArrayList<String>(0) : aBuilder.mCreativeTypes);
        mPluginVersion = aBuilder.mPluginVersion;
        mPermissions = ((aBuilder.mPermissions == null) ? new ArrayList<String>(0) : aBuilder.mPermissions);
        mExcludedIds = ((aBuilder.mExcludedCreativeIds == null) ? new ArrayList<Integer>(0) : aBuilder.mExcludedCreativeIds);
        mDevice = aBuilder.mDevice;
    }

    public String apiKey()
    {
        return mApiKey;
    }

    public String appKey()
    {
        return mAppKey;
    }

    public String creativeTypeAt(int aIndex)
    {
        // A negative index is not caught here and makes get() throw. Only an index past the end
        // gives null.
        return (mCreativeTypes == null || aIndex >= mCreativeTypes.size() ? null : mCreativeTypes.get(aIndex));
    }

    public StrategyDevice device()
    {
        return mDevice;
    }

    public int excludedIdAt(int aIndex)
    {
        // -1 means "no id at this index", so -1 cannot be told apart from a stored id of -1.
        return (mExcludedIds == null || aIndex >= mExcludedIds.size() ? -1 : mExcludedIds.get(aIndex));
    }

    public String permissionAt(int aIndex)
    {
        return (mPermissions == null || aIndex >= mPermissions.size() ? null : mPermissions.get(aIndex));
    }

    public String pluginVersion()
    {
        return mPluginVersion;
    }

    /**
     * Create a new StrategyRequest Builder
     *
     * @param apiKey The Developer assigned Api Key
     * @param appKey The Developer assigned App Key
     * @return The newly created builder
     */
    public static Builder newRequest(String apiKey, String appKey)
    {
        return new Builder(apiKey, appKey);
    }

    /**
     * Android uses some slightly different permission terminology than the rest of the industry. This
     * helper function will convert a permission from the Android Name to the Industry Name
     *
     * @param aAndroidPerm The Android Permission Name
     * @return The Industry permission name, null if no mapping
     */
    private static String androidToServerPermission(String aAndroidPerm)
    {
        String toRet = null;

        // Switching on a null string throws NullPointerException, so a null entry passed to
        // addPermissions() fails here.
        switch (aAndroidPerm)
        {
            case Manifest.permission.RECORD_AUDIO:
                toRet = SERVER_PERM_RECORD_AUDIO;
                break;

            case Manifest.permission.BLUETOOTH:
                toRet = SERVER_PERM_BLUETOOTH;
                break;
        }

        // Any permission other than these two gives null, and the caller drops it.
        return toRet;
    }

    @Override
    public String toString()
    {
        // Prints counts only, not the list contents or the device.
        return "StrategyRequest: {\n" +
               "\tapiKey = " + apiKey() + "\n" +
               "\tappKey = " + appKey() + "\n" +
               "\tpluginVersion = " + pluginVersion() + "\n" +
               "\tnum Of creatives = " + (mCreativeTypes == null ? 0 : mCreativeTypes.size()) + "\n" +
               "\tnum of permissions = " + (mPermissions == null ? 0 : mPermissions.size()) + "\n" +
               "\tnum of excluded ids = " + ((mExcludedIds == null) ? 0 : mExcludedIds.size());
    }

    /**
     * Build a StrategyRequest
     */
    public static class Builder
    {
        private ArrayList<Integer> mExcludedCreativeIds;
        private String mPluginVersion;
        private String mApiKey;
        private StrategyDevice mDevice;
        private ArrayList<String> mCreativeTypes;
        private ArrayList<String> mPermissions;
        private String mAppKey;

        /**
         * Package-private, so outside code gets a builder only through newRequest().
         */
        Builder(String apiKey, String appKey)
        {
            mApiKey = apiKey;
            mAppKey = appKey;

            // Defaults
            mPluginVersion = "4.0.0";
        }

        /**
         * Build a StrategyRequest
         *
         * @return The created StrategyRequest
         */
        public StrategyRequest build()
        {
            return new StrategyRequest(this);
        }

        /**
         * Add a Creative type to the StrategyRequest.
         *
         * @param aCreativeType The Creative Type, must be a CREATIVE_TYPE_* constant
         * @see #CREATIVE_TYPE_TEXT
         * @see #CREATIVE_TYPE_IMAGE
         * @return The Builder Object, for chaining
         */
        public Builder addCreativeType(int aCreativeType)
        {
            // The list is created lazily, so build() stays able to tell "none added" (null) from
            // empty. Calling this twice with the same type adds the name twice.
            if (mCreativeTypes == null)
            {
                mCreativeTypes = new ArrayList<>(2);
            }

            switch (aCreativeType)
            {
                case CREATIVE_TYPE_TEXT:
                    mCreativeTypes.add("text");
                    break;

                case CREATIVE_TYPE_IMAGE:
                    mCreativeTypes.add("image");
                    break;

                default:
                    // The list is already created at this point, so after this exception the
                    // request still carries an empty creativeTypes list.
                    throw new IllegalArgumentException("Creative Type " + aCreativeType + " is not a valid type.");
            }

            return this;
        }

        /**
         * Add a collection of strategy ids to be excluded from the request.
         *
         * @param aStrategyIds The collection of strategies to be excluded
         * @return The Builder Object, for chaining
         */
        public Builder addExcludedStrategies(Collection<Integer> aStrategyIds)
        {
            // A null or empty collection is ignored and leaves the list null, which the request
            // then sends as [].
            if (aStrategyIds != null && !aStrategyIds.isEmpty())
            {
                if (mExcludedCreativeIds == null)
                {
                    mExcludedCreativeIds = new ArrayList<>(aStrategyIds.size());
                }

                // Duplicates are kept. A null element in the collection is copied into the list.
                mExcludedCreativeIds.addAll(aStrategyIds);
            }

            return this;
        }

        /**
         * Add a collection of permissions to the StrategyRequest
         * The currently supported values are
         * <ul>
         * <li/>Manifest.permission#RECORD_AUDIO
         * <li/>Manifest.permission#BLUETOOTH
         * </ul>
         * Other values are ignored.
         *
         * @param aPermissions The Android permission strings
         * @return The Builder Object, for chaining
         */
        public Builder addPermissions(Collection<String> aPermissions)
        {
            if (aPermissions != null && !aPermissions.isEmpty())
            {
                if (mPermissions == null)
                {
                    // Capacity is the input size, even if some entries are later dropped as
                    // unmapped.
                    mPermissions = new ArrayList<>(aPermissions.size());
                }

                for (String perm : aPermissions)
                {
                    String serverPerm = androidToServerPermission(perm);
                    if (serverPerm != null)
                    {
                        // Repeated permissions are kept, so [RECORD_AUDIO, RECORD_AUDIO] sends
                        // ["microphone","microphone"].
                        mPermissions.add(serverPerm);
                    }
                }
            }

            return this;
        }

        /**
         * The client device used in the strategy request
         * @param aDevice The StrategyDevice
         * @return The Builder Object, for chaining
         */
        public Builder device(StrategyDevice aDevice)
        {
            mDevice = aDevice;
            return this;
        }

        /**
         * Set the version of the plugin (eg the Android SDK version)
         * @param aPluginVersion The plugin version string
         * @return The Builder Object, for chaining
         */
        public Builder pluginVersion(String aPluginVersion)
        {
            // Overrides the "4.0.0" default. A null here is passed through unchanged.
            mPluginVersion = aPluginVersion;
            return this;
        }
    }
}
