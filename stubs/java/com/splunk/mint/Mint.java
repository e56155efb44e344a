// Stand-in for Splunk MINT's com.splunk.mint.Mint (the Splunk MINT SDK is not served). Only the
// static calls AnalyticsUtil makes: disableNetworkMonitoring and initAndStartSession. There is no
// MINT server here: both calls are logged under the tag "Mint".
package com.splunk.mint;

import android.content.Context;
import android.util.Log;

public final class Mint {
    private static final String TAG = "Mint";

    private Mint() {
    }

    public static void disableNetworkMonitoring() {
        Log.d(TAG, "network monitoring disabled");
    }

    public static void initAndStartSession(Context context, String apiKey) {
        Log.d(TAG, "session started for " + context.getPackageName() + " key " + apiKey);
    }
}
