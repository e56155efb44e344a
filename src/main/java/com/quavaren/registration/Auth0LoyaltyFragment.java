/*
 * Shows an account panel with two states. When logged out it shows a log-in button and the
 * optional reason text; when logged in it shows the email with a log-out button and an optional
 * legal link. The email, colors, reason and legal link are read from the Auth0Client when the view
 * is created. After that the client pushes changes through onUserLoggedIn and onUserLoggedOut,
 * which are ignored until the view exists. Clicks are forwarded to the client, and onDestroy tells
 * the client the fragment has closed.
 */
package com.quavaren.registration;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quavaren.wallaby.EventTrackerInterface;
import com.quavaren.wallaby.R;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.Registration;

public class Auth0LoyaltyFragment extends Fragment implements View.OnClickListener {

    private TextView _reasonText, _email;
    private Button _logInEmailButton;
    /**
     * Views visible only while logged in; index 2 is always the log-out button, which onCreateView
     * casts back to Button.
     */
    private View[] _loggedInViews;
    private EventTrackerInterface _eventTracker;
    private Auth0Client _auth0Client;

    public void setAuth0Client(Auth0Client auth0Client) {
        _auth0Client = auth0Client;
    }

    /**
     * _email is null until onCreateView has run, so calls made before the view exists change
     * nothing.
     */
    public void onUserLoggedIn(String email) {
        if (_email != null) {
            _email.setText(email);
            showLoggedIn(true);
        }
    }

    public void onUserLoggedOut() {
        if (_email != null) {
            showLoggedIn(false);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        _eventTracker = (EventTrackerInterface) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_auth0_loyalty, container, false);

        String email = null;
        FeatureColors colors = null;
        String reason = null;
        Button legalButton = null;
        if (_auth0Client != null) {
            email = _auth0Client.getEmail();
            Registration feature = _auth0Client.getFeature();
            colors = feature.getColors();
            reason = feature.getReasonText();
            String legalText = feature.getLegalButtonText();
            String legalUrl = feature.getLegalButtonLink();
            // The legal button is shown only when both its text and its link are non-empty; the
            // link is kept in the view tag for onClick.
            if (TextUtils.isEmpty(legalText) || TextUtils.isEmpty(legalUrl)) {
                view.findViewById(R.id.auth0LoyaltyLegalButton).setVisibility(View.GONE);
            } else {
                legalButton = (Button) view.findViewById(R.id.auth0LoyaltyLegalButton);
                legalButton.setText(legalText);
                legalButton.setTag(legalUrl);
            }
        } else {
            view.findViewById(R.id.auth0LoyaltyLegalButton).setVisibility(View.GONE);
        }

        TextView title = (TextView) view.findViewById(R.id.auth0LoyaltyTitle);
        _reasonText = (TextView) view.findViewById(R.id.auth0LoyaltyReasonText);
        TextView loggedInLabel = (TextView) view.findViewById(R.id.auth0LoyaltyLoggedInAs);
        _email = (EditText) view.findViewById(R.id.auth0LoyaltyEmail);
        if (!TextUtils.isEmpty(email)) {
            _email.setText(email);
        }
        // The legal button joins the logged-in group only when it is configured, so a hidden one
        // is never made visible again by showLoggedIn.
        if (legalButton != null) {
            _loggedInViews = new View[] { loggedInLabel, _email, view.findViewById(R.id.auth0LoyaltyLogOutButton),
                    legalButton };
        } else {
            _loggedInViews = new View[] { loggedInLabel, _email, view.findViewById(R.id.auth0LoyaltyLogOutButton) };
        }
        _logInEmailButton = (Button) view.findViewById(R.id.auth0LoyaltyLoginEmailButton);

        if (reason == null) {
            _reasonText.setVisibility(View.GONE);
        } else {
            _reasonText.setText(reason);
        }

        // Without colors the layout's own background stays, and the applyColors calls below only
        // set the button listeners.
        if (colors != null) {
            view.setBackgroundColor(colors.getBackground());
        }
        applyColors(colors, title, _reasonText, loggedInLabel, _email);
        if (legalButton != null) {
            applyColors(colors, this, legalButton, (Button) _loggedInViews[2], _logInEmailButton);
        } else {
            applyColors(colors, this, (Button) _loggedInViews[2], _logInEmailButton);
        }

        // Picks the first state from the client; with no client the panel starts logged out.
        showLoggedIn(_auth0Client != null && _auth0Client.isLoggedIn());

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (_auth0Client != null) {
            _auth0Client.onLoyaltyFragmentClosed(this);
        }
    }

    @Override
    public void onClick(View view) {
        // With no client, every click is ignored.
        if (_auth0Client != null) {
            int id = view.getId();
            if (id == R.id.auth0LoyaltyLoginEmailButton) {
                _eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_LOG_IN_EMAIL);
                _auth0Client.showEmailLogin();
            } else if (id == R.id.auth0LoyaltyLogOutButton) {
                _auth0Client.logout();
            } else if (id == R.id.auth0LoyaltyLegalButton && view.getTag() instanceof String) {
                _auth0Client.showWebsite((String) view.getTag());
            }
        }
    }

    /**
     * When logged out, the reason text comes back only if it holds text. For example, a null
     * reason leaves the view empty with length 0, so it stays hidden after a log-out.
     */
    private void showLoggedIn(boolean visible) {
        if (visible) {
            for (View view : _loggedInViews) {
                view.setVisibility(View.VISIBLE);
            }
            _logInEmailButton.setVisibility(View.GONE);
            _reasonText.setVisibility(View.GONE);
        } else {
            for (View view : _loggedInViews) {
                view.setVisibility(View.GONE);
            }
            _logInEmailButton.setVisibility(View.VISIBLE);
            if (_reasonText.length() > 0) {
                _reasonText.setVisibility(View.VISIBLE);
            }
        }
    }

    @SuppressWarnings("deprecation")
    private static void applyColors(FeatureColors colors, TextView... views) {
        if (colors != null) {
            int foreground = colors.getForeground();
            int hint = FeatureColors.createHintColor(foreground);
            for (TextView view : views) {
                view.setTextColor(foreground);
                view.setHintTextColor(hint);
            }
        }
    }

    @SuppressWarnings("deprecation")
    private static void applyColors(FeatureColors colors, View.OnClickListener listener, Button... buttons) {
        if (colors == null) {
            for (Button button : buttons) {
                button.setOnClickListener(listener);
            }
        } else {
            ColorStateList textColors = colors.getButtonText();
            for (Button button : buttons) {
                button.setTextColor(textColors);
                setBackground(button, colors.getButtonBackgroundDrawable());
                button.setOnClickListener(listener);
            }
        }
    }

    @SuppressWarnings("deprecation")
    private static void setBackground(View view, Drawable drawable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }
}
