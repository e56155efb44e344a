/*
 * Signs users in and up against Gigya's accounts REST API and keeps the session as a stored UID.
 * Each action builds a parameter map and sends a GigyaRequest, which adds the API key, signs the
 * parameters when sent and hands the JSON answer to a GigyaListener; errorCode 0 runs that
 * listener's onSuccess, which may chain the next request. Each onSuccess that completes a login or
 * signup calls onUserLoggedIn, which stores UID and EMAIL for the constructor to read back on the
 * next start. Social login runs a web page in another activity and returns through
 * onActivityResult to onSocialLoginResult. Requests carry this client as their tag, so endSession
 * cancels them together.
 */
package com.quavaren.registration;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.ArrayMap;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.widget.EditText;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.quavaren.wallaby.FragmentContainerActivity;
import com.quavaren.wallaby.R;
import com.quavaren.wallaby.WebLinkFragment;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.Registration;
import com.talvetix.view.AlertDialogFragment;
import com.talvetix.view.TextDialogFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles user registration and log in with Gigya's accounts REST API: e-mail login and sign-up,
 * social login (Facebook, Twitter, Google) through Gigya's login page, and password reset.
 */
public class GigyaClient extends AccountClient<GigyaLoginFragment, GigyaLoyaltyFragment> {
    private static final String TAG = GigyaClient.class.getSimpleName();

    /**
     * Request code of the social login page; GigyaLoginFragment and GigyaLoyaltyFragment hand
     * results with this code back to onSocialLoginResult.
     */
    private static final int SOCIAL_LOGIN_REQUEST = 7474;
    /**
     * Passed in the web page's arguments, and read back in onSocialLoginResult as the extra that
     * holds the page's final URL.
     */
    private static final String SOCIAL_LOGIN_RESULT = "com.quavaren.registration.GIGYA_LOGIN_RESULT";
    private static final String DEFAULT_REDIRECT = "quavaren://oauth/gigya";
    /**
     * Gigya's error code for a social login whose account still needs its registration completed.
     */
    private static final int ACCOUNT_PENDING_REGISTRATION = 206001;
    /**
     * Indexed by startSocialLogin's provider number; slot 0 is null, so 1, 2 and 3 map to
     * providers and 0 fails the range check.
     */
    private static final String[] SOCIAL_PROVIDERS = {null, "facebook", "twitter", "googleplus"};

    private final String _apiKey;
    /**
     * Used only as the HMAC key in GigyaRequest.signature; it is never put into the request
     * parameters.
     */
    private final String _secret;
    /**
     * Goes into both the API URL of every request and the social login page URL.
     */
    private final String _dataCenter;
    private final String _redirect;

    /**
     * Non-null exactly while a user is logged in, as isLoggedIn reports; set by onUserLoggedIn,
     * cleared by logout and endSession.
     */
    private String _uid;

    public GigyaClient(FragmentActivity activity,
                       RegistrationFeatureProvider provider,
                       Registration feature,
                       String apiKey,
                       String secret,
                       String dataCenter,
                       String redirect,
                       boolean shouldShowOnLaunch) {
        super(activity, provider, feature, "GigyaPrefs", "gigya loading", shouldShowOnLaunch);
        _apiKey = apiKey;
        _secret = secret;
        _dataCenter = dataCenter;
        _redirect = TextUtils.isEmpty(redirect) ? DEFAULT_REDIRECT : redirect;

        // A stored UID is the logged-in session; the e-mail is kept with it for display.
        _uid = _sharedPreferences.getString("UID", null);
        // Without a UID any stored e-mail is ignored, so a logged-out start has a null _email.
        _email = _uid != null ? _sharedPreferences.getString("EMAIL", null) : null;
    }

    @Override
    void attach(GigyaLoginFragment fragment) {
        // Gives the login fragment this client so it can call back into the public methods below.
        fragment.setGigyaClient(this);
    }

    @Override
    public boolean isLoggedIn() {
        return _uid != null;
    }

