// Stand-in for Google Maps' com.google.android.gms.maps.CameraUpdate (Google Play services maps
// before AndroidX is not served): a camera move that GoogleMap.animateCamera applies, as made by
// CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    final LatLng _target;
    final Float _zoom;
    final LatLngBounds _bounds;
    final int _padding;

    CameraUpdate(LatLng target, Float zoom, LatLngBounds bounds, int padding) {
        _target = target;
        _zoom = zoom;
        _bounds = bounds;
        _padding = padding;
    }
}
