// Stand-in for Google Maps' com.google.android.gms.maps.UiSettings (Google Play services maps
// before AndroidX is not served). Only setMyLocationButtonEnabled: the plain map view has no
// buttons, so it keeps the setting only.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean _isMyLocationButtonEnabled = true;

    public void setMyLocationButtonEnabled(boolean enabled) {
        _isMyLocationButtonEnabled = enabled;
    }
}
