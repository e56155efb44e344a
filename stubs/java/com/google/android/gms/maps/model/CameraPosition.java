// Stand-in for Google Maps' com.google.android.gms.maps.model.CameraPosition (Google Play services
// maps before AndroidX is not served). Only what the app uses: fromLatLngZoom, target and zoom.
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    private CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static CameraPosition fromLatLngZoom(LatLng target, float zoom) {
        return new CameraPosition(target, zoom);
    }
}
