/*
 * Runs the account flow against a loyalty service, which is reached by XML posts through Volley.
 * The constructor restores the stored member and quietly asks for the site's name and page. E-mail
 * login, e-mail sign-up and Facebook login all end in onMemberLoggedIn, which saves the member,
 * tells the loyalty screen and the host, and closes the login screen. The Facebook path goes
 * facebookStartLogin, then the LoginManager callback, then loadFacebookUser and the Graph "me"
 * request, then a facebook_login post. A not_found answer there opens the Facebook sign-up page,
 * which finishes through createFacebookMember. Every request is tagged with this client, so
 * endSession can cancel all of them.
 */
package com.quavaren.registration;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.quavaren.wallaby.R;
import com.quavaren.wallaby.feature.Registration;
import com.talvetix.view.AlertDialogFragment;
import com.talvetix.view.TextDialogFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Handles user registration and log in with the Triton loyalty service: e-mail login and sign-up,
 * Facebook login and sign-up, and password recovery. Requests are XML posted to
 * &lt;server&gt;/&lt;partner&gt;/&lt;action&gt; (TritonXmlRequest); the answer is a
 * &lt;response status="ok|not_found|error"&gt; holding a &lt;member id email&gt;, a
 * &lt;site name url&gt; or an error &lt;message&gt;.
 */
public class TritonClient extends AccountClient<TritonLoginFragment, TritonLoyaltyFragment> {
    private static final String TAG = TritonClient.class.getSimpleName();

    /**
     * The partner name goes into each request URL, while the site id and secret go into each
     * request body through body().
     */
    private final String _partnerName;
    private final String _siteId;
    private final String _secret;

    /**
     * Created and registered with LoginManager on the first facebookStartLogin only, so
     * onActivityResult ignores results that arrive before then.
     */
    private CallbackManager _facebookCallbackManager;
    /**
     * Set by the last Facebook login and sent by facebook_login and createFacebookMember; while it
     * is null, body() leaves the facebook_token element out.
     */
    private String _facebookToken;

    /**
     * Non-null means logged in; it is stored under MEMBER and restored by the constructor.
     */
    private String _memberId;

    public TritonClient(FragmentActivity activity,
                        RegistrationFeatureProvider provider,
                        Registration feature,
                        String partnerName,
                        String siteId,
                        String secret,
                        boolean shouldShowOnLaunch) {
        super(activity, provider, feature, "TritonPrefs", "triton loading", shouldShowOnLaunch);
        _partnerName = partnerName;
        _siteId = siteId;
        _secret = secret;

        // EMAIL is read only when a MEMBER is stored, so an e-mail with no member id is never
        // shown.
        _memberId = _sharedPreferences.getString("MEMBER", null);
        _email = _memberId != null ? _sharedPreferences.getString("EMAIL", null) : null;

        // The site's name and loyalty page come from the service; the last ones seen are kept for
        // screens shown before the answer.
        _requestQueue.add(new TritonRequest("site", body(), new TritonListener(false) {
            @Override
            void onSuccess(TritonResponseHandler response) {
                // This request goes straight to the queue rather than through send, so no loading
                // dialog shows, and with showsErrors false any failure is only logged. A null name
                // or URL passed to putString removes that key.
                _sharedPreferences.edit()
                        .putString("SITE_NAME", response.siteName)
                        .putString("SITE_URL", response.siteUrl)
                        .apply();
            }
        }));
    }

    @Override
    void attach(TritonLoginFragment fragment) {
        // Every login fragment shown through showLoginFragment is handed this client before it is
        // added.
        fragment.setTritonClient(this);
    }

    @Override
    public boolean isLoggedIn() {
        return _memberId != null;
    }

    @Override
    public boolean onBackPressed() {
        // Returns true when back was consumed. If the fragment handles back itself, the result is
        // true. If it does not and it is the welcome page, false lets the host act; any other page
        // is closed and gives true. With no login fragment the result is false.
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
        showLoginFragment(containerId, TritonLoginFragment.newWelcomeInstance());
    }

