/*
 * Holds the payload for an initialize request as final fields that Gson maps to JSON keys through
 * the SerializedName annotations. Callers fill a Builder with keys, versions, flags, the Device
 * and the InitializeUser, then call build(), which copies each builder field into the matching
 * final field. The two flags are stored as boxed Booleans, so a flag that was never set stays
 * null, and its accessor reads that null as false. The timezone string is derived from a TimeZone
 * through the builder.
 */
package vallelin.sdk.rest.models;

import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Model that contains information related to initializing the xma app
 */
public class InitializeCall
{

  @SerializedName("apiKey") private final String mApiKey;
  @SerializedName("applicationKey") private final String mApplicationKey;
  @SerializedName("pluginVersion") private final String mPluginVersion;
  @SerializedName("timezone") private final String mTimezone;
  @SerializedName("apiVersion") private final String mApiVersion;
  @SerializedName("debugEnabled") private final Boolean mDebugEnabled;
  @SerializedName("xappAdsEnabled") private final Boolean mXappAdsEnabled;
  @SerializedName("device") private final Device mDevice;
  @SerializedName("InitializeUser") private final InitializeUser mUser;

  /**
   * Assigns each field straight from the builder, so the Device and InitializeUser objects are
   * shared by reference with the builder.
   */
  InitializeCall(final Builder builder)
  {
    mApiKey = builder.apiKey;
    mApplicationKey = builder.applicationKey;
    mPluginVersion = builder.pluginVersion;
    mTimezone = builder.timezone;
    mApiVersion = builder.apiVersion;
    mDebugEnabled = builder.debugEnabled;
    mXappAdsEnabled = builder.xappAdsEnabled;
    mDevice = builder.device;
    mUser = builder.user;
  }

  public String apiKey()
  {
    return mApiKey;
  }

  public String apiVersion()
  {
    return mApiVersion;
  }

  public String applicationKey()
  {
    return mApplicationKey;
  }

  /**
   * A flag that was never set is null and reads as false here.
   */
  public boolean debugEnabled()
  {
    return mDebugEnabled != null && mDebugEnabled == true;
  }

  public Device device()
  {
    return mDevice;
  }

  public String pluginVersion()
  {
    return mPluginVersion;
  }

  public String timezone()
  {
    return mTimezone;
  }

  @Override
  public String toString()
  {
    // The user field is not part of this text.
    return "class InitializeCall {\n" + "  applicationKey: " + mApplicationKey + "\n"
        + "  debugEnabled: " + mDebugEnabled + "\n" + "  apiKey: " + mApiKey + "\n"
        + "  pluginVersion: " + mPluginVersion + "\n" + "  xappAdsEnabled: " + mXappAdsEnabled
        + "\n" + "  timezone: " + mTimezone + "\n" + "  apiVersion: " + mApiVersion + "\n"
        + "  device: " + mDevice + "\n" + "}\n";
  }

  public InitializeUser user()
  {
    return mUser;
  }

  public boolean xappAdsEnabled()
  {
    return mXappAdsEnabled != null && mXappAdsEnabled == true;
  }

  /**
   * Builder class for {@link InitializeCall}
   */
  public static class Builder
  {
    /**
     * Every field starts as null, so calling build() on a fresh builder gives a model whose fields
     * are all null.
     */
    private String apiKey;
    private String apiVersion;
    private String applicationKey;
    private Boolean debugEnabled;
    private Device device;
    private String pluginVersion;
    private String timezone;
    private InitializeUser user;
    private Boolean xappAdsEnabled;

    /**
     * This private overload stores the already formatted offset, so outside callers can set the
     * timezone only through the TimeZone overload.
     */
    private Builder timeZone(final String timezone)
    {
      this.timezone = timezone;
      return this;
    }

    public Builder apiKey(final String apiKey)
    {
      this.apiKey = apiKey;
      return this;
    }

    public Builder apiVersion(final String apiVersion)
    {
      this.apiVersion = apiVersion;
      return this;
    }

    public Builder applicationKey(final String applicationKey)
    {
      this.applicationKey = applicationKey;
      return this;
    }

    public InitializeCall build()
    {
      return new InitializeCall(this);
    }

    /**
     * The primitive parameter is autoboxed, so once this is called the stored flag can no longer
     * be null.
     */
    public Builder debugEnabled(final boolean debugEnabled)
    {
      this.debugEnabled = debugEnabled;
      return this;
    }

    public Builder device(final Device device)
    {
      this.device = device;
      return this;
    }

    public Builder pluginVersion(final String pluginVersion)
    {
      this.pluginVersion = pluginVersion;
      return this;
    }

    public Builder timeZone(final TimeZone timeZone)
    {
      // Keeps the sign and hours of the RFC 822 offset, e.g. "-05"
      final SimpleDateFormat format = new SimpleDateFormat("Z", Locale.US);
      format.setTimeZone(timeZone);
      // The offset is taken at the current instant, so daylight saving time applies: for
      // America/New_York the "Z" pattern gives "-0400" in summer and "-0500" in winter, which
      // become "-04" and "-05". Minutes are dropped, so "+0530" becomes "+05".
      return timeZone(format.format(new Date()).substring(0, 3));
    }

    public Builder user(final InitializeUser user)
    {
      this.user = user;
      return this;
    }

    public Builder xappAdsEnabled(final boolean xappAdsEnabled)
    {
      this.xappAdsEnabled = xappAdsEnabled;
      return this;
    }
  }
}
