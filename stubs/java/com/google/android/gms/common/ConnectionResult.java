// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult (base library,
// which needs the Google Play services app that Robolectric lacks). Only what the app calls:
// SUCCESS, getErrorCode (MediaService's cast consumer logs it), hasResolution and
// startResolutionForResult. The stand-ins play that app's part, so
// connections succeed and a result has no resolution to start.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    public int getErrorCode() {
        return SUCCESS;
    }

    public boolean hasResolution() {
        return false;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        // No resolution to start.
    }
}
