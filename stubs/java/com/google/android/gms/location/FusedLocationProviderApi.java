// Stand-in for Google Play services' com.google.android.gms.location.FusedLocationProviderApi
// (location library, which binds to the Google Play services app that Robolectric lacks). Only
// requestLocationUpdates and removeLocationUpdates. Playing that app's part, it hands on to the
// platform's LocationManager: a request listens to those of the GPS and network providers that
// are on, whatever its priority, starting with their most recent known location, and stops after
// the request's number of updates or once its client disconnects.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A class here rather than an interface as in Google Play services, and it hands each request to
 * the platform's LocationManager instead of fusing location sources.
 */
public class FusedLocationProviderApi {
    private static final String TAG = "FusedLocationApi";

    private final Map<LocationListener, Registration> _registrations = new HashMap<>();

    FusedLocationProviderApi() {
    }

    /**
     * Returns nothing, where the library's method gives a PendingResult<Status>.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        removeLocationUpdates(client, listener);
        Registration registration = new Registration(client, request, listener);
        synchronized (_registrations) {
            _registrations.put(listener, registration);
        }
        registration.start();
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        Registration registration;
        synchronized (_registrations) {
            registration = _registrations.remove(listener);
        }
        if (registration != null) {
            registration.stop();
        }
    }

    static List<String> providersOn(LocationManager locationManager) {
        List<String> providers = new ArrayList<>(2);
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            providers.add(LocationManager.NETWORK_PROVIDER);
        }
        return providers;
    }

    private final class Registration implements android.location.LocationListener {
        private final GoogleApiClient _client;
        private final LocationRequest _request;
        private final LocationListener _listener;
        private final LocationManager _locationManager;
        private int _updates;
        private boolean _isStopped;

        Registration(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            _client = client;
            _request = request;
            _listener = listener;
            _locationManager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }

        void start() {
            Location last = null;
            try {
                for (String provider : providersOn(_locationManager)) {
                    // Only the request's fastest interval is read here, as the platform's minimum
                    // time between updates with no minimum distance, so the request's priority
                    // changes nothing.
                    _locationManager.requestLocationUpdates(provider, _request._fastestInterval, 0f, this, Looper.getMainLooper());
                    Location known = _locationManager.getLastKnownLocation(provider);
                    if (known != null && (last == null || known.getTime() > last.getTime())) {
                        last = known;
                    }
                }
            } catch (SecurityException e) {
                Log.w(TAG, "No location permission: " + e.getMessage());
            }
            if (last != null) {
                final Location location = last;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        onLocationChanged(location);
                    }
                });
            }
        }

        void stop() {
            _isStopped = true;
            _locationManager.removeUpdates(this);
        }

        @Override
        public void onLocationChanged(Location location) {
            if (_isStopped) {
                return;
            }
            if (!_client.isConnected()) {
                removeLocationUpdates(_client, _listener);
                return;
            }
            if (++_updates >= _request._numUpdates) {
                removeLocationUpdates(_client, _listener);
            }
            _listener.onLocationChanged(location);
        }
    }
}
