package vallelin.sdk.rest.models;

import com.google.gson.annotations.SerializedName;

import vallelin.sdk.model.AdResult;
import vallelin.sdk.model.DeviceInfo;
import vallelin.sdk.vr.SpeechResult;

/**
 * Model class pertaining to the diagnostics info of an ad.
 */
public class Diagnostics
{
  /**
   * Every field is boxed so an unset value stays null and Gson leaves it out of the JSON, which
   * keeps "not measured" apart from zero.
   */
  @SerializedName("accessoryType")
  private String mAccessoryType;

  @SerializedName("actionNuanceInitializationTime")
  private Integer mActionNuanceInitializationTime;

  @SerializedName("actionNuanceRecognitionTime")
  private Integer mActionNuanceRecognitionTime;

  @SerializedName("backgrounded")
  private Boolean mBackgrounded;

  @SerializedName("imageLoadTime")
  private Integer mImageLoadTime;

  @SerializedName("moreInfoLoadTime")
  private Integer mMoreInfoLoadTime;

  @SerializedName("networkType")
  private String mNetworkType;

  @SerializedName("promptNuanceInitializationTime")
  private Integer mPromptNuanceInitializationTime;

  @SerializedName("promptLoadTime")
  private Integer mPromptLoadTime;

  @SerializedName("promptNuanceRecognitionTime")
  private Integer mPromptNuanceRecognitionTime;

  @SerializedName("totalLoadTime")
  private Integer mTotalLoadTime;

  @SerializedName("moreInfoUtteranceAccepted")
  private Boolean mMoreInfoUtteranceAccepted;

  @SerializedName("moreInfoUtterance")
  private String mMoreInfoUtterance;

  @SerializedName("actionUttered")
  private Boolean mActionUttered;

  @SerializedName("actionUtteranceAccepted")
  private Boolean mActionUtteranceAccepted;

  @SerializedName("actionUtterance")
  private String mActionUtterance;

  @SerializedName("asr")
  private String mAsr;

  @SerializedName("audioRoute")
  private String mAudioRoute;

  @SerializedName("confidence")
  private Integer mConfidence;

  @SerializedName("touchLocationX")
  private Float mXLocation;

  @SerializedName("touchLocationY")
  private Float mYLocation;

  /**
   * Copies each builder field as is; nothing is validated, so any combination of nulls is allowed.
   */
  Diagnostics(final Builder builder)
  {
    mAccessoryType = builder.accessoryType;
    mActionNuanceInitializationTime = builder.actionNuanceInitializationTime;
    mActionNuanceRecognitionTime = builder.actionNuanceRecognitionTime;
    mBackgrounded = builder.backgrounded;
    mImageLoadTime = builder.imageLoadTime;
    mMoreInfoLoadTime = builder.moreInfoLoadTime;
    mNetworkType = builder.networkType;
    mPromptNuanceInitializationTime = builder.promptNuanceInitializationTime;
    mPromptLoadTime = builder.promptLoadTime;
    mPromptNuanceRecognitionTime = builder.promptNuanceRecognitionTime;
    mTotalLoadTime = builder.totalLoadTime;
    mMoreInfoUtteranceAccepted = builder.moreInfoUtteranceAccepted;
    mMoreInfoUtterance = builder.moreInfoUtterance;
    mActionUttered = builder.actionUttered;
    mActionUtteranceAccepted = builder.actionUtteranceAccepted;
    mActionUtterance = builder.actionUtterance;
    mAsr = builder.asr;
    mAudioRoute = builder.audioRoute;
    mConfidence = builder.confidence;
    mXLocation = builder.touchLocationX;
    mYLocation = builder.touchLocationY;
  }

  /**
   * The type of accessory connected to this device.
   * 
   * @return {@link String} representation of the accessory type.
   */
  public String accessoryType() {
    return mAccessoryType;
  }

