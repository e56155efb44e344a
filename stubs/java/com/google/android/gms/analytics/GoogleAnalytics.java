// Stand-in for Google Play services analytics' com.google.android.gms.analytics.GoogleAnalytics
// (it needs the Google Play services app, which Robolectric lacks). Only what the app calls:
// getInstance(context), newTracker(trackingId) and setAppOptOut. It keeps the opt-out, which its
// trackers honour.
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {
    static final String TAG = "GoogleAnalytics";
    private static GoogleAnalytics __instance;
    private static Context __application;

    private volatile boolean _appOptOut;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        // One instance per application, as in a process of its own (each test run starts one).
        if (__instance == null || __application != context.getApplicationContext()) {
            __application = context.getApplicationContext();
            __instance = new GoogleAnalytics();
        }
        return __instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    public void setAppOptOut(boolean optOut) {
        _appOptOut = optOut;
        Log.d(TAG, "app opt out: " + optOut);
    }

    boolean getAppOptOut() {
        return _appOptOut;
    }
}
