package vallelin.sdk.rest.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Model class for a DFP ad request: the network id, the ad unit and the
 * parameters passed to DFP.
 */
public class DfpAdRequest
{
  /**
   * The audio route parameter sent by the Dfp Request builder.
   */
  public static final String PARAM_AUDIO_ROUTE = "audio_route";

  /**
   * The email parameter sent by the Dfp Request builder.
   */
  public static final String PARAM_EMAIL = "email";

  /**
   * The mic parameter sent by the Dfp Request builder.
   */
  public static final String PARAM_MIC = "mic";

  /**
   * The phone parameter sent by the Dfp Request builder.
   */
  public static final String PARAM_PHONE = "phone";

  /**
   * The version parameter sent by the Dfp Request builder.
   */
  public static final String PARAM_VERSION = "version";

  /**
   * The audio route value for Bluetooth A2DP output.
   */
  public static final String ROUTE_BLUETOOTH = "BluetoothA2DPOutput";

  /**
   * An empty route value, for when no specific route applies.
   */
  public static final String ROUTE_NONE = "";

  public static final String ROUTE_PHONE_SPEAKER = "Speaker";

  public static final String ROUTE_WIRED_HEADSET = "Headphones";

  @SerializedName("adUnit") private String mAdUnit;
  @SerializedName("networkId") private String mNetworkId;
  @SerializedName("parameters") private List<ConfigValue> mParameters;

  /**
   * Kept for Gson, which can fill the fields through it when reading JSON; code elsewhere uses the
   * Builder.
   */
  private DfpAdRequest() {
  }

  /* package */ DfpAdRequest(final Builder builder) {
    // The list is shared with the builder, not copied, so values added to the builder after
    // build() also appear in this request.
    mParameters = builder.parameters;
    mNetworkId = builder.networkId;
    mAdUnit = builder.adUnit;
  }

  /**
   * The id of the ad unit.
   *
   * @return A String of the id of the ad unit.
   */
  public String adUnit() {
    return mAdUnit;
  }

  /**
   * The id of the network that the ad is from.
   *
   * @return A String of the id of network that the ad is from.
   */
  public String networkId() {
    return mNetworkId;
  }

  /**
   * The set of ad parameters.
   *
   * @return A List of ad parameters.
   */
  public List<ConfigValue> parameters() {
    // Null when no parameter was ever added, since the builder only creates the list on the first
    // add.
    return mParameters;
  }

  @Override
  public String toString() {
    return "class DfpAdRequest {\n" +
            "  parameters: " + mParameters + "\n" +
            "  networkId: " + mNetworkId + "\n" +
            "  adUnit: " + mAdUnit + "\n" +
            "}\n";
  }

  /**
   * Build the DFP Ad request model.
   */
  public static class Builder
  {
    private String adUnit;
    private String networkId;
    private List<ConfigValue> parameters;

    public Builder adUnit(final String adUnit)
    {
      this.adUnit = adUnit;
      return this;
    }

    public DfpAdRequest build()
    {
      return new DfpAdRequest(this);
    }

    /**
     * The list is created lazily, so a builder with no parameters yields a null list that Gson
     * leaves out of the JSON; duplicate names are kept as separate entries in insertion order.
     */
    public Builder createAndAddConfigValue(final String name, final String value)
    {
      if (parameters == null)
      {
        parameters = new ArrayList<>(5);
      }

      parameters.add(new ConfigValue.Builder().name(name).value(value).build());
      return this;
    }

    public Builder createAndAddConfigValue(final String name, final boolean value)
    {
      // Booleans are sent as the strings "yes" and "no", not as JSON true or false.
      return createAndAddConfigValue(name, value ? "yes" : "no");
    }

    public Builder networkId(final String networkId)
    {
      this.networkId = networkId;
      return this;
    }
  }
}
