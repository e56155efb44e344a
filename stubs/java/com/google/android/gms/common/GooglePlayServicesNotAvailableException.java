// Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesNotAvailableException
// (base library). AdvertisingIdLoader catches it; the stand-ins never throw it.
package com.google.android.gms.common;

public final class GooglePlayServicesNotAvailableException extends Exception {
    public GooglePlayServicesNotAvailableException(String message) {
        super(message);
    }
}