  /**
   * The time it took to initialize the VR layer for the action utterance.
   *
   * @return The time it took to initialize the VR layer for the action utterance.
   */
  public Integer actionNuanceInitializationTime() {
    return mActionNuanceInitializationTime;
  }

  /**
   * The time it took to recognize the VR utterance.
   *
   * @return The time it took to recognize the VR utterance.
   */
  public Integer actionNuanceRecognitionTime() {
    return mActionNuanceRecognitionTime;
  }

  /**
   * The VR utterance given by the user.
   * 
   * @return {@link String} representing the VR utterance
   */
  public String actionUtterance() {
    return mActionUtterance;
  }

  /**
   * ASR used for voice recognition
   * 
   * @return {@link String} representation of the ASR used for voice recognition.
   */
  public String asr() {
    return mAsr;
  }

  /**
   * The audio route of the device.
   * 
   * @return {@link String} representation of the audio route of the device.
   */
  public String audioRoute() {
    return mAudioRoute;
  }

  /**
   * True if the ad was in background at the end.
   * 
   * @return True if the ad was in background at the end.
   */
  public boolean backgrounded() {
    // A null value, meaning never set, reads as false; the same rule applies to the other boolean
    // accessors.
    return mBackgrounded != null && mBackgrounded;
  }

  /**
   * The confidence score for the voice recognition.
   * 
   * @return {@link Integer} the confidence score for the voice recognition.
   */
  public Integer confidence() {
    return mConfidence;
  }

  /**
   * The time that it took to load the images.
   * 
   * @return {@link Integer} time that it took to load the images.
   */
  public Integer imageLoadTime() {
    return mImageLoadTime;
  }

  /**
   * True if the action utterance has been accepted.
   * 
   * @return True if the action utterance has been accepted.
   */
  public boolean isActionUtteranceAccepted() {
    return mActionUtteranceAccepted != null && mActionUtteranceAccepted;
  }

  /**
   * True if a VR action utterance was given.
   * 
   * @return True if a VR action utterance was given.
   */
  public boolean isActionUttered() {
    return mActionUttered != null && mActionUttered;
  }

  /**
   * True if the more info action utterance has been accepted.
   * 
   * @return True if the more info utterance has been accepted.
   */
  public boolean isMoreInfoUtteranceAccepted() {
    return mMoreInfoUtteranceAccepted != null && mMoreInfoUtteranceAccepted;
  }

  /**
   * The time that it took to display the more information.
   * 
   * @return The time it took to display the more information.
   */
  public Integer moreInfoLoadTime() {
    return mMoreInfoLoadTime;
  }

  /**
   * The more information utterance given by the user.
   * 
   * @return {@link String} representing the VR utterance
   */
  public String moreInfoUtterance() {
    return mMoreInfoUtterance;
  }

  /**
   * The type of network in use.
   *
   * @return {@link String} representing the type of network in use.
   */
  public String netowrkType() {
    // The JSON key is "networkType"; only this accessor's name differs.
    return mNetworkType;
  }

  /**
   * The time it took to load the prompt.
   *
   * @return The time it took to load the prompt.
   */
  public Integer promptLoadTime() {
    return mPromptLoadTime;
  }

  /**
   * The time it took to initialize VR for the prompt.
   *
   * @return The time it took to initialize VR for the prompt.
   */
  public Integer promptNuanceInitializationTime() {
    return mPromptNuanceInitializationTime;
  }

  /**
   * The time it took to recognize the utterance for the prompt.
   *
   * @return The time it took to recognize the utterance for the prompt.
   */
  public Integer promptNuanceRecognitionTime() {
    return mPromptNuanceRecognitionTime;
  }

  /**
   * The total time it took to show the ad.
   * 
   * @return The total time it took to show the ad.
   */
  public Integer totalLoadTime() {
    return mTotalLoadTime;
  }

  /**
   * The screen X where the end user touched the ad unit.
   *
   * @return The screen x coordinate of the touch if it occured.
   */
  public Float touchCoordX() {
    return mXLocation;
  }

