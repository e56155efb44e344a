/*
 * Carries a latitude and longitude pair under those JSON keys; values are set on the nested
 * Builder, whose build passes itself to the package-private constructor that copies both.
 */
package vallelin.sdk.rest.models;

import com.google.gson.annotations.SerializedName;

public class XSCoordinates
{
  @SerializedName("latitude")
  private Double mLatitude = null;
  
  @SerializedName("longitude")
  private Double mLongitude = null;
  
  /**
   * Builder values are primitives, so coordinates built this way are never null; a side that was
   * never set arrives as 0.0.
   */
  XSCoordinates(Builder aBuilder)
  {
    mLatitude = aBuilder.mLatitude;
    mLongitude = aBuilder.mLongitude;
  }
  
   /**
    * Get latitude
    * @return latitude
   **/
  public Double latitude()
  {
    return mLatitude;
  }

 /**
   * Get longitude
   * @return longitude
  **/
  public Double longitude()
  {
    return mLongitude;
  }


  
  @Override
  public String toString()  
  {
    StringBuilder sb = new StringBuilder();
    sb.append("class XSCoordinates {\n");
    
    sb.append("  latitude: ").append(mLatitude).append("\n");
    sb.append("  longitude: ").append(mLongitude).append("\n");
    sb.append("}\n");
    return sb.toString();
  }

  public static class Builder
  {
    private double mLatitude;
    private double mLongitude;

    public Builder()
    {
    }

    public Builder latitude(double aLatitude)
    {
      mLatitude = aLatitude;
      return this;
    }

    public Builder longitude(double aLongitude)
    {
      mLongitude = aLongitude;
      return this;
    }

    /**
     * Each call creates a new instance from the builder's current values, so one builder can
     * produce several.
     */
    public XSCoordinates build()
    {
      return new XSCoordinates(this);
    }
  }
}
