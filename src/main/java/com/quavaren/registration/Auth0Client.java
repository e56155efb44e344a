/*
 * Connects the app's registration layer to Auth0: it signs members in or up with email and
 * password, keeps their email, tokens and user metadata in private preferences, and gates features
 * on that metadata. A login or sign-up runs through CredentialsListener. Its success stores the
 * tokens and starts a UserProfileListener, which fetches the profile and retries once with a fresh
 * id token from the refresh token. On success that listener saves metadata and closes the login
 * screen; on final failure it logs the user out. Callbacks that touch dialogs or fragments are
 * posted to _handler, and one shared progress dialog spans these steps. startSession must run
 * before showEmailLogin can add a login screen, because it records the container id.
 */
package com.quavaren.registration;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.ArrayMap;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.widget.EditText;

import com.auth0.android.Auth0;
import com.auth0.android.authentication.AuthenticationAPIClient;
import com.auth0.android.authentication.AuthenticationException;
import com.auth0.android.callback.BaseCallback;
import com.auth0.android.result.Credentials;
import com.auth0.android.result.Delegation;
import com.auth0.android.result.UserProfile;
import com.quavaren.wallaby.R;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.Registration;
import com.talvetix.view.AlertDialogFragment;
import com.talvetix.view.ProgressDialogFragment;
import com.talvetix.view.TextDialogFragment;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles user registration and log in with Auth0.
 */

public class Auth0Client extends RegistrationClient {
    private static final String TAG = Auth0Client.class.getSimpleName();

    private final FragmentActivity _activity;
    /**
     * Bound to the looper of the thread that built the client; each Auth0 callback that shows or
     * removes dialogs or fragments is posted through it.
     */
    private final Handler _handler = new Handler();

    private final RegistrationFeatureProvider _provider;
    private final Registration _feature;

    /**
     * Holds EMAIL, ID, ACCESS, REFRESH, METADATA and REMINDER; a stored EMAIL is what restores a
     * signed-in state in the constructor.
     */
    private final SharedPreferences _sharedPreferences;
    private final AuthenticationAPIClient _authenticationClient;
    /**
     * Passed to signUp, login and resetPassword alike.
     */
    private final
    @Nullable
    String _databaseConnection;
    /**
     * Combined with the REMINDER time in initializeSession to decide whether a signed-out user is
     * offered the welcome screen.
     */
    private final boolean _shouldShowOnLaunch;

    /**
     * Stays 0 until startSession records it, and showEmailLogin refuses to add a fragment while it
     * is 0.
     */
    private int _loginFragmentContainerId;

    /**
     * Makes initializeSession run only on the first startSession call.
     */
    private boolean _didStartSession = false;
    /**
     * Set while a welcome or login fragment is attached and cleared by closeLogin; onBackPressed
     * only consumes presses while it is set.
     */
    private Auth0LoginFragment _loginFragment;
    private Auth0LoyaltyFragment _loyaltyFragment;
    /**
     * One dialog shared by password reset, login or sign-up, and profile loading; callers check
     * isAdded before showing it so overlapping steps reuse it rather than adding it twice.
     */
    private ProgressDialogFragment _loading;

    /**
     * Non-null exactly when isLoggedIn reports true.
     */
    @Nullable
    private String _email;
    /**
     * Last known Auth0 user metadata, read by isFeatureAvailable; null when none was stored, when
     * parsing failed, or after logout.
     */
    @Nullable
    private Map<String, Object> _userMetadata;

    /**
     * At most one login or sign-up is current; starting another cancels this one so only the
     * latest result is applied.
     */
    private CredentialsListener _credentialsListener;
    /**
     * At most one profile load is current; loadUserProfile cancels the previous one before
     * starting a new one.
     */
    private UserProfileListener _userProfileListener;

