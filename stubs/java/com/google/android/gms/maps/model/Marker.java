// Stand-in for Google Maps' com.google.android.gms.maps.model.Marker (Google Play services maps
// before AndroidX is not served): a pin that GoogleMap.addMarker made from its options. The app
// calls setTag and getTag; the map's plain view shows the title and snippet.
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng _position;
    private final String _title;
    private final String _snippet;
    private Object _tag;

    public Marker(MarkerOptions options) {
        _position = options._position;
        _title = options._title;
        _snippet = options._snippet;
    }

    public LatLng getPosition() {
        return _position;
    }

    public String getTitle() {
        return _title;
    }

    public String getSnippet() {
        return _snippet;
    }

    public void setTag(Object tag) {
        _tag = tag;
    }

    public Object getTag() {
        return _tag;
    }
}
