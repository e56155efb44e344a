// Stand-in for Google Maps' com.google.android.gms.maps.SupportMapFragment (Google Play services
// maps before AndroidX is not served; no map renderer is rebuilt). Only newInstance(options) and
// getMapAsync. Its view is a plain scrolling list in which its GoogleMap shows the camera and the
// markers; the map, made with the view, lives as long as the fragment, and getMapAsync hands it
// over on the main thread once the view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private GoogleMapOptions _options;
    private GoogleMap _map;
    private final List<OnMapReadyCallback> _pendingCallbacks = new ArrayList<>();

    public static SupportMapFragment newInstance(GoogleMapOptions options) {
        SupportMapFragment fragment = new SupportMapFragment();
        fragment._options = options;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (_map == null) {
            _map = new GoogleMap(_options != null ? _options._camera : null);
        }
        ScrollView view = new ScrollView(getContext());
        view.setBackgroundColor(0xffe4eed8);
        LinearLayout list = new LinearLayout(getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (8*getResources().getDisplayMetrics().density);
        list.setPadding(padding, padding, padding, padding);
        view.addView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        _map.setView(list);
        for (OnMapReadyCallback callback : _pendingCallbacks) {
            postMapReady(callback);
        }
        _pendingCallbacks.clear();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        _map.setView(null);
    }

    /**
     * No thread check; the real fragment throws IllegalStateException off the main thread.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (_map != null && getView() != null) {
            postMapReady(callback);
        } else {
            _pendingCallbacks.add(callback);
        }
    }

    private void postMapReady(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(_map);
            }
        });
    }
}
