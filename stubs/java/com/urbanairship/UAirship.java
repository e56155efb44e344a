// Stand-in for Urban Airship's com.urbanairship.UAirship (the Urban Airship Android SDK is not
// served). Only what the app calls: takeOff(application, options, callback), shared(callback),
// getPushManager() and the OnReadyCallback interface. There is no push server here: takeOff makes
// the one shared instance with its PushManager at once, runs the ready callback, and then runs the
// callbacks that shared() queued before take-off.
package com.urbanairship;

import android.app.Application;
import android.util.Log;

import com.urbanairship.push.PushManager;

import java.util.ArrayList;
import java.util.List;

public class UAirship {
    private static final String TAG = "UAirship";
    private static final List<OnReadyCallback> __pending = new ArrayList<>();
    private static UAirship __shared;

    private final PushManager _pushManager = new PushManager();

    public interface OnReadyCallback {
        void onAirshipReady(UAirship airship);
    }

    private UAirship() {
    }

    public static void takeOff(Application application, AirshipConfigOptions options, OnReadyCallback callback) {
        List<OnReadyCallback> pending;
        // Unlike the SDK, which ignores every takeOff after the first, each call here replaces the
        // shared instance.
        synchronized (UAirship.class) {
            // A new application (each test run starts one) takes off anew.
            __shared = new UAirship();
            pending = new ArrayList<>(__pending);
            __pending.clear();
        }
        Log.d(TAG, "takeOff " + application.getPackageName() + " with " + options.getProperties().stringPropertyNames());
        if (callback != null) {
            callback.onAirshipReady(__shared);
        }
        for (OnReadyCallback c : pending) {
            c.onAirshipReady(__shared);
        }
    }

    public static void shared(OnReadyCallback callback) {
        UAirship airship;
        synchronized (UAirship.class) {
            airship = __shared;
            if (airship == null) {
                __pending.add(callback);
                return;
            }
        }
        callback.onAirshipReady(airship);
    }

    public PushManager getPushManager() {
        return _pushManager;
    }
}
