/*
 * Lists the conditions attached to a strategy as read by Gson, with accessors that turn missing
 * keys into defaults.
 */
package vallelin.sdk.rest.models;

import com.google.gson.annotations.SerializedName;

public class Requirement {
    @SerializedName("foregroundOnly")
    private Boolean mIsForegroundOnly;

    @SerializedName("wifiOnly")
    private Boolean mIsWifiOnly;

    @SerializedName("numberOfCalls")
    private Integer mNumberOfCalls;

    @SerializedName("timeExpired")
    private Integer mTimeExpired;

    public boolean isForegroundOnly() {
        // Missing flags read as false, a missing numberOfCalls as 0, and a missing timeExpired as
        // -1.
        return mIsForegroundOnly != null && mIsForegroundOnly;
    }

    public boolean isWifiOnly() {
        return mIsWifiOnly != null && mIsWifiOnly;
    }

    public int numberOfCalls() {
       return mNumberOfCalls == null ? 0 : mNumberOfCalls;
    }

    public int timeExpred() {
        return mTimeExpired == null ? -1 : mTimeExpired;
    }
}