  /**
   * The screen Y where the end user touched the ad unit.
   *
   * @return The screen y coordinate of the touch if it occured.
   */
  public Float touchCoordY() {
    return mYLocation;
  }

  /**
   * Builder class for {@link Diagnostics}
   */
  public static class Builder
  {
    private String accessoryType;
    private Integer actionNuanceInitializationTime;
    private Integer actionNuanceRecognitionTime;
    private Boolean backgrounded;
    private Integer imageLoadTime;
    private Integer moreInfoLoadTime;
    private String networkType;
    private Integer promptNuanceInitializationTime;
    private Integer promptLoadTime;
    private Integer promptNuanceRecognitionTime;
    private Integer totalLoadTime;
    private Boolean moreInfoUtteranceAccepted;
    private String moreInfoUtterance;
    private Boolean actionUttered;
    private Boolean actionUtteranceAccepted;
    private String actionUtterance;
    private String asr;
    private String audioRoute;
    private Integer confidence;
    private Float touchLocationX;
    private Float touchLocationY;

    public Builder() {}

    /**
     * Create builder class based on another diagnostic
     * @param copy a diagnostic to copy
     */
    public Builder(final Diagnostics copy)
    {
      accessoryType = copy.mAccessoryType;
      this.actionNuanceInitializationTime = copy.mActionNuanceInitializationTime;
      this.actionNuanceRecognitionTime = copy.mActionNuanceRecognitionTime;
      this.backgrounded = copy.mBackgrounded;
      this.imageLoadTime = copy.mImageLoadTime;
      this.moreInfoLoadTime = copy.mMoreInfoLoadTime;
      this.networkType = copy.mNetworkType;
      this.promptNuanceInitializationTime = copy.mPromptNuanceInitializationTime;
      this.promptLoadTime = copy.mPromptLoadTime;
      this.promptNuanceRecognitionTime = copy.mPromptNuanceRecognitionTime;
      this.totalLoadTime = copy.mTotalLoadTime;
      this.moreInfoUtteranceAccepted = copy.mMoreInfoUtteranceAccepted;
      this.moreInfoUtterance = copy.mMoreInfoUtterance;
      this.actionUttered = copy.mActionUttered;
      this.actionUtteranceAccepted = copy.mActionUtteranceAccepted;
      this.actionUtterance = copy.mActionUtterance;
      this.asr = copy.mAsr;
      this.audioRoute = copy.mAudioRoute;
      this.confidence = copy.mConfidence;
      touchLocationX = copy.mXLocation;
      touchLocationY = copy.mYLocation;
    }

    /**
     * Define the accessory type
     *
     * @param accessoryType the accessory type
     * @return This {@link Builder}.
     */
    public Builder accessoryType(final String accessoryType) {
      this.accessoryType = accessoryType;
      return this;
    }

    /**
     * Define the action nuance initialization time
     *
     * @param actionNuanceInitializationTime the action nuance init time
     * @return This {@link Builder}.
     */
    public Builder actionNuanceInitializationTime(final Integer actionNuanceInitializationTime) {
      this.actionNuanceInitializationTime = actionNuanceInitializationTime;
      return this;
    }

    /**
     * Define the action nuance recognition time
     *
     * @param actionNuanceRecognitionTime the action nuance recognition time
     * @return This {@link Builder}.
     */
    public Builder actionNuanceRecognitionTime(final Integer actionNuanceRecognitionTime) {
      this.actionNuanceRecognitionTime = actionNuanceRecognitionTime;
      return this;
    }

    /**
     * True if a VR utterance is given
     *
     * @param uttered whether an action utterance was given
     * @return This {@link Builder}.
     */
    public Builder actionUttered(final Boolean uttered) {
      this.actionUttered = uttered;
      return this;
    }

    /**
     * The action utterance use to take an action with the system
     *
     * @param actionUtterance the action utterance given by the user
     * @return This {@link Builder}.
     */
    public Builder actionutterance(final String actionUtterance) {
      this.actionUtterance = actionUtterance;
      return this;
    }

