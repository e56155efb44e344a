// Stand-in for Google Play services' com.google.android.gms.ads.identifier.AdvertisingIdClient
// (it asks the Google Play services app, which Robolectric lacks). Only getAdvertisingIdInfo and
// Info's getId and isLimitAdTrackingEnabled. Playing that app's part, it hands out one id per
// device: a random UUID made on first use and kept in this stand-in's own preferences, with ad
// tracking not limited.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {
    /**
     * This stub runs on any thread. Google's client throws IllegalStateException on the main
     * thread.
     */
    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        SharedPreferences prefs = context.getSharedPreferences("com.google.android.gms.ads.identifier", Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("id", id).apply();
        }
        return new Info(id, false);
    }

    public static final class Info {
        private final String _id;
        private final boolean _limitAdTrackingEnabled;

        public Info(String id, boolean limitAdTrackingEnabled) {
            _id = id;
            _limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return _id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return _limitAdTrackingEnabled;
        }
    }
}
