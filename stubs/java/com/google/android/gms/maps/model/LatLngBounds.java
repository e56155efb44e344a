// Stand-in for Google Maps' com.google.android.gms.maps.model.LatLngBounds (Google Play services
// maps before AndroidX is not served): the bounds that MapUtil.createLatLngBounds gives to
// CameraUpdateFactory.newLatLngBounds, as its south-west and north-east corners.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    /**
     * No south-above-north check, unlike the real class.
     */
    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }
}
