/*
 * Shows a loyalty login panel that switches between four login buttons and a logged-in block with
 * the user's email, a logout button and an optional legal button. onCreateView reads the email,
 * colors, reason text and legal link from the GigyaClient's Registration feature, collects the
 * views into two arrays and shows the state matching isLoggedIn. After that the client pushes
 * state changes through onUserLoggedIn and onUserLoggedOut. Button clicks are logged to the
 * hosting context's event tracker and forwarded to the client. setGigyaClient must come before
 * onCreateView, and the two state callbacks need the view already created, since they use fields
 * set there.
 */
package com.quavaren.registration;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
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

public class GigyaLoyaltyFragment extends Fragment implements View.OnClickListener {

	private GigyaClient _gigyaClient;
	private TextView _email;
	private TextView _reasonText;
	/**
	 * Holds 3 views, or 4 when the legal button is shown; it stays null until onCreateView runs.
	 */
	private View[] _loggedInViews;
	/**
	 * Always holds the email, Facebook, Twitter and Google login buttons, in that order.
	 */
	private View[] _loggedOutViews = new View[4];
    private EventTrackerInterface _eventTracker;
	
	public void setGigyaClient(GigyaClient gigyaClient) {
		_gigyaClient = gigyaClient;
	}
	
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
        // The hosting context must implement EventTrackerInterface, or this cast throws
        // ClassCastException.
        _eventTracker = (EventTrackerInterface) context;
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_gigya_loyalty, container, false);
		
		// The listener consumes every touch so that nothing under the panel receives it, and it
		// turns ACTION_UP into a click on the root view.
		v.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getActionMasked() == MotionEvent.ACTION_UP) {
					v.performClick();
				}
				return true;
			}
		});
		
		// These stay null without a client, so the panel shows no legal button, no reason text and
		// default colors, and it starts logged out.
		String email = null;
		FeatureColors colors = null;
		Button legalButton = null;
		String reasonText = null;
		if (_gigyaClient != null) {
			email = _gigyaClient.getDisplayEmail();
			Registration feature = _gigyaClient.getFeature();
			colors = feature.getColors();
			reasonText = feature.getReasonText();
			String legalButtonText = feature.getLegalButtonText();
			String legalButtonLink = feature.getLegalButtonLink();
			// The legal button appears only when both its text and its link are non-empty. The
			// link is kept in the tag, and onClick reads it back from there.
			if (!(TextUtils.isEmpty(legalButtonText) || TextUtils.isEmpty(legalButtonLink))) {
				legalButton = (Button) v.findViewById(R.id.gigyaLoyaltyLegalButton);
				legalButton.setText(legalButtonText);
				legalButton.setTag(legalButtonLink);
			}
			else {
				v.findViewById(R.id.gigyaLoyaltyLegalButton).setVisibility(View.GONE);
			}
		}
		else {
			v.findViewById(R.id.gigyaLoyaltyLegalButton).setVisibility(View.GONE);
		}
		
		// Record references to relevant views
		TextView title = (TextView) v.findViewById(R.id.gigyaLoyaltyTitle);
		_reasonText = (TextView) v.findViewById(R.id.gigyaLoyaltyReasonText);
		TextView loggedInAs = (TextView) v.findViewById(R.id.gigyaLoyaltyLoggedInAs);
		_email = (EditText) v.findViewById(R.id.gigyaLoyaltyEmail);
		if (!TextUtils.isEmpty(email)) {
			_email.setText(email);
		}
		// The legal button goes into the logged-in array only when it is configured. When it is
		// hidden, it is in neither array, so showLoggedIn never makes it visible.
		if (legalButton != null) {			
			_loggedInViews = new View[4];
		}
		else {
			_loggedInViews = new View[3];
		}
		_loggedInViews[0] = loggedInAs;
		_loggedInViews[1] = _email;
		_loggedInViews[2] = v.findViewById(R.id.gigyaLoyaltyLogOutButton);
		if (legalButton != null) {
			_loggedInViews[3] = legalButton;
		}
		_loggedOutViews[0] = v.findViewById(R.id.gigyaLoyaltyLoginEmailButton);
		_loggedOutViews[1] = v.findViewById(R.id.gigyaLoyaltyLoginFacebookButton);
		_loggedOutViews[2] = v.findViewById(R.id.gigyaLoyaltyLoginTwitterButton);
		_loggedOutViews[3] = v.findViewById(R.id.gigyaLoyaltyLoginGoogleButton);
		
		// Set reason text
		if (reasonText == null) {
			_reasonText.setVisibility(View.GONE);
		}
		else {
			_reasonText.setText(reasonText);
		}
		
		// Apply colors		
		if (colors != null) {
			v.setBackgroundColor(colors.getBackground());
		}
		// With null colors this does nothing, and the layout's own text colors remain.
		applyColors(colors, title, _reasonText, loggedInAs, _email);
		if (legalButton != null) {
			// The Button overload also attaches the click listener, so it must run even when
			// colors is null, or no button would respond.
			applyColors(colors, this, legalButton, (Button)_loggedInViews[2], 
					(Button)_loggedOutViews[0], (Button)_loggedOutViews[1], (Button)_loggedOutViews[2], (Button)_loggedOutViews[3]);
		}
		else {
			applyColors(colors, this, (Button)_loggedInViews[2], 
					(Button)_loggedOutViews[0], (Button)_loggedOutViews[1], (Button)_loggedOutViews[2], (Button)_loggedOutViews[3]);
		}
		
		// Show login or logged-in depending on state
		showLoggedIn(_gigyaClient != null && _gigyaClient.isLoggedIn());
		return v;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (_gigyaClient != null) {
			// Tells the client that this panel is gone, so it can drop its reference before
			// sending more state changes.
			_gigyaClient.onLoyaltyFragmentClosed(this);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Results with any other request code are ignored here.
		if (requestCode == 7474 && _gigyaClient != null) {
			_gigyaClient.onSocialLoginResult(resultCode, data);
		}
	}
	
	@Override
	public void onClick(View v) {
		// Without a client, clicks are dropped and no event is logged.
		if (_gigyaClient == null) {
			return;
		}
		
		int id = v.getId();
		if (id == R.id.gigyaLoyaltyLoginEmailButton) {
            _eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_LOG_IN_EMAIL);
			_gigyaClient.showEmailLogin();
		}
		else if (id == R.id.gigyaLoyaltyLoginFacebookButton) {
            _eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_LOG_IN_FACEBOOK);
			_gigyaClient.startSocialLogin(1);
		}
		else if (id == R.id.gigyaLoyaltyLoginTwitterButton) {
            _eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_LOG_IN_TWITTER);
            _gigyaClient.startSocialLogin(2);
		}
		else if (id == R.id.gigyaLoyaltyLoginGoogleButton) {
            _eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_LOG_IN_GOOGLE);
            _gigyaClient.startSocialLogin(3);
		}
		else if (id == R.id.gigyaLoyaltyLogOutButton) {
			_gigyaClient.logout();
		}
		else if (id == R.id.gigyaLoyaltyLegalButton) {
			// The legal button's tag holds the link set in onCreateView. Other tags are ignored.
			if (v.getTag() instanceof String) {
				_gigyaClient.showWebsite((String) v.getTag());
			}
		}
	}
	
	/**
	 * When logged in, the reason text is always hidden. When logged out, it is made visible only
	 * if it has at least one character, so an empty reason stays as it was.
	 */
	private void showLoggedIn(boolean show) {
		if (show) {
			for (View v: _loggedInViews) {
				v.setVisibility(View.VISIBLE);
			}
			for (View v: _loggedOutViews) {
				v.setVisibility(View.GONE);
			}
			_reasonText.setVisibility(View.GONE);
		}
		else {
			for (View v: _loggedInViews) {
				v.setVisibility(View.GONE);
			}
			for (View v: _loggedOutViews) {
				v.setVisibility(View.VISIBLE);
			}
			// Only show the reason text when there is some
			if (_reasonText.length() > 0) {
				_reasonText.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private static void applyColors(FeatureColors colors, TextView... views) {
		if (colors != null) {
			int fg = colors.getForeground();
			// The hint color is derived from the foreground, so every view in the call shares one
			// text color and one hint color.
			int hint = FeatureColors.createHintColor(fg);
			for (TextView tv: views) {
				tv.setTextColor(fg);
				tv.setHintTextColor(hint);
			}
		}
	}
	
	/**
	 * The listener is attached in both branches, so every button passed in becomes clickable
	 * whether or not colors exist.
	 */
	private static void applyColors(FeatureColors colors, View.OnClickListener listener, Button... views) {
		if (colors == null) {
			for (Button b: views) {
				b.setOnClickListener(listener);
			}
		}
		else {
			ColorStateList textColor = colors.getButtonText();
			for (Button b: views) {
				b.setTextColor(textColor);
				// getButtonBackgroundDrawable is called once per button in the loop, not once
				// before it.
				setBackground(b, colors.getButtonBackgroundDrawable());
				b.setOnClickListener(listener);
			}
		}
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@SuppressWarnings("deprecation")
	private static void setBackground(View v, Drawable d) {
		// Below API 16, View.setBackground does not exist, so the deprecated setBackgroundDrawable
		// is used instead.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			v.setBackgroundDrawable(d);
		}
		else {
			v.setBackground(d);
		}
	}
}