    public Auth0Client(final FragmentActivity activity,
                       RegistrationFeatureProvider provider,
                       Registration feature,
                       String clientId,
                       String domain,
                       String databaseConnection,
                       boolean shouldShowOnLaunch) {
        _activity = activity;
        _provider = provider;
        _feature = feature;
        _sharedPreferences = activity.getSharedPreferences("Auth0Prefs", Context.MODE_PRIVATE);
        final Auth0 auth0 = new Auth0(clientId, domain);
        _authenticationClient = new AuthenticationAPIClient(auth0);
        _databaseConnection = databaseConnection;
        _shouldShowOnLaunch = shouldShowOnLaunch;

        // Not cancelable, so the user cannot dismiss it while a request is running.
        _loading = ProgressDialogFragment.newInstance(R.string.triton_loading);
        _loading.setIndeterminate(true);
        _loading.setCancelable(false);

        // A stored email restores the signed-in state without a network call, and the saved
        // metadata JSON is rebuilt key by key into a map.
        String email = _sharedPreferences.getString("EMAIL", "");
        if (!TextUtils.isEmpty(email)) {
            _email = email;

            if (_sharedPreferences.contains("METADATA")) {
                try {
                    final JSONObject userMetadata = new JSONObject(_sharedPreferences.getString("METADATA", null));
                    _userMetadata = new ArrayMap<>(userMetadata.length());
                    Iterator<String> iterator = userMetadata.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        _userMetadata.put(key, userMetadata.get(key));
                    }
                } catch (JSONException e) {
                    // A corrupt METADATA value leaves the user signed in but with no metadata, so
                    // every metadata-based level denies until a profile load replaces it.
                    Log.w(TAG, "Error parsing user metadata: " + e.getMessage(), e);
                    _userMetadata = null;
                }
            }

            // Runs without a progress dialog; on success it still reaches closeLogin, which
            // reports loginFinished(true) to the provider.
            loadUserProfile(false);
        }
    }

    /**
     * Evaluates the feature's user-level string against login state and _userMetadata. An empty
     * level allows the feature, and any form not matched below denies it.
     */
    @Override
    public boolean isFeatureAvailable(Feature feature) {
        final String userLevel = feature.getUserLevel();
        if (TextUtils.isEmpty(userLevel)) {
            return true;

        } else if (userLevel.startsWith("equals ")) {
            // The limit of 3 keeps spaces inside the expected value: "equals tier gold plus" gives
            // key "tier" and value "gold plus", which is compared with the stored value's
            // toString().
            final String[] parts = userLevel.split(" ", 3);
            if (parts.length != 3) {
                return false;
            } else {
                final Object eValue = _userMetadata != null ? _userMetadata.get(parts[1]) : null;
                return eValue != null && parts[2].equals(eValue.toString());
            }

        } else {
            // Splits on single spaces, so the part count picks the form: 1 for login state, 2 for
            // a boolean or key test, 4 for a numeric comparison; 3 parts goes to default.
            final String[] parts = userLevel.split(" ");
            final Object value;
            switch (parts.length) {
                case 1: // no-value use levels
                    if ("loggedin".equals(userLevel)) {
                        return isLoggedIn();
                    } else if ("loggedout".equals(userLevel)) {
                        return !isLoggedIn();
                    } else {
                        return false;
                    }

                case 2: // value unary use levels
                    switch (parts[0]) {
                        case "true":
                            value = _userMetadata != null ? _userMetadata.get(parts[1]) : null;
                            // Only a real Boolean counts; a stored string "true" does not match.
                            return value instanceof Boolean && (boolean) value;
                        case "false":
                            value = _userMetadata != null ? _userMetadata.get(parts[1]) : null;
                            return value instanceof Boolean && !(boolean) value;
                        case "has":
                            // True even when the key maps to a null value.
                            return _userMetadata != null && _userMetadata.containsKey(parts[1]);
                        default:
                            return false;
                    }

                case 4: // value binary use levels
                    if (!"compare".equals(parts[0])) {
                        return false;
                    }
                    // Numbers are truncated by intValue, so a stored 2.9 tested with "compare
                    // points >= 3" becomes 2 >= 3 and denies.
                    value = _userMetadata != null ? _userMetadata.get(parts[1]) : null;
                    if (value instanceof Number) {
                        final int numericValue = ((Number) value).intValue();
                        final int checkValue;
                        try {
                            // A non-integer check value such as "3.5" fails parsing and denies the
                            // feature.
                            checkValue = Integer.parseInt(parts[3]);
                        } catch (NumberFormatException e) {
                            Log.w(TAG, "Error parsing check value from user level: " + userLevel, e);
                            return false;
                        }
                        switch (parts[2]) {
                            case "=":
                                return numericValue == checkValue;
                            case "!=":
                                return numericValue != checkValue;
                            case "<":
                                return numericValue < checkValue;
                            case ">":
                                return numericValue > checkValue;
                            case "<=":
                                return numericValue <= checkValue;
                            case ">=":
                                return numericValue >= checkValue;
                            default:
                                return false;
                        }
                    }

                // A compare whose stored value is not a Number falls through the case-4 branch to
                // here and is denied.
                default:
                    return false;
            }
        }
    }

    /**
     * Depends only on the in-memory email. endSession clears it without touching preferences, so a
     * client built later from the same preferences appears signed in again.
     */
    @Override
    public boolean isLoggedIn() {
        return _email != null;
    }

    /**
     * Returns true when the press is consumed. The fragment handles it first; if it declines, a
     * welcome screen passes the press back to the caller while a login screen is closed.
     */
    @Override
    public boolean onBackPressed() {
        if (_loginFragment != null) {
            if (!_loginFragment.onBackPressed()) {
                if (_loginFragment.isWelcomeInstance()) {
                    return false;
                } else {
                    closeLogin();
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Records the container on every call. Only the first call evaluates stored state; later calls
     * report onSessionStarted(false), so the welcome is not offered again.
     */
    @Override
    public void startSession(int loginFragmentContainerId) {
        Log.d(TAG, "startSession " + (_didStartSession ? "already started" : "first time"));
        _loginFragmentContainerId = loginFragmentContainerId;
        if (!_didStartSession) {
            _didStartSession = true;
            initializeSession();
        } else {
            _provider.onSessionStarted(false);
        }
    }

    /**
     * commitAllowingStateLoss lets the transaction proceed after the activity has saved its state,
     * at the cost of the change being lost if that state is restored.
     */
    @Override
    public void showWelcome(final int containerId) {
        _loginFragment = Auth0LoginFragment.newWelcomeInstance();
        _loginFragment.setAuth0Client(this);
        _activity.getSupportFragmentManager()
                .beginTransaction()
                .add(containerId, _loginFragment)
                .commitAllowingStateLoss();
        _provider.loginStarted();
    }

    /**
     * Each call creates a new fragment and makes it the one that receives login, logout and
     * profile updates.
     */
    @Override
    public Fragment getLoyaltyFragment() {
        _loyaltyFragment = new Auth0LoyaltyFragment();
        _loyaltyFragment.setAuth0Client(this);
        return _loyaltyFragment;
    }

    /**
     * Cancelled listeners still receive their network results but ignore them. Only the in-memory
     * email is cleared; stored tokens and metadata remain.
     */
    @Override
    public void endSession() {
        if (_credentialsListener != null) {
            _credentialsListener.cancel();
            _credentialsListener = null;
        }
        if (_userProfileListener != null) {
            _userProfileListener.cancel();
            _userProfileListener = null;
        }
        _email = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    /**
     * @return This client's Registration instance.
     */

    public Registration getFeature() {
        return _feature;
    }

    /**
     * @return The current user, or null if no user is signed in.
     */
    @Nullable
    public String getEmail() {
        return _email;
    }

    public void remindLater() {
        remindLater(30); // 30 days
    }

    public void skipLogin() {
        remindLater(60); // 60 days
    }

    /**
     * Stores noon of the day `days` ahead, then closes the login screen. initializeSession offers
     * the welcome once today's noon is strictly after it: set on day 0 with 30, the stored time is
     * noon of day 30, equal on day 30, so the welcome first returns on day 31.
     */
    public void remindLater(int days) {
        final Calendar calendar = noonToday();
        calendar.add(Calendar.DATE, days);
        _sharedPreferences.edit()
                .putLong("REMINDER", calendar.getTimeInMillis())
                .apply();
        closeLogin();
    }

    /**
     * Prefills the dialog from the login form's email field. When the entry is a valid address, it
     * is copied back to the form and Auth0 is asked to send a reset email.
     */
    public void showRecoverPassword(final EditText emailField) {
        final TextDialogFragment dialog = TextDialogFragment.newInstance(R.string.auth0_reset_password_title,
                R.string.auth0_reset_password_message,
                R.string.triton_send_password_button,
                android.R.string.cancel);
        dialog.setConfigurator(new TextDialogFragment.TextDialogConfigurator() {
            @Override
            public void onConfigureTextDialog(TextDialogFragment textDialogFragment, EditText editText) {
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                editText.setText(emailField.getText().toString());
            }
        });
        dialog.setListener(new TextDialogFragment.TextDialogFragmentListener() {
            @Override
            public void onTextDialogComplete(TextDialogFragment textDialogFragment, String text) {
                if (Patterns.EMAIL_ADDRESS.matcher(text).matches()) {
                    emailField.setText(text);

                    if (!_loading.isAdded()) {
                        _loading.show(_activity.getSupportFragmentManager(), "auth0 loading");
                    }
                    // Both outcomes go through ShowDialogFragmentRunnable, which dismisses this
                    // loading dialog before showing the result.
                    _authenticationClient.resetPassword(text, _databaseConnection)
                            .start(new BaseCallback<Void, AuthenticationException>() {
                                @Override
                                public void onSuccess(Void payload) {
                                    new ShowDialogFragmentRunnable(AlertDialogFragment.newInstance(R.string.triton_recover_sent_title,
                                            R.string.triton_recover_sent_message,
                                            false)).post();
                                }

                                @Override
                                public void onFailure(AuthenticationException error) {
                                    new ShowDialogFragmentRunnable(AlertDialogFragment.newInstance(_activity.getString(R.string.triton_recover_not_sent),
                                            error.getDescription(),
                                            false)).post();
                                }
                            });
                } else {
                    // An invalid address shows an alert and sends nothing; the loading dialog was
                    // never shown on this path.
                    final AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstance(R.string.triton_login_invalid_email, false);
                    alertDialogFragment.show(_activity.getSupportFragmentManager(), "alert");
                }
            }

            @Override
            public void onTextDialogCancelled(TextDialogFragment textDialogFragment) {}
        });
        dialog.show(_activity.getSupportFragmentManager(), "dialog");
    }

    /**
     * With no fragment attached it only reports loginFinished, so the provider learns the current
     * login state on every call.
     */
    public void closeLogin() {
        Log.d(TAG, "closeLogin "+ (_loginFragment != null ? "had login fragment" : ""));
        if (_loginFragment != null) {
            _activity.getSupportFragmentManager()
                    .beginTransaction()
                    .remove(_loginFragment)
                    .commitAllowingStateLoss();
            _loginFragment = null;
        }
        _provider.loginFinished(isLoggedIn());
    }

    /**
     * Clears every stored key including REMINDER, so a later initializeSession finds no reminder
     * and can offer the welcome again. The loyalty fragment is told first, then the provider
     * re-evaluates feature levels.
     */
    public void logout() {
        _email = null;
        _userMetadata = null;
        _sharedPreferences.edit()
                .remove("EMAIL")
                .remove("ID")
                .remove("ACCESS")
                .remove("REFRESH")
                .remove("METADATA")
                .remove("REMINDER")
                .apply();

        if (_loyaltyFragment != null) {
            _loyaltyFragment.onUserLoggedOut();
        }

        _provider.onUserLevelChanged();
    }

    public void showWebsite(String url) {
        final FeatureColors colors = _feature.getColors();
        _provider.showWebsite(url, colors.getForeground(), colors.getBackground());
    }

    /**
     * Forgets the fragment only if it is still the current one, so closing an older instance does
     * not detach a newer one from updates.
     */
    public void onLoyaltyFragmentClosed(Auth0LoyaltyFragment fragment) {
        if (_loyaltyFragment == fragment) {
            _loyaltyFragment = null;
        }
    }

    /**
     * Verifies if there is an account for this email and password in the Auth0 user database.
     *
     * @param email       The supposed member's email address
     * @param password    The password to check
     */
    public void verifyMemberCredentials(String email, String password) {
        // Cancelling the previous attempt makes its late result be ignored, so only this attempt
        // can sign the user in.
        if (_credentialsListener != null) {
            _credentialsListener.cancel();
        }
        _credentialsListener = new CredentialsListener(email, password).verify();
    }

    /**
     * Creates a new user account for this email address and password in the Auth0 user database.
     *
     * @param email       The new member's email address
     * @param password    The password for the new account
     */
    public void createMember(String email, String password) {
        // The same cancel-then-replace rule as verifyMemberCredentials applies, so a pending login
        // and a sign-up cannot both complete.
        if (_credentialsListener != null) {
            _credentialsListener.cancel();
        }
        _credentialsListener = new CredentialsListener(email, password).register();
    }

    /**
     * Does nothing before startSession has supplied a container id, or while a welcome or login
     * fragment is already attached.
     */
    void showEmailLogin() {
        if (_loginFragmentContainerId != 0 && _loginFragment == null) {
            _loginFragment = Auth0LoginFragment.newLoginInstance();
            _loginFragment.setAuth0Client(this);
            _activity.getSupportFragmentManager()
                    .beginTransaction()
                    .add(_loginFragmentContainerId, _loginFragment)
                    .commit();
            _provider.loginStarted();
        }
    }

    /**
     * Tokens are written before the profile load, because loadUserProfile reads ID and REFRESH
     * from preferences; apply() updates the in-memory preferences at once, so those reads see the
     * new values.
     */
    private void onUserLoggedIn(String email, Credentials credentials) {
        _email = email;
        _sharedPreferences.edit()
                .putString("EMAIL", email)
                .putString("ID", credentials.getIdToken())
                .putString("ACCESS", credentials.getAccessToken())
                .putString("REFRESH", credentials.getRefreshToken())
                .apply();

        loadUserProfile(true);
    }

    /**
     * The metadata is persisted as JSON and feature levels are re-evaluated only when it differs
     * from the cached map; the login screen is closed after every successful load.
     */
    private void onUserProfileLoaded(UserProfile userProfile) {
        updateCurrentUserView(_email);
        final Map<String, Object> newUserMetadata = userProfile.getUserMetadata();
        if (!newUserMetadata.equals(_userMetadata)) {
            final JSONObject userMetadataObject = new JSONObject(newUserMetadata);
            _sharedPreferences.edit().putString("METADATA", userMetadataObject.toString()).apply();
            _userMetadata = newUserMetadata;
            _provider.onUserLevelChanged();
        }
        closeLogin();
    }

    /**
     * A restored email skips the welcome. Otherwise the welcome is offered only when enabled and
     * the REMINDER time is before noon today; a missing REMINDER reads as 0, the epoch, which is
     * always earlier.
     */
    private void initializeSession() {
        if (_email != null) {
            updateCurrentUserView(_email);
            finishStartSession(false);
        } else {
            final Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(_sharedPreferences.getLong("REMINDER", 0));
            finishStartSession(_shouldShowOnLaunch && calendar.before(noonToday()));
        }
    }

    /**
     * Missing tokens default to empty strings. The earlier load is cancelled so only the newest
     * one applies.
     */
    private void loadUserProfile(boolean showLoading) {
        if (_userProfileListener != null) {
            _userProfileListener.cancel();
        }
        _userProfileListener = new UserProfileListener(_sharedPreferences.getString("ID", ""),
                _sharedPreferences.getString("REFRESH", ""),
                showLoading).start();
    }

    private void finishStartSession(boolean shouldShowWelcome) {
        _provider.onSessionStarted(shouldShowWelcome);
    }

    private void updateCurrentUserView(String email) {
        if (_loyaltyFragment != null) {
            _loyaltyFragment.onUserLoggedIn(email);
        }
    }

    /**
     * Uses local wall-clock noon, so reminder checks compare whole days regardless of the time of
     * day a reminder was set.
     */
    private static Calendar noonToday() {
        final Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * Sent with both login and sign-up. The scope includes offline_access, which in OpenID Connect
     * requests the refresh token later used for delegation. The device name falls back to
     * "Android" when Build.MODEL is empty.
     */
    private static Map<String, Object> buildAuthParams() {
        final Map<String, Object> authParams = new HashMap<>(2);
        authParams.put("scope", "openid offline_access");
        authParams.put("device", TextUtils.isEmpty(Build.MODEL) ? "Android" : Build.MODEL);
        return authParams;
    }

    /**
     * Loads the profile from the id token. Cancelling only sets flags and does not stop the
     * request: _isCanceled makes late results be ignored, and _isComplete keeps a later cancel
     * from touching the dialog.
     */
    private class UserProfileListener implements BaseCallback<UserProfile, AuthenticationException> {
        private final String _idToken;
        private final String _refreshToken;
        private final boolean _showLoading;

        private boolean _isCanceled;
        private boolean _isComplete;
        /**
         * Null until the first failure; once set, it marks that the single refresh retry has been
         * used.
         */
        private BaseCallback<Delegation, AuthenticationException> _delegationCallback;

        public UserProfileListener(String idToken, String refreshToken, boolean showLoading) {
            _idToken = idToken;
            _refreshToken = refreshToken;
            _showLoading = showLoading;
        }

        /**
         * Returns false and does nothing once the load has finished or was already cancelled.
         */
        public boolean cancel() {
            if (_isComplete) {
                return false;
            }
            if (_showLoading && _loading.isAdded()) {
                _loading.dismissAllowingStateLoss();
            }
            _isCanceled = true;
            _isComplete = true;
            return true;
        }

        public UserProfileListener start() {
            if (_showLoading && !_loading.isAdded()) {
                _loading.show(_activity.getSupportFragmentManager(), "auth0 loading");
            }
            // Passes itself as the callback, so the retry after a token refresh lands in these
            // same methods.
            _authenticationClient.tokenInfo(_idToken).start(this);
            return this;
        }

        @Override
        public void onSuccess(final UserProfile userProfile) {
            Log.d(TAG, "onSuccess from get user profile: " + userProfile.getId());
            if (_isCanceled) {
                Log.d(TAG, "get user profile canceled");
                return;
            }

            // Marked complete before posting, so a cancel arriving before the runnable runs leaves
            // the dialog alone and the profile is still applied.
            _isComplete = true;
            _userProfileListener = null;
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    if (_showLoading && _loading.isAdded()) {
                        _loading.dismissAllowingStateLoss();
                    }
                    onUserProfileLoaded(userProfile);
                }
            });
        }

        @Override
        public void onFailure(final AuthenticationException error) {
            Log.d(TAG, "onFailure while getting profile: " + error.getDescription() + " (" + error.getCode() + ":" + error.getStatusCode() + ")", error);
            if (_isCanceled) {
                Log.d(TAG, "get user profile canceled");
                return;
            }

            // first failure: try once more with a new id token from the refresh token
            if (_delegationCallback == null) {
                // The refreshed id token is saved to ID before the retry, so later loads start
                // from it. A delegation failure re-enters onFailure with _delegationCallback
                // already set and goes straight to the final failure path, so at most two profile
                // requests are made.
                _delegationCallback = new BaseCallback<Delegation, AuthenticationException>() {
                    @Override
                    public void onSuccess(Delegation payload) {
                        Log.d(TAG, "onSuccess from refresh token delegation");
                        if (_isCanceled) {
                            Log.d(TAG, "get user profile canceled");
                            return;
                        }

                        final String idToken = payload.getIdToken();
                        _sharedPreferences.edit().putString("ID", idToken).apply();
                        _authenticationClient.tokenInfo(idToken).start(UserProfileListener.this);
                    }

                    @Override
                    public void onFailure(AuthenticationException error) {
                        Log.d(TAG, "onFailure while refresh token delegation");
                        UserProfileListener.this.onFailure(error);
                    }
                };
                _authenticationClient.delegationWithRefreshToken(_refreshToken).start(_delegationCallback);
                return;
            }

            // Second failure, from either the retry or the delegation: the user is logged out. The
            // error alert appears only when showLoading is set, so the silent check from the
            // constructor fails quietly.
            _isComplete = true;
            _userProfileListener = null;
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    logout();
                    if (_showLoading && _loading.isAdded()) {
                        _loading.dismissAllowingStateLoss();
                    }

                    if (_showLoading) {
                        final AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstance(error.getDescription(), false);
                        alertDialogFragment.show(_activity.getSupportFragmentManager(), "alert");
                    }
                }
            });
        }
    }

    /**
     * Carries one login or sign-up attempt; both requests report Credentials to the same
     * callbacks.
     */
    private class CredentialsListener implements BaseCallback<Credentials, AuthenticationException> {
        private final String _email;
        private final String _password;

        private boolean _isCanceled;
        private boolean _isComplete;

        public CredentialsListener(String email, String password) {
            _email = email;
            _password = password;
        }

        /**
         * Returns false once finished; otherwise it dismisses the shared loading dialog and marks
         * the attempt so its result is ignored.
         */
        public boolean cancel() {
            if (_isComplete) {
                return false;
            }
            _loading.dismissAllowingStateLoss();
            _isCanceled = true;
            _isComplete = true;
            return true;
        }

        public CredentialsListener register() {
            _isComplete = false;
            _isCanceled = false;

            if (!_loading.isAdded()) {
                _loading.show(_activity.getSupportFragmentManager(), "auth0 loading");
            }

            // Sends the sign-up to the configured database connection with the same scope and
            // device parameters as login.
            _authenticationClient.signUp(_email, _password, _databaseConnection)
                    .addAuthenticationParameters(buildAuthParams())
                    .start(this);
            return this;
        }

        public CredentialsListener verify() {
            _isComplete = false;
            _isCanceled = false;

            if (!_loading.isAdded()) {
                _loading.show(_activity.getSupportFragmentManager(), "auth0 loading");
            }

            _authenticationClient
                    .login(_email, _password, _databaseConnection)
                    .addAuthenticationParameters(buildAuthParams())
                    .start(this);
            return this;
        }

        @Override
        public void onSuccess(final Credentials payload) {
            Log.d(TAG, "onSuccess from login/registration: TYPE = " + payload.getType());
            if (_isCanceled) {
                Log.d(TAG, "login/registration canceled");
                return;
            }

            // The loading dialog is not dismissed here: onUserLoggedIn starts a profile load that
            // finds the dialog still added, reuses it, and dismisses it when done.
            _isComplete = true;
            _credentialsListener = null;
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    onUserLoggedIn(_email, payload);
                }
            });
        }

        @Override
        public void onFailure(AuthenticationException error) {
            Log.d(TAG, "onFailure during login/registration: " + error.getDescription() + " (" + error.getCode() + ":" + error.getStatusCode() + ")", error);
            if (_isCanceled) {
                Log.d(TAG, "login/registration canceled");
                return;
            }

            // Failures are not retried; the posted alert dismisses the loading dialog before it
            // appears.
            _isComplete = true;
            _credentialsListener = null;

            new ShowDialogFragmentRunnable(AlertDialogFragment.newInstance(error.getDescription(), false)).post();
        }
    }

    /**
     * Defers a dialog to _handler and dismisses the shared loading dialog just before showing it,
     * so a result from an Auth0 callback replaces the spinner.
     */
    private class ShowDialogFragmentRunnable implements Runnable {
        private final DialogFragment _dialogFragment;

        public ShowDialogFragmentRunnable(DialogFragment dialogFragment) {
            _dialogFragment = dialogFragment;
        }

        public void post() {
            _handler.post(this);
        }

        @Override
        public void run() {
            _loading.dismissAllowingStateLoss();
            _dialogFragment.show(_activity.getSupportFragmentManager(), "alert");
        }
    }
}
