// Stand-in for Google Maps' com.google.android.gms.maps.OnMapReadyCallback (Google Play services
// maps before AndroidX is not served), which LocationDirectoryFragment implements.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
