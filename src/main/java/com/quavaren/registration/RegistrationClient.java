package com.quavaren.registration;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.quavaren.wallaby.feature.Feature;

/**
 * Base for registration back ends: sessions, login state and which features a user may see.
 */
public abstract class RegistrationClient {
	
	/**
	 * Expected values of a feature's user level, compared exactly and case-sensitively.
	 */
	final protected String USER_LEVEL_LOGGED_IN = "loggedin";
	final protected String USER_LEVEL_LOGGED_OUT = "loggedout";
	
	public abstract void showWelcome(int requestCode);
	public abstract void onActivityResult(int requestCode, int resultCode, Intent data);
	public abstract boolean onBackPressed();
	public abstract void endSession();
	
	public abstract Fragment getLoyaltyFragment();
	
	/**
	 * Called when a logged-in/logged-out session is started.
	 */
	public abstract void startSession(int requestCode);
	
	/**
	 * Returns true if a user is logged in.
	 */
	public abstract boolean isLoggedIn();
	
	/**
	 * Return true if a feature should be enabled, false otherwise.
	 */
	public boolean isFeatureAvailable(Feature feature) {
		String level = feature.getUserLevel();
		// An empty or null level means the feature ignores login state; any level not listed below
		// disables it.
		if (TextUtils.isEmpty(level)) {
			// Not a user level feature. Enable.
			return true;
		}
		else if (USER_LEVEL_LOGGED_IN.equals(level)) {
			return isLoggedIn();
		}
		else if (USER_LEVEL_LOGGED_OUT.equals(level)) {
			return !isLoggedIn();
		}
		else {
			// Unknown feature type, defaults to false.
			return false;
		}
	}
}
