// Stand-in for Quantcast's com.quantcast.measurement.service.QuantcastClient (the Quantcast
// measurement SDK is not served). Only the static calls AnalyticsUtil makes: activityStart,
// activityStop and logEvent. There is no Quantcast server here: each call is logged, with its
// labels, under the tag "Quantcast".
package com.quantcast.measurement.service;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

public final class QuantcastClient {
    private static final String TAG = "Quantcast";

    private QuantcastClient() {
    }

    public static void activityStart(Context context, String apiKey, String userId, String[] labels) {
        Log.d(TAG, "activityStart key " + apiKey + " user " + userId + " labels " + Arrays.toString(labels));
    }

    public static void activityStop(String[] labels) {
        Log.d(TAG, "activityStop labels " + Arrays.toString(labels));
    }

    public static void logEvent(String name, String[] labels) {
        Log.d(TAG, "logEvent " + name + " labels " + Arrays.toString(labels));
    }
}