    /**
     * True if the action utterance is accepted for an action
     *
     * @param actionUtteranceAccepted whether the action utterance was accepted
     * @return This {@link Builder}.
     */
    public Builder actionutteranceAccepted(final Boolean actionUtteranceAccepted) {
      this.actionUtteranceAccepted = actionUtteranceAccepted;
      return this;
    }

    /**
     * Build a diagnostic builder from an ad tracker.
     *
     * @param tracker the tracker to construct the diagnostics from
     * @return This {@link Builder}.
     */
    public Builder adTracker(final AdResult tracker)
    {
      // A negative coordinate is sent as null, so the field is left out; for example -1 becomes
      // null while 0 is kept as a real touch at the edge.
      touchLocationX(tracker.getTouchLocationX() >= 0f ? tracker.getTouchLocationX() : null);
      touchLocationY(tracker.getTouchLocationY() >= 0f ? tracker.getTouchLocationY() : null);
      backgrounded(tracker.wasInBackgroundAtEnd());
      SpeechResult topResult = null;
      final SpeechResult[] results = tracker.getActionUtterances();
      // True whenever the tracker returns an array, even an empty one, so an empty array marks an
      // utterance as given with no sentence or confidence set.
      actionUttered(results != null);
      actionutteranceAccepted(tracker.wasVoiceActionTaken());
      if (results != null)
      {
        for (SpeechResult result : results)
        {
          // Keeps the first result with the highest confidence; a later result with equal
          // confidence does not replace it.
          if (topResult == null || topResult.confidence() < result.confidence())
          {
            topResult = result;
          }
        }

        // Null only when the array was empty, in which case the utterance and confidence keep
        // their earlier values.
        if (topResult != null)
        {
          actionutterance(topResult.sentence());
          confidence(topResult.confidence());
        }
      }

      // The more-info accepted flag comes from isMoreInfoUttered, not from an accepted check like
      // the one for the action utterance.
      moreInfoUtteranceAccepted(tracker.isMoreInfoUttered());
      // Reset so the more-info search does not start from the best action result.
      topResult = null;
      final SpeechResult[] moreInfoResults = tracker.getMoreInfoUtterances();
      if (moreInfoResults != null)
      {
        for (SpeechResult result : moreInfoResults)
        {
          if (topResult == null || topResult.confidence() < result.confidence())
          {
            topResult = result;
          }
        }

        // Unlike the action branch, only the sentence is recorded; the more-info confidence is not
        // stored.
        if (topResult != null)
        {
          moreInfoUtterance(topResult.sentence());
        }
      }

      return this;
    }

    /**
     * Define the ASR used for voice recognition
     *
     * @param asr the asr
     * @return This {@link Builder}.
     */
    public Builder asr(final String asr)
    {
      this.asr = asr;
      return this;
    }

    /**
     * Define the audio route
     *
     * @param audioRoute the audio route
     * @return This {@link Builder}.
     */
    public Builder audioRoute(final String audioRoute)
    {
      this.audioRoute = audioRoute;
      return this;
    }

    /**
     * Define whether the ad is backgrounded
     *
     * @param backgrounded whether the ad is backgrounded
     * @return This {@link Builder}.
     */
    public Builder backgrounded(final Boolean backgrounded)
    {
      this.backgrounded = backgrounded;
      return this;
    }

    /**
     * Construct the {@link Diagnostics} with values provided by this builder.
     *
     * @return The {@link Diagnostics} representing this builder.
     */
    public Diagnostics build()
    {
      return new Diagnostics(this);
    }

    /**
     * Define the confidence score for the voice recognition
     *
     * @param confidence the confidence score
     * @return This {@link Builder}.
     */
    public Builder confidence(final Integer confidence)
    {
      this.confidence = confidence;
      return this;
    }