    @Override
    public boolean onBackPressed() {
        // Back is consumed (true) whenever a login fragment exists: either the fragment handled
        // it, or a non-welcome login screen is closed. Only an unhandled press on the welcome
        // screen returns false, as does the case with no login fragment, leaving the press to the
        // caller.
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

    @Override
    public void showWelcome(int containerId) {
        showLoginFragment(containerId, GigyaLoginFragment.newWelcomeInstance());
    }

    @Override
    public Fragment getLoyaltyFragment() {
        // A new fragment on each call replaces the one held, so logout and onUserLoggedIn notify
        // only the latest.
        _loyaltyFragment = new GigyaLoyaltyFragment();
        _loyaltyFragment.setGigyaClient(this);
        return _loyaltyFragment;
    }

    @Override
    public void endSession() {
        // Pending requests are dropped so their results cannot log the user back in.
        _requestQueue.cancelAll(this);
        // Unlike logout, the preferences are left as they are, so a client built later still reads
        // the stored UID.
        _uid = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results of other request codes are ignored here.
        if (requestCode == SOCIAL_LOGIN_REQUEST) {
            onSocialLoginResult(resultCode, data);
        }
    }

    public void showEmailLogin() {
        // A container id of 0 means none is known; with a login fragment already present nothing
        // is added, so a second call does not stack another screen.
        if (_loginFragmentContainerId != 0 && _loginFragment == null) {
            showLoginFragment(_loginFragmentContainerId, GigyaLoginFragment.newLoginInstance());
        }
    }

    public void logout() {
        // The server logout is sent only when a UID exists, but the local state below is cleared
        // in every case.
        if (_uid != null) {
            Map<String, String> params = new ArrayMap<>(1);
            params.put("UID", _uid);
            // The server session is ended without waiting for the answer.
            _requestQueue.add(new GigyaRequest("accounts.logout", params, new GigyaListener(false) {
                // Nothing to do on success; with showsErrors false a failed logout shows no alert
                // either.
                @Override
                void onSuccess(JSONObject response) {
                }
            }));
        }
        _uid = null;
        _email = null;
        // Removing UID makes the next start logged out, since the constructor treats a stored UID
        // as the session.
        _sharedPreferences.edit()
                .remove("UID")
                .remove("EMAIL")
                .remove("REMINDER")
                .apply();

        if (_loyaltyFragment != null) {
            _loyaltyFragment.onUserLoggedOut();
        }
        // Runs after _uid is cleared, so isLoggedIn is already false when the provider is told the
        // user level changed.
        _provider.onUserLevelChanged();
    }

    /**
     * Logs in with an e-mail address and password.
     */
    public void verifyMemberCridentials(final String email, String password) {
        // include=profile puts the profile in the answer, so profileEmail can use the account's
        // e-mail and fall back to the typed address when the profile has none.
        Map<String, String> params = new ArrayMap<>(3);
        params.put("loginID", email);
        params.put("password", password);
        params.put("include", "profile");
        send(new GigyaRequest("accounts.login", params, new GigyaListener(true) {
            @Override
            void onSuccess(JSONObject response) {
                onUserLoggedIn(response.optString("UID"), profileEmail(response, email));
            }
        }));
    }

    /**
     * Signs up a new member with an e-mail address and password; dateOfBirth is yyyy-MM-dd.
     */
    public void createMember(final String email, final String password, final String firstName,
                             final String lastName, final boolean isFemale, final String zip,
                             final String dateOfBirth) {
        // Two steps: initRegistration yields a regToken, and only its success sends
        // accounts.register with that token and finalizeRegistration=true, whose answer is read
        // for the UID. The empty map still gets apiKey and format from GigyaRequest.
        send(new GigyaRequest("accounts.initRegistration", new ArrayMap<String, String>(0), new GigyaListener(true) {
            @Override
            void onSuccess(JSONObject response) {
                Map<String, String> params = new ArrayMap<>(5);
                params.put("regToken", response.optString("regToken"));
                params.put("email", email);
                params.put("password", password);
                // The date string is split at '-' inside profile(); see there for what a malformed
                // date leaves out.
                params.put("profile", profile(firstName, lastName, isFemale, zip, dateOfBirth));
                params.put("finalizeRegistration", "true");
                send(new GigyaRequest("accounts.register", params, new GigyaListener(true) {
                    @Override
                    void onSuccess(JSONObject response) {
                        onUserLoggedIn(response.optString("UID"), email);
                    }
                }));
            }
        }));
    }

    /**
     * Completes the registration of a social login that Gigya reported as pending.
     */
    public void createSocialMember(final String regToken, final String email, String firstName,
                                   String lastName, boolean isFemale, String zip, String dateOfBirth) {
        // setAccountInfo stores the profile, e-mail included, on the pending account; only after
        // it succeeds does finalizeRegistration run with the same regToken, and its UID completes
        // the login.
        Map<String, String> params = new ArrayMap<>(2);
        params.put("regToken", regToken);
        params.put("profile", profile(firstName, lastName, isFemale, zip, dateOfBirth, email));
        send(new GigyaRequest("accounts.setAccountInfo", params, new GigyaListener(true) {
            @Override
            void onSuccess(JSONObject response) {
                Map<String, String> params = new ArrayMap<>(1);
                params.put("regToken", regToken);
                send(new GigyaRequest("accounts.finalizeRegistration", params, new GigyaListener(true) {
                    @Override
                    void onSuccess(JSONObject response) {
                        onUserLoggedIn(response.optString("UID"), email);
                    }
                }));
            }
        }));
    }

    /**
     * Opens Gigya's login page for a provider: 1 Facebook, 2 Twitter, 3 Google. The page ends at
     * the redirect URL, which comes back to onSocialLoginResult.
     */
    public void startSocialLogin(int provider) {
        // Index 0 and anything past 3 are logged and dropped; for example provider 2 selects
        // "twitter".
        if (provider < 1 || provider >= SOCIAL_PROVIDERS.length) {
            Log.e(TAG, "Unknown social provider " + provider);
            return;
        }
        // The format receives, in order, the data center, the encoded API key, the provider name
        // and the encoded redirect.
        final String url = _activity.getString(R.string.gigya_social_login_url_format, _dataCenter,
                Uri.encode(_apiKey), SOCIAL_PROVIDERS[provider], Uri.encode(_redirect));
        final FeatureColors colors = _feature.getColors();
        // The redirect and SOCIAL_LOGIN_RESULT go into the page's arguments; onSocialLoginResult
        // reads the URL back from that extra.
        final Bundle args = WebLinkFragment.createArguments(url, colors.getBackground(),
                colors.getForeground(), _redirect, SOCIAL_LOGIN_RESULT);
        final Intent intent = FragmentContainerActivity.createIntent(_activity,
                WebLinkFragment.class.getName(), args);
        // The result goes to the fragment on screen, which hands it back to onSocialLoginResult.
        if (_loginFragment != null && _loginFragment.isAdded()) {
            _loginFragment.startActivityForResult(intent, SOCIAL_LOGIN_REQUEST);
        } else if (_loyaltyFragment != null && _loyaltyFragment.isAdded()) {
            _loyaltyFragment.startActivityForResult(intent, SOCIAL_LOGIN_REQUEST);
        } else {
            // With neither fragment added, the activity itself starts the page and receives the
            // result.
            _activity.startActivityForResult(intent, SOCIAL_LOGIN_REQUEST);
        }
    }

    /**
     * The redirect URL carries UID for a registered account, or regToken with error code 206001
     * for an account whose registration must be completed, in its query or fragment.
     */
    public void onSocialLoginResult(int resultCode, Intent data) {
        // A cancelled page, a missing intent or a missing URL ends here with nothing shown.
        if (resultCode != Activity.RESULT_OK || data == null || !data.hasExtra(SOCIAL_LOGIN_RESULT)) {
            return;
        }
        final Uri uri = Uri.parse(data.getStringExtra(SOCIAL_LOGIN_RESULT));
        final Uri fragment = Uri.parse("?" + (uri.getEncodedFragment() != null ? uri.getEncodedFragment() : ""));
        final String uid = parameter(uri, fragment, "UID");
        final String regToken = parameter(uri, fragment, "regToken");
        final String errorCode = parameter(uri, fragment, "errorCode");

        Map<String, String> params = new ArrayMap<>(2);
        params.put("include", "profile");
        // The pending case is tested first, so a URL with regToken, errorCode 206001 and also a
        // UID goes to signup; the regToken lets getAccountInfo return the unfinished account's
        // profile for the form.
        if (!TextUtils.isEmpty(regToken) && String.valueOf(ACCOUNT_PENDING_REGISTRATION).equals(errorCode)) {
            params.put("regToken", regToken);
            send(new GigyaRequest("accounts.getAccountInfo", params, new GigyaListener(true) {
                @Override
                void onSuccess(JSONObject response) {
                    showSocialSignup(regToken, response.optJSONObject("profile"));
                }
            }));
        } else if (!TextUtils.isEmpty(uid)) {
            // A finished account: getAccountInfo is asked only for the profile e-mail, which may
            // come back null; the UID stored is the one from the URL.
            params.put("UID", uid);
            send(new GigyaRequest("accounts.getAccountInfo", params, new GigyaListener(true) {
                @Override
                void onSuccess(JSONObject response) {
                    onUserLoggedIn(uid, profileEmail(response, null));
                }
            }));
        } else {
            // Neither case applies: the page's errorMessage is shown if present, else the generic
            // failure text.
            String message = parameter(uri, fragment, "errorMessage");
            AlertDialogFragment.newInstance(!TextUtils.isEmpty(message) ? message :
                    _activity.getString(R.string.registration_request_failed), false)
                    .show(_activity.getSupportFragmentManager(), "alert");
        }
    }

    /**
     * The dialog starts with the login field's text, and a valid address is copied back into that
     * field before the reset request is sent.
     */
    public void showRecoverPassword(final EditText emailField) {
        final TextDialogFragment dialog = TextDialogFragment.newInstance(R.string.triton_recover_password_title,
                R.string.triton_recover_password_message,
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
                // Anything Patterns.EMAIL_ADDRESS rejects gets the invalid-address alert and no
                // request.
                if (Patterns.EMAIL_ADDRESS.matcher(text).matches()) {
                    emailField.setText(text);
                    Map<String, String> params = new ArrayMap<>(1);
                    params.put("loginID", text);
                    send(new GigyaRequest("accounts.resetPassword", params, new GigyaListener(true) {
                        @Override
                        void onSuccess(JSONObject response) {
                            showAlert(AlertDialogFragment.newInstance(R.string.triton_recover_sent_title,
                                    R.string.triton_recover_sent_message, false));
                        }

                        // Replaces the default failure alert to put a "not sent" title above
                        // Gigya's message.
                        @Override
                        void onFailure(String message) {
                            showAlert(AlertDialogFragment.newInstance(
                                    _activity.getString(R.string.triton_recover_not_sent), message, false));
                        }
                    }));
                } else {
                    AlertDialogFragment.newInstance(R.string.triton_login_invalid_email, false)
                            .show(_activity.getSupportFragmentManager(), "alert");
                }
            }

            @Override
            public void onTextDialogCancelled(TextDialogFragment textDialogFragment) {}
        });
        dialog.show(_activity.getSupportFragmentManager(), "dialog");
    }

    private void showSocialSignup(String regToken, JSONObject profile) {
        // A null profile becomes empty, so every field passed on below is then null.
        if (profile == null) {
            profile = new JSONObject();
        }
        String dateOfBirth = null;
        // A date only when all three parts exist, for example 1990, 7 and 4 become "1990-07-04"; a
        // missing part leaves it null.
        if (profile.has("birthYear") && profile.has("birthMonth") && profile.has("birthDay")) {
            dateOfBirth = String.format(Locale.US, "%04d-%02d-%02d", profile.optInt("birthYear"),
                    profile.optInt("birthMonth"), profile.optInt("birthDay"));
        }
        String email = profile.optString("email", null);
        String firstName = profile.optString("firstName", null);
        String lastName = profile.optString("lastName", null);
        String gender = profile.optString("gender", null);
        String zip = profile.optString("zip", null);
        // Hidden here because this path ends in a form, not in onUserLoggedIn.
        hideLoading();
        // An existing login fragment is switched to the form; otherwise a new one opens only if a
        // container is known, and with neither nothing is shown.
        if (_loginFragment != null) {
            _loginFragment.showSocialSignup(regToken, email, firstName, lastName, gender, zip, dateOfBirth);
        } else if (_loginFragmentContainerId != 0) {
            showLoginFragment(_loginFragmentContainerId, GigyaLoginFragment.newSocialRegistrationInstance(
                    regToken, email, firstName, lastName, gender, zip, dateOfBirth));
        }
    }

    private void onUserLoggedIn(String uid, String email) {
        hideLoading();
        _uid = uid;
        _email = email;
        // The same keys the constructor reads, so the session survives a restart.
        _sharedPreferences.edit()
                .putString("UID", uid)
                .putString("EMAIL", email)
                .apply();
        // Only a loyalty fragment that has a view is told of the login.
        if (_loyaltyFragment != null && _loyaltyFragment.getView() != null) {
            _loyaltyFragment.onUserLoggedIn(email);
        }
        _provider.onUserLevelChanged();
        // Closed last, after the state and the listeners are updated.
        closeLogin();
    }

    private static String parameter(Uri uri, Uri fragment, String name) {
        // Query first, then the parsed fragment; opaque URIs skip the query because
        // getQueryParameter throws for them.
        String value = uri.isHierarchical() ? uri.getQueryParameter(name) : null;
        return value != null ? value : fragment.getQueryParameter(name);
    }

    private static String profileEmail(JSONObject response, String defaultEmail) {
        JSONObject profile = response.optJSONObject("profile");
        String email = profile != null ? profile.optString("email", null) : null;
        // Falls back when the answer has no profile or its e-mail is absent or empty.
        return !TextUtils.isEmpty(email) ? email : defaultEmail;
    }

    private static String profile(String firstName, String lastName, boolean isFemale, String zip, String dateOfBirth) {
        // Without an e-mail, putOpt leaves that key out of the profile.
        return profile(firstName, lastName, isFemale, zip, dateOfBirth, null);
    }

    /**
     * The Gigya profile object; gender is "f" or "m", and the yyyy-MM-dd date of birth is split
     * into birthYear, birthMonth and birthDay.
     */
    private static String profile(String firstName, String lastName, boolean isFemale, String zip,
                                  String dateOfBirth, String email) {
        JSONObject profile = new JSONObject();
        try {
            profile.put("firstName", firstName);
            profile.put("lastName", lastName);
            profile.put("gender", isFemale ? "f" : "m");
            profile.put("zip", zip);
            profile.putOpt("email", email);
            // A date with fewer than three parts, or a part that is not a number, stops here with
            // a log; fields put before the failure stay, so "1990-07" keeps birthYear 1990 and
            // birthMonth 7 but has no birthDay.
            String[] parts = dateOfBirth.split("-");
            profile.put("birthYear", Integer.parseInt(parts[0]));
            profile.put("birthMonth", Integer.parseInt(parts[1]));
            profile.put("birthDay", Integer.parseInt(parts[2]));
        } catch (JSONException | NumberFormatException | ArrayIndexOutOfBoundsException e) {
            Log.w(TAG, "Error building profile: " + e.getMessage(), e);
        }
        // Sent as one form parameter holding the JSON text.
        return profile.toString();
    }

    /**
     * Handles a Gigya answer: errorCode 0 is success, anything else is shown as an alert with
     * Gigya's error text. The loading dialog stays up through chained requests and goes when the
     * login ends or an alert is shown.
     */
    private abstract class GigyaListener implements Response.Listener<JSONObject>, Response.ErrorListener {
        /**
         * False only for logout: its failures, from HTTP or from Gigya, pass without an alert.
         */
        private final boolean _showsErrors;

        GigyaListener(boolean showsErrors) {
            _showsErrors = showsErrors;
        }

        abstract void onSuccess(JSONObject response);

        void onFailure(String message) {
            showAlert(AlertDialogFragment.newInstance(message, false));
        }

        @Override
        public void onResponse(JSONObject response) {
            // A missing errorCode reads as -1 and counts as a failure.
            int errorCode = response.optInt("errorCode", -1);
            if (errorCode == 0) {
                onSuccess(response);
            } else if (_showsErrors) {
                // Message order: errorDetails if non-empty, else errorMessage, else the generic
                // text; an answer with errorDetails "" and errorMessage "Bad login" shows "Bad
                // login".
                String message = response.optString("errorDetails", null);
                onFailure(!TextUtils.isEmpty(message) ? message : response.optString("errorMessage",
                        _activity.getString(R.string.registration_request_failed)));
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // Network and HTTP failures, and ParseErrors from parseNetworkResponse, arrive here;
            // each is logged, and only the generic text is shown.
            Log.w(TAG, "Gigya request failed: " + error.getMessage(), error);
            if (_showsErrors) {
                onFailure(_activity.getString(R.string.registration_request_failed));
            }
        }
    }

    /**
     * A POST of form parameters to one method of Gigya's REST API (e.g. accounts.login at
     * accounts.<data center>.gigya.com), with the site's API key and a signature made with its
     * secret, answered with a JSON object.
     */
    private class GigyaRequest extends Request<JSONObject> {
        private final Map<String, String> _params;
        private final GigyaListener _listener;

        GigyaRequest(String method, Map<String, String> params, GigyaListener listener) {
            // The URL format gets the method's namespace, the data center and the full method:
            // "accounts.login" gives "accounts", the data center and "accounts.login". The method
            // must contain a dot, or substring throws.
            super(Method.POST, _activity.getString(R.string.gigya_api_url_format,
                    method.substring(0, method.indexOf('.')), _dataCenter, method), listener);
            _params = params;
            // The caller's map is kept and changed in place; every call site here passes a new
            // map.
            _params.put("apiKey", _apiKey);
            _params.put("format", "json");
            _listener = listener;
            // The tag lets endSession cancel every pending request of this client.
            setTag(GigyaClient.this);
        }

        /**
         * Signed as it is sent, with the secret, which is not sent itself; a secret that cannot
         * sign fails the request.
         */
        @Override
        protected Map<String, String> getParams() {
            // The old sig is dropped first so a later call on the same request does not sign its
            // own previous signature; timestamp, in seconds, and nonce are renewed on each call.
            _params.remove("sig");
            _params.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            _params.put("nonce", UUID.randomUUID().toString());
            _params.put("sig", signature(getUrl(), _params));
            return _params;
        }

        /**
         * Gigya's request signature: the Base64 HMAC-SHA1, keyed with the Base64-decoded secret,
         * of "POST&", the encoded URL, "&" and the encoded, sorted parameters.
         */
        private String signature(String url, Map<String, String> params) {
            StringBuilder query = new StringBuilder();
            // Names in TreeSet order, values encoded and names not: {b=2, a=x y} gives
            // "a=x%20y&b=2".
            for (String name : new TreeSet<>(params.keySet())) {
                query.append(query.length() > 0 ? "&" : "").append(name).append('=').append(encode(params.get(name)));
            }
            try {
                Mac mac = Mac.getInstance("HmacSHA1");
                // The secret is Base64-decoded into the key; NO_WRAP below keeps the Base64
                // signature on one line.
                mac.init(new SecretKeySpec(Base64.decode(_secret, Base64.DEFAULT), "HmacSHA1"));
                // The whole query is encoded once more, so its "&" and "=" appear as %26 and %3D
                // in the signed base string.
                byte[] base = ("POST&" + encode(url) + "&" + encode(query.toString())).getBytes("UTF-8");
                return Base64.encodeToString(mac.doFinal(base), Base64.NO_WRAP);
            } catch (GeneralSecurityException | UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }

        /** Percent-encoding as RFC 3986 gives it. */
        private String encode(String value) {
            try {
                // URLEncoder does form encoding; the replacements turn "+" into %20, "*" into %2A
                // and %7E back into "~", so "a b*~" becomes "a%20b%2A~".
                return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
            try {
                // Charset from the response headers, utf-8 when none is given.
                String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException | JSONException e) {
                // A body that is not a JSON object becomes a ParseError, which reaches
                // onErrorResponse.
                return Response.error(new ParseError(e));
            }
        }

        @Override
        protected void deliverResponse(JSONObject response) {
            // Only successes pass here; errors reach the same listener as the ErrorListener given
            // to the super constructor.
            _listener.onResponse(response);
        }
    }
}
