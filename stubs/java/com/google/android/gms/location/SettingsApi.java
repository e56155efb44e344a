// Stand-in for Google Play services' com.google.android.gms.location.SettingsApi (location
// library, which asks the Google Play services app that Robolectric lacks). Only
// checkLocationSettings. Playing that app's part, it asks the platform's LocationManager: SUCCESS
// when the GPS or the network provider is on, otherwise RESOLUTION_REQUIRED, whose resolution
// opens the platform's location settings.
package com.google.android.gms.location;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class SettingsApi {
    SettingsApi() {
    }

    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
        LocationManager locationManager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        // Ignores the request; the real check weighs each request's priority against the
        // providers.
        Status status = !FusedLocationProviderApi.providersOn(locationManager).isEmpty()
                ? new Status(LocationSettingsStatusCodes.SUCCESS, null, null)
                : new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, "location is off",
                        new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        return new PendingResult<>(new LocationSettingsResult(status));
    }
}
