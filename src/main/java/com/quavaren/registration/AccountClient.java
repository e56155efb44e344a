/*
 * Holds the state and steps that a member account's login flow shares: the preferences file, the
 * Volley queue of the host activity, the reminder time and the login fragment currently on screen.
 * startSession decides, once per client, whether the host should offer the welcome screen.
 * showLoginFragment and closeLogin put the login fragment up and take it down, and report each
 * step to the provider. send raises one shared loading dialog that cannot be cancelled; it stays
 * up until hideLoading or showAlert takes it down.
 */
package com.quavaren.registration;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.R;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.Registration;
import com.talvetix.view.AlertDialogFragment;
import com.talvetix.view.ProgressDialogFragment;

import java.util.Calendar;

/**
 * What GigyaClient and TritonClient share: a member account of a sign-in service, reached through
 * Volley, whose login screen (L) and loyalty screen (Y) are the app's own fragments. It keeps the
 * session's start, the login reminder, the login screen and the loading dialog of their requests.
 */
abstract class AccountClient<L extends Fragment, Y extends Fragment> extends RegistrationClient {
    final FragmentActivity _activity;
    final RegistrationFeatureProvider _provider;
    final Registration _feature;
    final SharedPreferences _sharedPreferences;
    final RequestQueue _requestQueue;
    /**
     * Whether a logged-out user may be offered the welcome screen when the first session starts.
     */
    private final boolean _shouldShowOnLaunch;
    private final String _loadingTag;
    private final ProgressDialogFragment _loading;

    /**
     * Set by every startSession; it stays 0 until then, and subclasses treat 0 as having no place
     * to show a login screen.
     */
    int _loginFragmentContainerId;
    /**
     * Ensures the welcome decision is made only on this client's first startSession; every later
     * call reports false.
     */
    private boolean _didStartSession = false;
    L _loginFragment;
    Y _loyaltyFragment;
    /**
     * Filled in by subclasses from the account; it is null while no one is logged in.
     */
    String _email;

    AccountClient(FragmentActivity activity, RegistrationFeatureProvider provider, Registration feature,
                  String preferencesName, String loadingTag, boolean shouldShowOnLaunch) {
        _activity = activity;
        _provider = provider;
        _feature = feature;
        _sharedPreferences = activity.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        // The cast throws ClassCastException unless the activity implements VolleyProvider.
        _requestQueue = ((VolleyProvider) activity).getRequestQueue();
        _shouldShowOnLaunch = shouldShowOnLaunch;
        _loadingTag = loadingTag;

        // A single dialog is built here and reused by every send, so only one ever shows at a
        // time.
        _loading = ProgressDialogFragment.newInstance(R.string.triton_loading);
        _loading.setIndeterminate(true);
        _loading.setCancelable(false);
    }

    /** Hands this client to a login screen before it shows. */
    abstract void attach(L fragment);

    @Override
    public void startSession(int loginFragmentContainerId) {
        _loginFragmentContainerId = loginFragmentContainerId;
        if (!_didStartSession) {
            _didStartSession = true;
            if (isLoggedIn()) {
                _provider.onSessionStarted(false);
            } else {
                final Calendar calendar = Calendar.getInstance();
                // A missing REMINDER reads as 0, the epoch, which is always before noon today.
                // After remindLater(30), a session 30 days later compares noon to noon and before
                // is false, so the welcome returns only from day 31.
                calendar.setTimeInMillis(_sharedPreferences.getLong("REMINDER", 0));
                _provider.onSessionStarted(_shouldShowOnLaunch && calendar.before(noonToday()));
            }
        } else {
            _provider.onSessionStarted(false);
        }
    }

    public Registration getFeature() {
        return _feature;
    }

    public String getDisplayEmail() {
        return _email;
    }

    public void remindLater() {
        remindLater(30); // 30 days
    }

    public void skipLogin() {
        remindLater(60); // 60 days
    }

    private void remindLater(int days) {
        final Calendar calendar = noonToday();
        // The reminder is set to noon of the day that many days ahead, not exactly that many days
        // from the current moment.
        calendar.add(Calendar.DATE, days);
        _sharedPreferences.edit()
                .putLong("REMINDER", calendar.getTimeInMillis())
                .apply();
        closeLogin();
    }

    public void closeLogin() {
        if (_loginFragment != null) {
            // commitAllowingStateLoss lets this run after the activity has saved its state, where
            // commit would throw; the removal can then be lost when that state is restored.
            _activity.getSupportFragmentManager()
                    .beginTransaction()
                    .remove(_loginFragment)
                    .commitAllowingStateLoss();
            _loginFragment = null;
        }
        // Reported even when no login screen was open.
        _provider.loginFinished(isLoggedIn());
    }

    public void showWebsite(String url) {
        final FeatureColors colors = _feature.getColors();
        _provider.showWebsite(url, colors.getForeground(), colors.getBackground());
    }

    public void onLoyaltyFragmentClosed(Y fragment) {
        // Only the fragment being tracked clears the field, so an older instance that closes late
        // does not drop a newer one.
        if (_loyaltyFragment == fragment) {
            _loyaltyFragment = null;
        }
    }

    void showLoginFragment(int containerId, L fragment) {
        _loginFragment = fragment;
        // The fragment receives its client before the transaction is committed, so the client is
        // there once its lifecycle starts.
        attach(fragment);
        _activity.getSupportFragmentManager()
                .beginTransaction()
                .add(containerId, _loginFragment)
                .commitAllowingStateLoss();
        _provider.loginStarted();
    }

    /** Sends a request that the user waits for, with the loading dialog up. */
    void send(Request<?> request) {
        // The isAdded check stops a second request from showing the same dialog twice while an
        // earlier one is still waiting.
        if (!_loading.isAdded()) {
            _loading.show(_activity.getSupportFragmentManager(), _loadingTag);
        }
        _requestQueue.add(request);
    }

    void showAlert(AlertDialogFragment alert) {
        // The loading dialog is dismissed first, so the alert does not end up shown beneath it.
        hideLoading();
        alert.show(_activity.getSupportFragmentManager(), "alert");
    }

    void hideLoading() {
        if (_loading.isAdded()) {
            _loading.dismissAllowingStateLoss();
        }
    }

    private static Calendar noonToday() {
        // Noon in the device's time zone on the current day; only the time fields are changed.
        final Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
}
