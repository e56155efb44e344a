// Stand-in for Google Maps' com.google.android.gms.maps.model.BitmapDescriptor (Google Play
// services maps before AndroidX is not served): a marker's icon, here only a default pin's hue.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final float _hue;

    BitmapDescriptor(float hue) {
        _hue = hue;
    }
}
