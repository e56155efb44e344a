package com.quavaren.registration;

/**
 * The host of a {@link RegistrationClient}: it is told how the session and logins go, and shows
 * what the client asks for.
 */
public interface RegistrationFeatureProvider {
	/**
	 * The client's session has started; the host shows the welcome screen (through
	 * RegistrationClient.showWelcome) when asked to.
	 */
	void onSessionStarted(boolean shouldShowWelcome);

	/**
	 * A login screen has been put on the screen.
	 */
	void loginStarted();

	/**
	 * The login screen has closed, with the user logged in or not.
	 */
	void loginFinished(boolean isLoggedIn);

	/**
	 * The user's level has changed (log in, log out, new profile), so the features the user may
	 * see must be filtered again.
	 */
	void onUserLevelChanged();

	/**
	 * Shows a web page, in the given colors when they are not null.
	 */
	void showWebsite(String url, Integer foregroundColor, Integer backgroundColor);
}
