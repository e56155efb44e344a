// Stand-in for Google Maps' com.google.android.gms.maps.model.BitmapDescriptorFactory (Google Play
// services maps before AndroidX is not served). Only defaultMarker(hue).
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(hue);
    }
}
