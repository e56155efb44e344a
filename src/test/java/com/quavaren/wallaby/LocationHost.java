package com.quavaren.wallaby;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part for location: the user lets the app use it, and the GPS (the provider
 * Robolectric turns on) has a fix, which the Play services location stand-in hands on.
 */
public final class LocationHost {
    /** Manhattan, Midtown: where a run's device is unless a test puts it elsewhere. */
    public static final double LAT = 40.7580;
    public static final double LNG = -73.9855;

    private LocationHost() {
    }

    /**
     * Called from setUp, before any activity starts, so the first location read finds Midtown.
     */
    public static void install() {
        locate(LAT, LNG);
    }

    /**
     * Grants both location permissions and sets a GPS location at the point. A later call moves
     * the device, as the settings test does for Boston.
     */
    public static void locate(double lat, double lng) {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(10f);
        // Stamped now, so this location is the newest one the device has.
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) application.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }
}
