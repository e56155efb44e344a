// Stand-in for Google Play services' com.google.android.gms.location.LocationRequest (location
// library). Only what the app calls: create, the setters and the two priorities; the
// FusedLocationProviderApi stand-in reads them.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    int _priority = PRIORITY_BALANCED_POWER_ACCURACY;
    long _interval;
    long _fastestInterval;
    int _numUpdates = Integer.MAX_VALUE;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        _priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        _interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        _fastestInterval = millis;
        return this;
    }

    /**
     * Takes zero or less, which the real request rejects with IllegalArgumentException.
     */
    public LocationRequest setNumUpdates(int numUpdates) {
        _numUpdates = numUpdates;
        return this;
    }
}
