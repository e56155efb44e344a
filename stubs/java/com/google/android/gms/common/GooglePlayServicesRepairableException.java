// Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesRepairableException
// (base library). AdvertisingIdLoader catches it; the stand-ins never throw it.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
    public GooglePlayServicesRepairableException(String message) {
        super(message);
    }
}
