/*
 * Describes the device in a strategy report as the JSON object Gson writes from its fields. A
 * Builder gathers the values, either one at a time through its setters or all at once from a
 * DeviceInfo, and build() copies them into a StrategyDevice, which has no setters of its own.
 * Every path that sets the platform lowercases it. With the no-argument Builder, the language code
 * defaults to the language of the device's default locale.
 */
package vallelin.sdk.rest.models;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

import vallelin.sdk.model.DeviceInfo;

public class StrategyDevice {

    public static class Builder {

        private String deviceId;

        private String carrier;

        private String languageCode;

        private String model;

        private String platform;

        private String manufacturer;

        private String osVersion;

        /**
         * Only the language code gets a default here; every other field stays null until its
         * setter runs.
         */
        public Builder() {
            // getLanguage gives a code like "en" and not a readable name like "English".
            languageCode = Locale.getDefault().getLanguage();
        }

        /**
         * The argument must be non-null, and so must its OS name, which is lowercased; for example
         * "Android" becomes "android". The SDK version and the operator name are turned into text
         * with String.valueOf.
         */
        public Builder(final DeviceInfo deviceInformation) {
            deviceId = deviceInformation.getDeviceId();
            platform = deviceInformation.getOsName().toLowerCase();
            model = deviceInformation.getModel();
            osVersion = String.valueOf(deviceInformation.getSdkVersion());
            carrier = String.valueOf(deviceInformation.getOperatorName());
            languageCode = deviceInformation.getLanguage();
            manufacturer = deviceInformation.getManufacturer();
        }

        public StrategyDevice build() {
            return new StrategyDevice(this);
        }

        public Builder carrier(final String carrier) {
            this.carrier = carrier;
            return this;
        }

        public Builder id(final String id) {
            deviceId = id;
            return this;
        }

        public Builder languageCode(final String languageCode) {
            this.languageCode = languageCode;
            return this;
        }

        public Builder manufacturer(final String manufacturer) {
            this.manufacturer = manufacturer;
            return this;
        }

        public Builder model(final String model) {
            this.model = model;
            return this;
        }

        public Builder osVersion(final String osVersion) {
            this.osVersion = osVersion;
            return this;
        }

        public Builder platform(final String platform) {
            // A null platform throws NullPointerException here, because it is lowercased before it
            // is stored.
            this.platform = platform.toLowerCase();
            return this;
        }
    }

    @SerializedName("id")
    private String mDeviceId;

    @SerializedName("carrier")
    private String mCarrier;

    @SerializedName("languageCode")
    private String mLanguageCode;

    @SerializedName("manufacturer")
    private String mManufacturer;

    @SerializedName("model")
    private String mModel;

    @SerializedName("platform")
    private String mPlatform;

    @SerializedName("osVersion")
    private String mOsVersion;

    /**
     * Copies the builder's values one to one, so later setter calls on the builder do not change
     * an object that was already built.
     */
    StrategyDevice(final Builder builder) {
        mDeviceId = builder.deviceId;
        mCarrier = builder.carrier;
        mModel = builder.model;
        mPlatform = builder.platform;
        mOsVersion = builder.osVersion;
        mLanguageCode = builder.languageCode;
        mManufacturer = builder.manufacturer;
    }

    public String carrier() {
        return mCarrier;
    }

    public String id() {
        return mDeviceId;
    }

    public String languageCode() {
        return mLanguageCode;
    }

    public String manufacturer() {
        return mManufacturer;
    }

    public String model() {
        return mModel;
    }

    public String osVersion() {
        return mOsVersion;
    }

    public String platform() {
        return mPlatform;
    }

    @Override
    public String toString() {
        // Prints only the id and carrier, not the other five fields.
        return "class Device {\n" +
                "  deviceId: " + mDeviceId + "\n" +
                "  carrier: " + mCarrier + "\n" +
                "}\n";
    }

}
