package com.quavaren.wallaby;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Implemented by the application, which keeps the advertising ID info once it is loaded.
 */
public interface AdvertisingIdInterface {
    /**
     * Until this is called, no ID is known, so getAdvertisingId gives null.
     */
    void setAdvertisingIdInfo(AdvertisingIdClient.Info advertisingIdInfo);

    /**
     * The advertising ID, or null when none is known or, with enforceLimitSetting, when the user
     * has limited ad tracking.
     */
    String getAdvertisingId(boolean enforceLimitSetting);
}
