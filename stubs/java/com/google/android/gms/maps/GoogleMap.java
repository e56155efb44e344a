// Stand-in for Google Maps' com.google.android.gms.maps.GoogleMap (Google Play services maps
// before AndroidX is not served; no map renderer is rebuilt). Only what LocationDirectoryFragment
// calls. The map keeps the camera and markers it is given and shows them in SupportMapFragment's
// plain view: a line with the camera, then one line per marker (title and snippet); tapping a
// marker's line is a tap on its info window. A camera move takes effect at once; the camera-idle
// listener hears of it afterwards on the main thread. newLatLngBounds fits the bounds into the
// laid-out view's frame with the zoom scale the app itself uses (a world 256dp wide at zoom 0).
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class GoogleMap {
    private final UiSettings _uiSettings = new UiSettings();
    private final List<Marker> _markers = new ArrayList<>();
    private CameraPosition _camera;
    private boolean _isMyLocationEnabled;
    private boolean _isIndoorEnabled = true;
    private OnCameraIdleListener _onCameraIdleListener;
    private OnInfoWindowClickListener _onInfoWindowClickListener;
    private LinearLayout _view;

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    GoogleMap(CameraPosition camera) {
        _camera = camera != null ? camera : CameraPosition.fromLatLngZoom(new LatLng(0, 0), 2);
    }

    void setView(LinearLayout view) {
        _view = view;
        render();
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        _onCameraIdleListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        _onInfoWindowClickListener = listener;
    }

    public boolean setIndoorEnabled(boolean enabled) {
        _isIndoorEnabled = enabled;
        // Always reports success, and the stored flag changes nothing on the plain view; the real
        // map returns whether indoor maps could be switched.
        return true;
    }

    public UiSettings getUiSettings() {
        return _uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Only stores the flag, with no permission check; the real map throws SecurityException
        // when the app lacks location permission.
        _isMyLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return _isMyLocationEnabled;
    }

    public CameraPosition getCameraPosition() {
        return _camera;
    }

    public void animateCamera(CameraUpdate update) {
        LatLng target = _camera.target;
        float zoom = _camera.zoom;
        if (update._target != null) {
            target = update._target;
        }
        if (update._zoom != null) {
            zoom = update._zoom;
        }
        if (update._bounds != null) {
            LatLngBounds b = update._bounds;
            target = new LatLng((b.southwest.latitude + b.northeast.latitude)/2, (b.southwest.longitude + b.northeast.longitude)/2);
            View frame = _view != null ? (View) _view.getParent() : null;
            // Before the view has been laid out, only the target moves and the zoom is kept; the
            // real map throws IllegalStateException for a newLatLngBounds(bounds, padding) update
            // before layout.
            if (frame != null && frame.getWidth() > 0 && frame.getHeight() > 0) {
                float density = frame.getResources().getDisplayMetrics().density;
                double widthDp = (frame.getWidth() - 2*update._padding)/density;
                double heightDp = (frame.getHeight() - 2*update._padding)/density;
                double lngSpan = Math.abs(b.northeast.longitude - b.southwest.longitude);
                double ySpan = Math.abs(mercatorY(b.northeast.latitude) - mercatorY(b.southwest.latitude));
                double zoomX = lngSpan > 0 ? log2(widthDp*360/(256*lngSpan)) : 21;
                double zoomY = ySpan > 0 ? log2(heightDp*2*Math.PI/(256*ySpan)) : 21;
                zoom = (float) Math.max(2, Math.min(21, Math.min(zoomX, zoomY)));
            }
        }
        _camera = CameraPosition.fromLatLngZoom(target, zoom);
        render();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (_onCameraIdleListener != null) {
                    _onCameraIdleListener.onCameraIdle();
                }
            }
        });
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        _markers.add(marker);
        render();
        return marker;
    }

    public void clear() {
        _markers.clear();
        render();
    }

    private static double mercatorY(double latitude) {
        return Math.log(Math.tan(Math.PI/4 + Math.toRadians(latitude)/2));
    }

    private static double log2(double x) {
        return Math.log(x)/Math.log(2);
    }

    private void render() {
        if (_view == null) {
            return;
        }
        _view.removeAllViews();
        TextView camera = new TextView(_view.getContext());
        camera.setText(String.format(Locale.US, "Map %.5f, %.5f zoom %.1f", _camera.target.latitude, _camera.target.longitude, _camera.zoom));
        _view.addView(camera);
        for (final Marker marker : _markers) {
            TextView line = new TextView(_view.getContext());
            line.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
            line.setPadding(0, 8, 0, 8);
            line.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (_onInfoWindowClickListener != null) {
                        _onInfoWindowClickListener.onInfoWindowClick(marker);
                    }
                }
            });
            _view.addView(line);
        }
    }
}
