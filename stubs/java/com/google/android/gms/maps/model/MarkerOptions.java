// Stand-in for Google Maps' com.google.android.gms.maps.model.MarkerOptions (Google Play services
// maps before AndroidX is not served). Only the setters the app chains: position, title, snippet
// and icon.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng _position;
    String _title;
    String _snippet;
    BitmapDescriptor _icon;

    public MarkerOptions position(LatLng position) {
        _position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        _title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        _snippet = snippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        _icon = icon;
        return this;
    }
}
