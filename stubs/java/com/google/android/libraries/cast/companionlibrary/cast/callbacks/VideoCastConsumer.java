// Stand-in for the Cast Companion Library's
// com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumer (the library
// is not served): the callbacks MediaService's cast consumer overrides. The stand-in
// VideoCastManager calls them on the main thread.
package com.google.android.libraries.cast.companionlibrary.cast.callbacks;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.common.ConnectionResult;

public interface VideoCastConsumer {

    void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId, boolean wasLaunched);

    void onApplicationConnectionFailed(int errorCode);

    void onApplicationStatusChanged(String appStatus);

    void onApplicationDisconnected(int errorCode);

    void onRemoteMediaPlayerMetadataUpdated();

    void onRemoteMediaPlayerStatusUpdated();

    void onApplicationStopFailed(int errorCode);

    void onMediaLoadResult(int statusCode);

    void onConnected();

    void onDisconnected();

    void onConnectionFailed(ConnectionResult result);

    void onConnectionSuspended(int cause);

    void onConnectivityRecovered();

    void onReconnectionStatusChanged(int status);
}
