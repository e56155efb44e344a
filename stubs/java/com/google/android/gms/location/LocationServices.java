// Stand-in for Google Play services' com.google.android.gms.location.LocationServices (location
// library, which binds to the Google Play services app that Robolectric lacks). Only API,
// FusedLocationApi and SettingsApi, whose stand-ins hand on to the platform's LocationManager.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {
    public static final Api API = new Api("LocationServices.API");
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final SettingsApi SettingsApi = new SettingsApi();

    private LocationServices() {
    }
}