    @Override
    public Fragment getLoyaltyFragment() {
        // Each call builds a new fragment and tracks that one, dropping any earlier instance.
        _loyaltyFragment = new TritonLoyaltyFragment();
        _loyaltyFragment.setTritonClient(this);
        return _loyaltyFragment;
    }

    @Override
    public void endSession() {
        // Pending requests are dropped so their results cannot log the user back in.
        _requestQueue.cancelAll(this);
        // Unlike logout, this keeps _email and the stored MEMBER, so a new client restores the
        // same member from preferences.
        _memberId = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Facebook login activity answers the host activity.
        if (_facebookCallbackManager != null) {
            // Facebook's login screen reports to the host activity, which must pass its results in
            // here for the callback to run.
            _facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    public String getSiteName() {
        // This is null until a site answer has been stored.
        return _sharedPreferences.getString("SITE_NAME", null);
    }

    public void showEmailLogin() {
        // This does nothing until startSession has set a container, or while a login screen is
        // already showing.
        if (_loginFragmentContainerId != 0 && _loginFragment == null) {
            showLoginFragment(_loginFragmentContainerId, TritonLoginFragment.newLoginInstance());
        }
    }

    public void logout() {
        _memberId = null;
        _email = null;
        // REMINDER is removed as well, so at the next first session a logged-out user with
        // shouldShowOnLaunch set is offered the welcome again.
        _sharedPreferences.edit()
                .remove("MEMBER")
                .remove("EMAIL")
                .remove("REMINDER")
                .apply();

        if (_loyaltyFragment != null) {
            _loyaltyFragment.onUserLoggedOut();
        }
        // The host re-filters features after the loyalty screen has already switched to its
        // logged-out view.
        _provider.onUserLevelChanged();
    }

    public void showLoyaltySite() {
        final String url = _sharedPreferences.getString("SITE_URL", null);
        // This does nothing until a site answer with a URL has been stored.
        if (!TextUtils.isEmpty(url)) {
            showWebsite(url);
        }
    }

    /**
     * Logs in with an e-mail address and password.
     */
    public void verifyMemberCredentials(String email, String password) {
        // On "ok" the member is logged in. A "not_found" answer falls to the default onNotFound
        // and shows the generic failure, and any other status shows the service's message.
        send(new TritonRequest("login", body("email", email, "password", password), new TritonListener(true) {
            @Override
            void onSuccess(TritonResponseHandler response) {
                onMemberLoggedIn(response);
            }
        }));
    }

    /**
     * Signs up a new member with an e-mail address and password; dateOfBirth is yyyy-MM-dd.
     */
    public void createMember(String email, String password, boolean isFemale, String zipcode,
                             boolean receiveNews, String dateOfBirth) {
        // Gender is sent as "F" or "M" and the newsletter choice as "true" or "false"; a null zip
        // code or birthday leaves its element out.
        send(new TritonRequest("register", body("email", email, "password", password,
                "gender", isFemale ? "F" : "M", "zip", zipcode, "birthday", dateOfBirth,
                "newsletter", String.valueOf(receiveNews)), new TritonListener(true) {
            @Override
            void onSuccess(TritonResponseHandler response) {
                onMemberLoggedIn(response);
            }
        }));
    }

    /**
     * Signs up the Facebook user that facebookStartLogin found without a membership.
     */
    public void createFacebookMember(String facebookId, String email, boolean isFemale,
                                     String zipcode, boolean receiveNews, String dateOfBirth) {
        send(new TritonRequest("register", body("facebook_id", facebookId,
                "facebook_token", _facebookToken, "email", email, "gender", isFemale ? "F" : "M",
                "zip", zipcode, "birthday", dateOfBirth, "newsletter", String.valueOf(receiveNews)),
                new TritonListener(true) {
                    @Override
                    void onSuccess(TritonResponseHandler response) {
                        onMemberLoggedIn(response);
                    }
                }));
    }

    /**
     * Logs in to Facebook, then to the service with the Facebook account; a Facebook user without
     * a membership is taken to the Facebook sign-up page.
     */
    public void facebookStartLogin() {
        // LoginManager is a shared instance, so the callback is created and registered only once
        // for this client and reused by later logins.
        if (_facebookCallbackManager == null) {
            _facebookCallbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(_facebookCallbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    // A successful Facebook login leads on to the Graph request rather than
                    // straight into a service login.
                    loadFacebookUser(loginResult.getAccessToken());
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onError(FacebookException error) {
                    Log.w(TAG, "Facebook login failed: " + error.getMessage(), error);
                    // The error is shown through showAlert, which also takes down any loading
                    // dialog.
                    showAlert(AlertDialogFragment.newInstance(error.getMessage(), false));
                }
            });
        }
        // The result comes back through onActivityResult and then to the callback above.
        LoginManager.getInstance().logInWithReadPermissions(_activity,
                Arrays.asList("public_profile", "email", "user_birthday"));
    }

    public void showRecoverPassword(final EditText emailField) {
        final TextDialogFragment dialog = TextDialogFragment.newInstance(R.string.triton_recover_password_title,
                R.string.triton_recover_password_message,
                R.string.triton_send_password_button,
                android.R.string.cancel);
        dialog.setConfigurator(new TextDialogFragment.TextDialogConfigurator() {
            @Override
            public void onConfigureTextDialog(TextDialogFragment textDialogFragment, EditText editText) {
                // The dialog's field is set up for e-mail input and prefilled with whatever the
                // login form holds.
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                editText.setText(emailField.getText().toString());
            }
        });
        dialog.setListener(new TextDialogFragment.TextDialogFragmentListener() {
            @Override
            public void onTextDialogComplete(TextDialogFragment textDialogFragment, String text) {
                // Only text that matches the platform's e-mail pattern sends a request, and the
                // accepted address is copied back into the login form.
                if (Patterns.EMAIL_ADDRESS.matcher(text).matches()) {
                    emailField.setText(text);
                    // Unlike the login requests, onFailure is overridden here so the alert carries
                    // the not-sent title and the service's message, and "not_found" arrives here
                    // as the generic failure.
                    send(new TritonRequest("recover", body("email", text), new TritonListener(true) {
                        @Override
                        void onSuccess(TritonResponseHandler response) {
                            showAlert(AlertDialogFragment.newInstance(R.string.triton_recover_sent_title,
                                    R.string.triton_recover_sent_message, false));
                        }

                        @Override
                        void onFailure(String message) {
                            showAlert(AlertDialogFragment.newInstance(
                                    _activity.getString(R.string.triton_recover_not_sent), message, false));
                        }
                    }));
                } else {
                    // Shown directly because no request, and so no loading dialog, has started at
                    // this point.
                    AlertDialogFragment.newInstance(R.string.triton_login_invalid_email, false)
                            .show(_activity.getSupportFragmentManager(), "alert");
                }
            }

            @Override
            public void onTextDialogCancelled(TextDialogFragment textDialogFragment) {}
        });
        dialog.show(_activity.getSupportFragmentManager(), "dialog");
    }

    private void loadFacebookUser(final AccessToken accessToken) {
        // The token is kept before the Graph call, because both facebook_login and
        // createFacebookMember send it.
        _facebookToken = accessToken.getToken();
        GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject user, GraphResponse response) {
                // A Graph error or a missing user object stops the flow with the generic failure
                // alert.
                if (response.getError() != null || user == null) {
                    showAlert(AlertDialogFragment.newInstance(R.string.registration_request_failed, false));
                    return;
                }
                // A missing id becomes an empty string, a missing e-mail becomes null, and a
                // missing or non-"male" gender becomes "F".
                final String id = user.optString("id");
                final String email = user.optString("email", null);
                // Facebook gives "male"/"female" and MM/dd/yyyy; the sign-up page takes "M"/"F"
                // and yyyy-MM-dd.
                final String gender = "male".equals(user.optString("gender")) ? "M" : "F";
                // A birthday that is not in MM/dd/yyyy form, or is missing, becomes null and is
                // left out of the sign-up.
                final String dateOfBirth = convertDate(user.optString("birthday", null));
                // A successful facebook_login logs the member in; a "not_found" answer means the
                // Facebook account has no membership yet.
                send(new TritonRequest("facebook_login", body("facebook_id", id, "facebook_token", _facebookToken),
                        new TritonListener(true) {
                            @Override
                            void onSuccess(TritonResponseHandler response) {
                                onMemberLoggedIn(response);
                            }

                            @Override
                            void onNotFound() {
                                // This override replaces the default failure alert, so the loading
                                // dialog has to be dismissed here before the sign-up page opens.
                                hideLoading();
                                showFacebookSignup(id, email, gender, dateOfBirth);
                            }
                        }));
            }
        });
        Bundle parameters = new Bundle(1);
        // The Graph answer is limited to the four fields read above.
        parameters.putString("fields", "id,email,gender,birthday");
        request.setParameters(parameters);
        request.executeAsync();
    }

    private void showFacebookSignup(String id, String email, String gender, String dateOfBirth) {
        // A login page that is already open is reused; when none is open and no container is set,
        // the sign-up is silently skipped.
        if (_loginFragment == null) {
            if (_loginFragmentContainerId == 0) {
                return;
            }
            showLoginFragment(_loginFragmentContainerId, TritonLoginFragment.newFacebookRegistrationInstance());
            // The page is filled in once the new fragment has its views.
            _activity.getSupportFragmentManager().executePendingTransactions();
        }
        // The Facebook id, e-mail, gender and birthday are passed on, with null as the fourth
        // argument.
        _loginFragment.showFacebookSignup(id, email, gender, null, dateOfBirth);
    }

    private void onMemberLoggedIn(TritonResponseHandler response) {
        hideLoading();
        // An "ok" answer without a member element leaves memberId null, so isLoggedIn stays false.
        _memberId = response.memberId;
        _email = response.memberEmail;
        _sharedPreferences.edit()
                .putString("MEMBER", _memberId)
                .putString("EMAIL", _email)
                .apply();
        // The loyalty screen is told only when it has a view to update.
        if (_loyaltyFragment != null && _loyaltyFragment.getView() != null) {
            _loyaltyFragment.onUserLoggedIn(_email);
        }
        _provider.onUserLevelChanged();
        // Closing last makes the provider hear loginFinished(true) after the user level has
        // changed.
        closeLogin();
    }

    /**
     * The request document: the site id and secret as attributes of &lt;request&gt;, and one
     * element per name and value pair; null values are left out.
     */
    private String body(String... namesAndValues) {
        // String.valueOf turns a null site id or secret into the text "null" instead of throwing.
        StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><request site=\"")
                .append(TextUtils.htmlEncode(String.valueOf(_siteId)))
                .append("\" secret=\"")
                .append(TextUtils.htmlEncode(String.valueOf(_secret)))
                .append("\">");
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            if (namesAndValues[i + 1] != null) {
                body.append('<').append(namesAndValues[i]).append('>')
                        .append(TextUtils.htmlEncode(namesAndValues[i + 1]))
                        .append("</").append(namesAndValues[i]).append('>');
            }
        }
        return body.append("</request>").toString();
    }

    private static String convertDate(String facebookDate) {
        // Both null and an empty string give null.
        if (TextUtils.isEmpty(facebookDate)) {
            return null;
        }
        try {
            // Both formats use Locale.US so the digits do not depend on the device's language.
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(
                    new SimpleDateFormat("MM/dd/yyyy", Locale.US).parse(facebookDate));
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Collects the answer: the status of &lt;response&gt;, the text of &lt;message&gt;, and the
     * attributes of &lt;member&gt; and &lt;site&gt;.
     */
    static class TritonResponseHandler extends DefaultHandler {
        /**
         * Each of these stays null until its element is seen; parsing a second element of the same
         * kind overwrites it.
         */
        String status;
        String message;
        String memberId;
        String memberEmail;
        String siteName;
        String siteUrl;
        /**
         * This is non-null only between the start of a message element and the next end tag.
         */
        private StringBuilder _text;

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            // A parser that is not namespace-aware leaves localName empty, so the qualified name
            // is used instead.
            String name = TextUtils.isEmpty(localName) ? qName : localName;
            if ("response".equals(name)) {
                status = attributes.getValue("status");
            } else if ("member".equals(name)) {
                memberId = attributes.getValue("id");
                memberEmail = attributes.getValue("email");
            } else if ("site".equals(name)) {
                siteName = attributes.getValue("name");
                siteUrl = attributes.getValue("url");
            } else if ("message".equals(name)) {
                _text = new StringBuilder();
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            // Text outside a message element is ignored.
            if (_text != null) {
                _text.append(ch, start, length);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            // The first end tag after <message> finishes the text, trimmed, and stops the
            // collecting.
            if (_text != null) {
                message = _text.toString().trim();
                _text = null;
            }
        }
    }

    /**
     * Handles an answer by its status: "ok" is success, "not_found" a Facebook user without a
     * membership, anything else an error shown with the service's message.
     */
    private abstract class TritonListener implements Response.Listener<DefaultHandler>, Response.ErrorListener {
        /**
         * Only the silent site request passes false; all the others pass true.
         */
        private final boolean _showsErrors;

        TritonListener(boolean showsErrors) {
            _showsErrors = showsErrors;
        }

        abstract void onSuccess(TritonResponseHandler response);

        /**
         * By default, not_found is treated like any other failure and shows the generic message.
         */
        void onNotFound() {
            onFailure(_activity.getString(R.string.registration_request_failed));
        }

        /**
         * showAlert dismisses the loading dialog before showing the alert.
         */
        void onFailure(String message) {
            showAlert(AlertDialogFragment.newInstance(message, false));
        }

        @Override
        public void onResponse(DefaultHandler handler) {
            // The cast relies on TritonRequest giving TritonXmlRequest a TritonResponseHandler.
            TritonResponseHandler response = (TritonResponseHandler) handler;
            // A null status counts as an error rather than as "ok".
            if ("ok".equals(response.status)) {
                onSuccess(response);
            } else if (_showsErrors) {
                if ("not_found".equals(response.status)) {
                    onNotFound();
                } else {
                    // A missing or empty message falls back to the generic failure text.
                    onFailure(!TextUtils.isEmpty(response.message) ? response.message :
                            _activity.getString(R.string.registration_request_failed));
                }
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // Network and HTTP errors are always logged, but they are shown only when showsErrors
            // is set.
            Log.w(TAG, "Triton request failed: " + error.getMessage(), error);
            if (_showsErrors) {
                onFailure(_activity.getString(R.string.registration_request_failed));
            }
        }
    }

    private class TritonRequest extends TritonXmlRequest {
        TritonRequest(String action, String body, TritonListener listener) {
            // The action and the encoded partner name fill the URL format resource; Uri.encode
            // turns characters such as spaces into percent escapes.
            super(Request.Method.POST, _activity.getString(R.string.triton_loyalty_url_format,
                    Uri.encode(_partnerName), action), body, new TritonResponseHandler(), listener, listener);
            // Tagging with the client lets endSession cancel every pending request at once.
            setTag(TritonClient.this);
        }
    }
}
