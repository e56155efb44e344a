// Stand-in for Google Play services' com.google.android.gms.common.GoogleApiAvailability (base
// library, which checks for the Google Play services app that Robolectric lacks). Only what the
// app calls: getInstance, isGooglePlayServicesAvailable and showErrorDialogFragment. The stand-ins
// play that app's part, so it is always available and there is no error to show.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability __instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return __instance;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public boolean showErrorDialogFragment(Activity activity, int errorCode, int requestCode) {
        Log.d("GoogleApiAvailability", "no error dialog for code " + errorCode);
        return false;
    }
}
