package vallelin.sdk.rest.models;

import com.google.gson.annotations.SerializedName;

/**
 * Model class pertaining to the device that the SDK is integrated on.
 *
 * The device is sent as part of the {@link InitializeCall}.
 */
public class Device
{
  /**
   * Each key given to SerializedName is the JSON field name Gson writes and reads, so renaming a
   * Java field leaves the wire format unchanged, while editing a key changes what the server sees.
   */
  @SerializedName("deviceId")
  private String mDeviceId;

  @SerializedName("carrier")
  private String mCarrier;

  @SerializedName("deviceType")
  private String mDeviceType;

  @SerializedName("deviceName")
  private String mDeviceName;

  @SerializedName("operatingSystem")
  private String mOperatingSystem;

  /**
   * The wire name is "operatingSystemVersion" while the Java field and accessor say API version;
   * both name the same value.
   */
  @SerializedName("operatingSystemVersion")
  private String mApiVersion;

  /**
   * Package-private so instances come from Builder.build(); it copies every builder field as is,
   * so any field never set stays null.
   */
  Device(final Builder builder)
  {
    mDeviceId = builder.deviceId;
    mCarrier = builder.carrier;
    mDeviceType = builder.deviceType;
    mDeviceName = builder.deviceName;
    mOperatingSystem = builder.operatingSystem;
    mApiVersion = builder.apiVersion;
  }

  /**
   * The api version of the device.
   *
   * @return {@link String} representing the API version of the device.
   */
  public String apiVersion()
  {
    return mApiVersion;
  }

  /**
   * The carrier of the device.
   *
   * @return {@link String} representing the carrier of the device.
   */
  public String carrier()
  {
    return mCarrier;
  }

  /**
   * The device ID of the device.
   *
   * @return {@link String} representation of the device ID
   */
  public String deviceId()
  {
    return mDeviceId;
  }

  /**
   * The user-given name of the device.
   *
   * @return {@link String} representing the user given device name.
   */
  public String deviceName()
  {
    return mDeviceName;
  }

  /**
   * The standard abbreviation of the device's type.
   *
   * @return {@link String} representing the standard abbreviation of the device's type.
   */
  public String deviceType()
  {
    return mDeviceType;
  }

  /**
   * The platform the device is running.
   *
   * @return {@link String} representing the platform the device runs.
   */
  public String operatingSystem()
  {
    return mOperatingSystem;
  }

  @Override
  public String toString()
  {
    // Includes the device ID and name in plain text, so logging this string logs both.
    return "class Device {\n" + "  deviceId: " + mDeviceId + "\n" + "  deviceName: " + mDeviceName
        + "\n" + "  deviceType: " + mDeviceType + "\n" + "  carrier: " + mCarrier + "\n"
        + "  operatingSystem: " + mOperatingSystem + "\n" + "  apiVersion: " + mApiVersion + "\n"
        + "}\n";
  }

  /**
   * Builder class for {@link Device}
   */
  public static class Builder
  {
    /**
     * All builder fields start as null and stay so unless their setter is called; nothing is
     * checked or defaulted at build time.
     */
    private String apiVersion;
    private String carrier;
    private String deviceId;
    private String deviceName;
    private String deviceType;
    private String operatingSystem;

    /**
     * Set the API version for this device
     *
     * @param apiVersion The api version
     * @return This {@link Builder}.
     */
    public Builder apiVersion(final String apiVersion)
    {
      this.apiVersion = apiVersion;
      return this;
    }

    /**
     * Construct the {@link Device} with values provided by this builder.
     *
     * @return The {@link Device} representing this builder.
     */
    public Device build()
    {
      // Each call returns a new Device with the builder's current values, so one builder can be
      // reused to produce several devices.
      return new Device(this);
    }

    /**
     * Set the carrier for this device.
     *
     * @param carrier The device carrier.
     * @return This {@link Builder}.
     */
    public Builder carrier(final String carrier)
    {
      this.carrier = carrier;
      return this;
    }

    /**
     * Set the device ID for this device
     *
     * @param deviceId The ID of device
     * @return This {@link Builder}.
     */
    public Builder deviceId(final String deviceId)
    {
      this.deviceId = deviceId;
      return this;
    }

    /**
     * Set the name of this device.
     *
     * @param name The name the user has given this device.
     * @return This {@link Builder}.
     */
    public Builder deviceName(final String name)
    {
      this.deviceName = name;
      return this;
    }

    /**
     * Set the device type as a standard abbreviation
     *
     * @param deviceType The standard abbreviation
     * @return This {@link Builder}.
     */
    public Builder deviceType(final String deviceType)
    {
      this.deviceType = deviceType;
      return this;
    }

    /**
     * The platform that the device runs on.
     *
     * @param operatingSystem The platform string.
     * @return This {@link Builder}.
     */
    public Builder operatingSystem(final String operatingSystem)
    {
      this.operatingSystem = operatingSystem;
      return this;
    }
  }
}
