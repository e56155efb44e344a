/*
 * Fetches the device's advertising ID info from Google Play services and returns it as the
 * loader's result, or null when the lookup fails.
 */
package com.quavaren.loader;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

/**
 * A loader to load Google's advertising ID.
 */
public class AdvertisingIdLoader extends CompleteAsyncTaskLoader<AdvertisingIdClient.Info> {
    /**
     * Creates a new instance of the Loader.
     *
     * @param context Reference to a Context.
     */
    public AdvertisingIdLoader(Context context) {
        super(context);
    }

    @Override
    public AdvertisingIdClient.Info loadInBackground() {
        // Stays null if the lookup throws, so callers must handle a null result.
        AdvertisingIdClient.Info adInfo = null;

        try {
            // This is a blocking call, which is why it runs in loadInBackground rather than on the
            // main thread.
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getContext());
        } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
            // Failures are only logged as warnings and not rethrown.
            Log.w(AdvertisingIdLoader.class.getSimpleName(), "Unable to get Google Advertising ID Info: " + e.getMessage());
        }

        return adInfo;
    }
}
