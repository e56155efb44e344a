/*
 * Runs a three-page sign-in flow inside one ViewFlipper: child 0 is the welcome page, child 1 the
 * email and password log-in page, and child 2 the email sign-up page. Clicks flip between pages,
 * log events through the host context's tracker, and pass checked input to the Auth0Client given
 * through setAuth0Client. Colors and the reason text come from that client's Registration feature,
 * so the client must be set before onCreateView runs for them to apply. The host context must
 * implement EventTrackerInterface, and the host asks onBackPressed whether the fragment handled a
 * back press.
 */
package com.quavaren.registration;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.quavaren.wallaby.EventTrackerInterface;
import com.quavaren.wallaby.R;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.Registration;
import com.quavaren.wallaby.util.ErrorTextWatcher;
import com.quavaren.wallaby.util.TextInputLayoutHelper;
import com.talvetix.view.AlertDialogFragment;

public class Auth0LoginFragment extends Fragment implements View.OnClickListener {

    /**
     * Each id here is cast to Button and given this fragment as click listener, so each must be a
     * Button in the layout; the forgot-password text is wired separately in onCreateView.
     */
    private static final int[] BUTTONS = { R.id.auth0WelcomeLogInEmailButton, R.id.auth0WelcomeRemindButton,
            R.id.auth0WelcomeSkipButton, R.id.tritonLoginLoginButton, R.id.tritonLoginSignUpButton,
            R.id.auth0SignupEmailSubmitButton };

    /**
     * Text views that only take the foreground color, with no hint color.
     */
    private static final int[] TEXT_VIEWS = { R.id.auth0WelcomeOr, R.id.tritonLoginTitle, R.id.tritonLoginOr,
            R.id.auth0SignupEmailTitle };

    /**
     * Image views tinted to the foreground color through a color filter rather than by swapping
     * the image.
     */
    private static final int[] IMAGE_VIEWS = { R.id.auth0WelcomeLine1, R.id.auth0WelcomeLine2, R.id.tritonLoginLine1,
            R.id.tritonLoginLine2 };

    public static Auth0LoginFragment newWelcomeInstance() {
        return newInstance(0);
    }

    public static Auth0LoginFragment newLoginInstance() {
        return newInstance(1);
    }

