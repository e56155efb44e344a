// Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient (base
// library, which binds to the Google Play services app that Robolectric lacks). Only what the app
// calls: the Builder, connect, disconnect, isConnected and the two callback interfaces. The
// stand-ins play that app's part, so connect always succeeds: onConnected follows on the main
// thread unless the client was disconnected first.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    private final Context _context;
    private final List<ConnectionCallbacks> _connectionCallbacks;
    private boolean _isConnecting;
    private boolean _isConnected;

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private GoogleApiClient(Context context, List<ConnectionCallbacks> connectionCallbacks) {
        _context = context;
        _connectionCallbacks = connectionCallbacks;
    }

    public Context getContext() {
        return _context;
    }

    public void connect() {
        if (_isConnected || _isConnecting) {
            return;
        }
        _isConnecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (_isConnecting) {
                    _isConnecting = false;
                    _isConnected = true;
                    for (ConnectionCallbacks callbacks : _connectionCallbacks) {
                        callbacks.onConnected(null);
                    }
                }
            }
        });
    }

    public void disconnect() {
        _isConnecting = false;
        _isConnected = false;
    }

    public boolean isConnected() {
        return _isConnected;
    }

    public static final class Builder {
        private final Context _context;
        private final List<ConnectionCallbacks> _connectionCallbacks = new ArrayList<>();

        public Builder(Context context) {
            _context = context.getApplicationContext();
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            _connectionCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            // Connections do not fail here.
            return this;
        }

        public Builder addApi(Api api) {
            return this;
        }

        /**
         * This builds with no API added. Google's build() throws IllegalArgumentException in that
         * case.
         */
        public GoogleApiClient build() {
            return new GoogleApiClient(_context, _connectionCallbacks);
        }
    }
}
