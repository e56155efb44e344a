// Stand-in for Google Play services analytics' com.google.android.gms.analytics.Tracker (it needs
// the Google Play services app, which Robolectric lacks). Only send(hit): there is no analytics
// server here, so each hit is logged under the tag "GoogleAnalytics" with its tracking id, or
// dropped while the app is opted out.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private final GoogleAnalytics _analytics;
    private final String _trackingId;

    Tracker(GoogleAnalytics analytics, String trackingId) {
        _analytics = analytics;
        _trackingId = trackingId;
    }

    public void send(Map<String, String> hit) {
        if (_analytics.getAppOptOut()) {
            Log.d(GoogleAnalytics.TAG, "opted out, hit dropped: " + hit);
        } else {
            Log.d(GoogleAnalytics.TAG, "hit " + _trackingId + " " + hit);
        }
    }
}
