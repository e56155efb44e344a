/*
 * Shows a loyalty panel that switches between a logged-in and a logged-out set of views.
 * onCreateView reads the site name, display email, colors, reason text and optional legal link
 * from the client given to setTritonClient, so that call must come before the view is created. It
 * then builds the two view arrays, colors them and routes every button click to onClick. onClick
 * logs events through the host activity, which onAttach casts to EventTrackerInterface, and
 * forwards actions to the client. The client calls onUserLoggedIn and onUserLoggedOut to toggle
 * visibility, and onDestroy tells it the fragment has closed.
 */
package com.quavaren.registration;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quavaren.wallaby.EventTrackerInterface;
import com.quavaren.wallaby.R;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.Registration;

/**
 * A fragment for the TritonClient loyalty fragment
 */
public class TritonLoyaltyFragment extends Fragment implements View.OnClickListener {
    /**
     * When null, the view keeps its layout defaults, hides the legal button, starts logged out and
     * ignores clicks.
     */
    private TritonClient _tritonClient;
    /**
     * The host context must implement EventTrackerInterface, or the cast in onAttach throws
     * ClassCastException.
     */
    private EventTrackerInterface _eventTracker;
    private TextView _reasonText;
    private TextView _email;
    /**
     * Holds the email-login and Facebook-login buttons, filled in onCreateView.
     */
    private View[] _loggedOutViews = new View[2];
    /**
     * Sized in onCreateView to 4 or 5 entries, depending on whether the legal button is shown.
     */
    private View[] _loggedInViews;

    public void setTritonClient(TritonClient tritonClient) {
        _tritonClient = tritonClient;
    }

    /**
     * Depends on _email and the view arrays that onCreateView fills, so it is only usable after
     * the view exists.
     */
    public void onUserLoggedIn(String email) {
        _email.setText(email);
        showLoggedIn(true);
    }