    /**
     * Populate the diagnostics using the {@link DeviceInfo} class.
     *
     * @param info the device info to use to populate the diagnostics
     * @return This {@link Builder}.
     */
    public Builder deviceInformation(final DeviceInfo info)
    {
      // Overwrites any network type, accessory type or audio route already set on this builder.
      networkType(info.getNetworkType());
      accessoryType(info.getAudioOutputNameA2dp());
      audioRoute(info.getAudioOutputName());
      return this;
    }

    /**
     * Define the images load time
     *
     * @param imageLoadTime the image load time
     * @return This {@link Builder}.
     */
    public Builder imageLoadTime(final Integer imageLoadTime)
    {
      this.imageLoadTime = imageLoadTime;
      return this;
    }

    /**
     * Define the load time for the more info response
     *
     * @param moreInfoLoadTime the load time get extended more info
     * @return This {@link Builder}.
     */
    public Builder moreInfoLoadTime(final Integer moreInfoLoadTime)
    {
      this.moreInfoLoadTime = moreInfoLoadTime;
      return this;
    }

    /**
     * Define the VR utterance for more info
     *
     * @param moreInfoUtterance the utterance for more info
     * @return This {@link Builder}.
     */
    public Builder moreInfoUtterance(final String moreInfoUtterance)
    {
      this.moreInfoUtterance = moreInfoUtterance;
      return this;
    }

    /**
     * True if the more info utterance was accepted by the more info action
     *
     * @param moreInfoUtteranceAccepted whether the response was accepted
     * @return This {@link Builder}.
     */
    public Builder moreInfoUtteranceAccepted(final Boolean moreInfoUtteranceAccepted)
    {
      this.moreInfoUtteranceAccepted = moreInfoUtteranceAccepted;
      return this;
    }

    /**
     * Define the network type
     *
     * @param networkType the network type
     * @return This {@link Builder}.
     */
    public Builder networkType(final String networkType)
    {
      this.networkType = networkType;
      return this;
    }

    /**
     * Define the time it took to recognize the utterance for the prompt
     *
     * @param promptNuanceRecognitionTime the prompt recognition time
     * @return This {@link Builder}.
     */
    public Builder prompNuanceRecognitionTime(final Integer promptNuanceRecognitionTime)
    {
      this.promptNuanceRecognitionTime = promptNuanceRecognitionTime;
      return this;
    }

    /**
     * Define the prompt load time
     *
     * @param promptLoadTime the prompt load time
     * @return This {@link Builder}.
     */
    public Builder promptLoadTime(final Integer promptLoadTime)
    {
      this.promptLoadTime = promptLoadTime;
      return this;
    }

    /**
     * Define the time it took to init VR when prompting the user
     *
     * @param promptNuanceInitializationTime amount of time it took to init VR
     * @return This {@link Builder}.
     */
    public Builder promptNuanceInitializationTime(final Integer promptNuanceInitializationTime)
    {
      this.promptNuanceInitializationTime = promptNuanceInitializationTime;
      return this;
    }

    /**
     * Define the total time it took to load the ad
     *
     * @param totalLoadTime time it took to load the ad
     * @return This {@link Builder}.
     */
    public Builder totalLoadTime(final Integer totalLoadTime)
    {
      this.totalLoadTime = totalLoadTime;
      return this;
    }

    /**
     * The x location of the user's touch
     *
     * @param touchLocationX x coordinates of the touch action
     * @return This {@link Builder}.
     */
    public Builder touchLocationX(final Float touchLocationX)
    {
      // The condition returns the same value either way, so null stays null and any other value is
      // stored unchanged.
      this.touchLocationX = (touchLocationX != null) ? touchLocationX : null;
      return this;
    }

    /**
     * The y location of the user's touch
     *
     * @param touchLocationY y coordinates of the touch action
     * @return This {@link Builder}.
     */
    public Builder touchLocationY(final Float touchLocationY)
    {
      this.touchLocationY = (touchLocationY != null) ? touchLocationY : null;
      return this;
    }
  }
}
