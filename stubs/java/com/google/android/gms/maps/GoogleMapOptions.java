// Stand-in for Google Maps' com.google.android.gms.maps.GoogleMapOptions (Google Play services maps
// before AndroidX is not served). Only the setters the app chains. The plain map view has no
// toolbar, gestures or zoom controls, so only the starting camera is kept.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class GoogleMapOptions {
    CameraPosition _camera;

    public GoogleMapOptions mapToolbarEnabled(boolean enabled) {
        return this;
    }

    public GoogleMapOptions rotateGesturesEnabled(boolean enabled) {
        return this;
    }

    public GoogleMapOptions tiltGesturesEnabled(boolean enabled) {
        return this;
    }

    public GoogleMapOptions zoomControlsEnabled(boolean enabled) {
        return this;
    }

    public GoogleMapOptions camera(CameraPosition camera) {
        _camera = camera;
        return this;
    }
}
