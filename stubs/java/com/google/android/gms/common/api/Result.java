// Stand-in for Google Play services' com.google.android.gms.common.api.Result (base library): what
// a PendingResult delivers, here LocationSettingsResult.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
