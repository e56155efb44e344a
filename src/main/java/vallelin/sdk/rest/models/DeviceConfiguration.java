package vallelin.sdk.rest.models;

import com.google.gson.annotations.SerializedName;

/**
 * Model class holding the configuration for the device that the SDK is integrated on.
 *
 * It carries the delay values for the pre and post listening cues and the
 * audio route name of the device.
 */

public class DeviceConfiguration {

  /**
   * Instances are only filled by Gson from a response; no setters exist, and the package-private
   * constructor keeps other code from making one directly.
   */
  @SerializedName("audioRouteName")
  private String mAudioRouteName;

  /**
   * Boxed types let a field missing from the response stay null instead of defaulting to 0 or
   * false, so callers of mode() must handle null.
   */
  @SerializedName("mode") private Integer mMode;
  @SerializedName("postListeningCueDelay") private Float mPostListeningCueDelay;
  @SerializedName("postListeningMinimumDelay") private Float mPostListeningMinimumDelay;
  @SerializedName("preListeningAudioSessionSetupDelay") private Float mPreListeningAudioSessionSetupDelay;
  @SerializedName("preListeningCueDelay") private Float mPreListeningCueDelay;
  @SerializedName("requestKey") private String mRequestKey;
  @SerializedName("enabledIos") private Boolean mEnabledIos;
  @SerializedName("isEnabledIos") private Boolean mIsEnabledIos;
  @SerializedName("enabledAndroid") private Boolean mEnabledAndroid;
  @SerializedName("isEnabledAndroid") private Boolean mIsEnabledAndroid;
  @SerializedName("errorCode") private String mErrorCode;
  @SerializedName("errorMessage") private String mErrorMessage;
  @SerializedName("success") private Boolean mSuccess;

  /* package */ DeviceConfiguration() {}

  /**
   * The audio route of the device.
   * 
   * @return {@link String} representing the audio route of the device.
   */
  public String audioRouteName() {
    return mAudioRouteName;
  }

  /**
   * The microphone mode being used by this device.
   *
   * @return {@link Integer} representing the microphone mode being
   *        used by this device.
   */
  public Integer mode() {
    return mMode;
  }

  /**
   * Returns the raw Boolean, which is null when the response had no "success" field.
   */
  public Boolean success() {
    return mSuccess;
  }
}
