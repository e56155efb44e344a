// Stand-in for Google Play services' com.google.android.gms.common.api.Status (base library). Only
// what the app calls: getStatusCode, getStatusMessage and startResolutionForResult, which starts
// the resolution's activity (e.g. the platform's location settings) for a result.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public final class Status implements Result {
    private final int _statusCode;
    private final String _statusMessage;
    private final Intent _resolution;

    public Status(int statusCode, String statusMessage, Intent resolution) {
        _statusCode = statusCode;
        _statusMessage = statusMessage;
        _resolution = resolution;
    }

    public int getStatusCode() {
        return _statusCode;
    }

    public String getStatusMessage() {
        return _statusMessage;
    }

    /**
     * Starts a plain Intent; the real Status sends a PendingIntent's IntentSender.
     */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (_resolution != null) {
            activity.startActivityForResult(_resolution, requestCode);
        }
    }

    @Override
    public Status getStatus() {
        return this;
    }
}