    /**
     * The start page is stored in the arguments bundle and read back in onAttach; 0 opens the
     * welcome page and 1 opens the log-in page.
     */
    private static Auth0LoginFragment newInstance(int startWith) {
        Auth0LoginFragment fragment = new Auth0LoginFragment();
        Bundle args = new Bundle(1);
        args.putInt("com.quavaren.registration.START_WITH", startWith);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Child 0 is welcome, 1 is log-in and 2 is sign-up; onClick and onBackPressed depend on this
     * order.
     */
    private ViewFlipper _view;
    private EditText _loginEmail, _loginPassword;
    private EditText _emailEmail, _emailPassword, _emailConfirmPassword;
    private Auth0Client _auth0Client;
    private EventTrackerInterface _eventTracker;
    /**
     * The flipper child chosen through newInstance, which decides both the first page shown and
     * where back navigation stops.
     */
    private int _initialFlip;

    public void setAuth0Client(Auth0Client auth0Client) {
        _auth0Client = auth0Client;
    }

    /**
     * Returns true only when it changed page itself. From sign-up it goes to log-in; from log-in
     * it goes to welcome, unless the fragment was opened on log-in, in which case it returns false
     * so the host handles back. On the welcome page it always returns false.
     */
    public boolean onBackPressed() {
        switch (_view.getDisplayedChild()) {
            case 2:
                _view.setDisplayedChild(1);
                return true;
            case 1:
                if (_initialFlip == 1) {
                    return false;
                }
                _view.setDisplayedChild(0);
                return true;
        }
        return false;
    }

    public boolean isWelcomeInstance() {
        return _initialFlip == 0;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host does not implement EventTrackerInterface.
        _eventTracker = (EventTrackerInterface) context;
        _initialFlip = getArguments().getInt("com.quavaren.registration.START_WITH", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _view = (ViewFlipper) inflater.inflate(R.layout.fragment_auth0_login, container, false);
        // Shows the start page right after inflating, so the first frame is already the right
        // page.
        _view.setDisplayedChild(_initialFlip);

        TextView welcomeTitle = (TextView) _view.findViewById(R.id.auth0WelcomeTitle);
        TextView reasonText = (TextView) _view.findViewById(R.id.auth0ReasonText);
        _loginEmail = (EditText) _view.findViewById(R.id.tritonLoginEmail);
        _loginPassword = (EditText) _view.findViewById(R.id.tritonLoginPassword);
        TextView forgotPassword = (TextView) _view.findViewById(R.id.tritonLoginForgotPassword);
        forgotPassword.setOnClickListener(this);
        _emailEmail = (EditText) _view.findViewById(R.id.auth0SignupEmailEmail);
        ErrorTextWatcher.watch(_emailEmail, true);
        _emailPassword = (EditText) _view.findViewById(R.id.auth0SignupEmailPassword);
        ErrorTextWatcher.watch(_emailPassword, false);
        _emailConfirmPassword = (EditText) _view.findViewById(R.id.auth0SignupEmailConfirmPassword);
        ErrorTextWatcher.watch(_emailConfirmPassword, false);

        FeatureColors colors = null;
        String reason = null;
        // With no client, colors and reason stay null, so the reason text is hidden and every view
        // keeps its layout styling.
        if (_auth0Client != null) {
            Registration feature = _auth0Client.getFeature();
            colors = feature.getColors();
            reason = feature.getReasonText();
        }

        if (reason == null) {
            reasonText.setVisibility(View.GONE);
        } else {
            reasonText.setText(reason);
        }

        // This call also sets the click listeners for every BUTTONS id, with or without colors;
        // without it those buttons would do nothing.
        applyColors(colors);
        applyColors(colors, welcomeTitle, reasonText, _loginEmail, _loginPassword, forgotPassword,
                _emailEmail, _emailPassword, _emailConfirmPassword);
        if (colors != null) {
            int foreground = colors.getForeground();
            TextInputLayoutHelper.setColor(_emailEmail, foreground);
            TextInputLayoutHelper.setColor(_emailPassword, foreground);
            TextInputLayoutHelper.setColor(_emailConfirmPassword, foreground);
        }
        return _view;
    }

    @Override
    public void onClick(final View view) {
        int id = view.getId();
        if (id == R.id.auth0WelcomeLogInEmailButton) {
            _eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_LOG_IN_EMAIL);
            _view.setDisplayedChild(1);
        } else if (id == R.id.auth0WelcomeRemindButton) {
            _eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_REMIND);
            _auth0Client.remindLater();
        } else if (id == R.id.auth0WelcomeSkipButton) {
            _eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_SKIP);
            _auth0Client.skipLogin();
        } else if (id == R.id.tritonLoginLoginButton) {
            setImeVisibility(false, _loginEmail);
            doLogIn();
        } else if (id == R.id.tritonLoginForgotPassword) {
            setImeVisibility(false, _loginEmail);
            _auth0Client.showRecoverPassword(_loginEmail);
        } else if (id == R.id.tritonLoginSignUpButton) {
            setImeVisibility(false, _loginEmail);
            _view.setDisplayedChild(2);
        } else if (id == R.id.auth0SignupEmailSubmitButton) {
            setImeVisibility(false, _loginEmail);
            doEmailSubmit();
        }
    }

    /**
     * Checks the email first, then the password, and shows only the first failure in a dialog. For
     * example, an empty email with an empty password shows only the invalid-email message. Only
     * input that passes both checks reaches verifyMemberCredentials.
     */
    private void doLogIn() {
        String email = _loginEmail.getText().toString();
        String password = _loginPassword.getText().toString();

        int error = 0;
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            error = R.string.triton_login_invalid_email;
        } else if (TextUtils.isEmpty(password)) {
            error = R.string.triton_login_no_password;
        }

        if (error != 0) {
            AlertDialogFragment.newInstance(error, false).show(getChildFragmentManager(), "alert");
        } else {
            _auth0Client.verifyMemberCredentials(email, password);
        }
    }

    /**
     * Unlike doLogIn, marks every failing field inline, but moves focus only to the first one, in
     * the order email, password, confirm. The confirm field is compared only when the password is
     * not empty. For example, a valid email with "abc" and "abd" puts an error on the confirm
     * field, focuses it, and skips createMember.
     */
    private void doEmailSubmit() {
        boolean hasErrors = false;
        String email = _emailEmail.getText().toString();
        String password = _emailPassword.getText().toString();
        String confirmPassword = _emailConfirmPassword.getText().toString();

        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            TextInputLayoutHelper.setError(_emailEmail, getString(R.string.triton_login_invalid_email));
            _emailEmail.requestFocus();
            hasErrors = true;
        }

        if (TextUtils.isEmpty(password)) {
            TextInputLayoutHelper.setError(_emailPassword, getString(R.string.triton_login_no_password));
            if (!hasErrors) {
                _emailPassword.requestFocus();
                hasErrors = true;
            }
        } else if (!password.equals(confirmPassword)) {
            TextInputLayoutHelper.setError(_emailConfirmPassword,
                    getString(R.string.triton_signup_passwords_not_equal));
            if (!hasErrors) {
                _emailConfirmPassword.requestFocus();
                hasErrors = true;
            }
        }

        if (!hasErrors) {
            _auth0Client.createMember(email, password);
        }
    }

    /**
     * Does nothing when the system returns no input method manager; the flag 0 passes no extra
     * show or hide options.
     */
    private void setImeVisibility(boolean visible, View view) {
        Context context = getContext();

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            if (visible) {
                imm.showSoftInput(view, 0);
            } else {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * With null colors this only sets the button listeners. Otherwise it also paints the flipper
     * background, styles each button's text and background, and tints the divider text and images.
     */
    private void applyColors(FeatureColors colors) {
        if (colors == null) {
            for (int id : BUTTONS) {
                _view.findViewById(id).setOnClickListener(this);
            }
        } else {
            _view.setBackgroundColor(colors.getBackground());

            ColorStateList textColors = colors.getButtonText();
            for (int id : BUTTONS) {
                Button button = (Button) _view.findViewById(id);
                button.setTextColor(textColors);
                setBackground(button, colors.getButtonBackgroundDrawable());
                button.setOnClickListener(this);
            }

            int foreground = colors.getForeground();
            for (int id : TEXT_VIEWS) {
                ((TextView) _view.findViewById(id)).setTextColor(foreground);
            }

            for (int id : IMAGE_VIEWS) {
                ImageView view = (ImageView) _view.findViewById(id);
                // SRC_IN keeps the image's alpha shape but replaces its color with the foreground
                // color.
                view.setColorFilter(foreground, PorterDuff.Mode.SRC_IN);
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
    private static void setBackground(View view, Drawable drawable) {
        // View.setBackground exists only from API 16 (Jelly Bean), so older devices use the
        // deprecated setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }
}
