/*
 * Declares two ways a host starts Play services resolution for a fragment, one from a
 * ConnectionResult and one from a Status, each of which may throw SendIntentException.
 */
package com.quavaren.wallaby;

import android.content.IntentSender;
import android.support.v4.app.Fragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;

public interface PlayServicesSupportProvider {
	void startResolutionForResult(Fragment fragment, ConnectionResult result, int requestCode) throws IntentSender.SendIntentException;
	void startResolutionForResult(Fragment fragment, Status result, int requestCode) throws IntentSender.SendIntentException;
}