    public void onUserLoggedOut() {
        showLoggedIn(false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        _eventTracker = (EventTrackerInterface) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_triton_loyalty, container, false);

        // Returning true consumes every touch on the root, so touches don't reach views behind the
        // fragment; a finger lift is turned into a click on the root view.
        v.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    v.performClick();
                }
                return true;
            }
        });

        String siteName = null;
        String displayEmail = null;
        Button legalButton = null;
        FeatureColors colors = null;
        String reason = null;
        if (_tritonClient != null) {
            siteName = _tritonClient.getSiteName();
            displayEmail = _tritonClient.getDisplayEmail();
            Registration feature =_tritonClient.getFeature();
            colors = feature.getColors();
            reason = feature.getReasonText();

            String legalButtonText = feature.getLegalButtonText();
            String legalButtonLink = feature.getLegalButtonLink();
            // The button is kept only when both text and link are non-empty; the link is stored as
            // the tag that onClick reads back.
            if (!TextUtils.isEmpty(legalButtonText) && !TextUtils.isEmpty(legalButtonLink)) {
                legalButton = (Button) v.findViewById(R.id.tritonLoyaltyLegalButton);
                legalButton.setText(legalButtonText);
                legalButton.setTag(legalButtonLink);
            }
            else {
                v.findViewById(R.id.tritonLoyaltyLegalButton).setVisibility(View.GONE);
            }
        }
        else {
            v.findViewById(R.id.tritonLoyaltyLegalButton).setVisibility(View.GONE);
        }

        TextView title = (TextView) v.findViewById(R.id.tritonLoyaltyTitle);
        if (!TextUtils.isEmpty(siteName)) {
            title.setText(siteName);
        }
        _reasonText = (TextView) v.findViewById(R.id.tritonLoyaltyReasonText);
        TextView loggedInLabel = (TextView) v.findViewById(R.id.tritonLoyaltyLoggedInAs);

        // The layout view is cast to EditText but held as a TextView so showLoggedIn and
        // applyColors treat it like the labels.
        _email = (EditText) v.findViewById(R.id.tritonLoyaltyEmail);
        if (!TextUtils.isEmpty(displayEmail)) {
            _email.setText(displayEmail);
        }

        Button linkButton = (Button) v.findViewById(R.id.tritonLoyaltyLinkButton);
        // With no site name the format argument is "" rather than null, so the text never contains
        // the word null.
        linkButton.setText(getString(R.string.triton_clubhouse_go_to_format, siteName == null ? "" : siteName));

        // The legal button joins the logged-in set only when shown, so showLoggedIn never makes a
        // GONE legal button visible again; with no link the array has 4 entries.
        if (legalButton != null)
            _loggedInViews = new View[5];
        else
            _loggedInViews = new View[4];
        _loggedInViews[0] = loggedInLabel;
        _loggedInViews[1] = _email;
        _loggedInViews[2] = linkButton;
        _loggedInViews[3] = v.findViewById(R.id.tritonLoyaltyLogOutButton);
        if (legalButton != null)
            _loggedInViews[4] = legalButton;

        _loggedOutViews[0] = v.findViewById(R.id.tritonLoyaltyLoginEmailButton);
        _loggedOutViews[1] = v.findViewById(R.id.tritonLoyaltyLoginFacebookButton);

        // A null reason hides the text; an empty string sets it to "" and showLoggedIn keeps it
        // hidden because its length is 0.
        if (reason == null)
            _reasonText.setVisibility(View.GONE);
        else
            _reasonText.setText(reason);

        if (colors != null) {
            v.setBackgroundColor(colors.getBackground());
        }

        // Labels and the email field get the foreground color and a hint color derived from it.
        applyColors(colors, title, _reasonText, loggedInLabel, _email);

        // The casts assume the log-out and both login views are Buttons; the legal button is
        // passed only when it was configured.
        if (legalButton != null)
            applyColors(colors, this, linkButton, legalButton, (Button)_loggedInViews[3], (Button)_loggedOutViews[0], (Button)_loggedOutViews[1]);
        else
            applyColors(colors, this, linkButton, (Button)_loggedInViews[3], (Button)_loggedOutViews[0], (Button)_loggedOutViews[1]);

        // The starting state comes from the client, with no client meaning logged out.
        showLoggedIn(_tritonClient != null && _tritonClient.isLoggedIn());

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The client is told only if one was set.
        if (_tritonClient != null)
            _tritonClient.onLoyaltyFragmentClosed(this);
    }

    public void onClick(View v) {
        // Without a client nothing happens, and no event is logged.
        if (_tritonClient == null)
            return;
        int id = v.getId();

        if (id == R.id.tritonLoyaltyLoginEmailButton) {
            _eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_LOG_IN_EMAIL);
            _tritonClient.showEmailLogin();
        }
        else if (id == R.id.tritonLoyaltyLoginFacebookButton) {
            _eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_LOG_IN_FACEBOOK);
            _tritonClient.facebookStartLogin();
        }
        else if (id == R.id.tritonLoyaltyLogOutButton) {
            _tritonClient.logout();
        }
        else if (id == R.id.tritonLoyaltyLinkButton) {
            _tritonClient.showLoyaltySite();
        }
        else if (id == R.id.tritonLoyaltyLegalButton && v.getTag() instanceof String) {
            _tritonClient.showWebsite((String)v.getTag());
        }
    }

    /**
     * The reason text appears only while logged out and only if it has text.
     */
    private void showLoggedIn(boolean loggedIn) {
        if (loggedIn) {
            for (View v : _loggedInViews) {
                v.setVisibility(View.VISIBLE);
            }
            for (View v : _loggedOutViews) {
                v.setVisibility(View.GONE);
            }
            _reasonText.setVisibility(View.GONE);
        }
        else {
            for (View v : _loggedInViews) {
                v.setVisibility(View.GONE);
            }
            for (View v : _loggedOutViews) {
                v.setVisibility(View.VISIBLE);
            }
            if (_reasonText.length() > 0)
                _reasonText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing when colors is null, leaving the layout's colors.
     */
    private static void applyColors(FeatureColors colors, TextView...views) {
        if (colors != null) {
            int color = colors.getForeground();
            int hintColor = FeatureColors.createHintColor(color);
            for (TextView view : views) {
                view.setTextColor(color);
                view.setHintTextColor(hintColor);
            }
        }
    }

    /**
     * Every button gets the click listener either way; text colors and backgrounds change only
     * when colors is non-null.
     */
    private static void applyColors(FeatureColors colors, View.OnClickListener listener, Button...buttons) {
        if (colors == null) {
            for (Button button : buttons) {
                button.setOnClickListener(listener);
            }
        }
        else {
            ColorStateList textColors = colors.getButtonText();
            for (Button button : buttons) {
                button.setTextColor(textColors);
                // getButtonBackgroundDrawable is called once per button, and each button gets what
                // that call returns.
                setBackground(button, colors.getButtonBackgroundDrawable());
                button.setOnClickListener(listener);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @SuppressWarnings("deprecation")
    private static void setBackground(View view, Drawable background) {
        // View.setBackground exists only from API 16 (Jelly Bean); older devices use the
        // deprecated setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackgroundDrawable(background);
        }
        else {
            view.setBackground(background);
        }
    }
}
