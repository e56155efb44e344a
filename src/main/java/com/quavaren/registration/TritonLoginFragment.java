/*
 * Drives a four-screen registration flow held in one ViewFlipper: child 0 is the welcome screen, 1
 * is email log-in, 2 is email sign-up and 3 is Facebook sign-up. A factory picks the first screen
 * through a fragment argument, which onAttach reads and onCreateView shows. Taps come back through
 * onClick, which moves between screens or checks the form input and passes it to the TritonClient.
 * Optional FeatureColors from the client restyle every screen. setTritonClient must be called
 * before onCreateView and before any taps, and showFacebookSignup only after the views exist.
 */
package com.quavaren.registration;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.quavaren.wallaby.EventTrackerInterface;
import com.quavaren.wallaby.EventTrackerInterface.EventType;
import com.quavaren.wallaby.R;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.Registration;
import com.talvetix.view.AlertDialogFragment;
import com.talvetix.view.DatePickerFragment;

import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Routes taps for the welcome, log-in and sign-up controls through one onClick, keyed by view id;
 * the sex toggles have their own listeners.
 */
public class TritonLoginFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = TritonLoginFragment.class.getSimpleName();

    /**
     * Matches the exact text the birthday buttons show once a date is picked, e.g. "DOB:
     * 1990-07-04", with year, month and day as groups 1 to 3; any other button text counts as no
     * birthday chosen.
     */
    private static final Pattern BIRTHDAY_PATTERN = Pattern.compile("^DOB: (\\d{4})-(\\d{2})-(\\d{2})$");

    /**
     * Each id here must be a Button in fragment_triton_login, because applyColors casts it; every
     * one gets this fragment as its click listener, so a button left out of this list never
     * reaches onClick.
     */
    private static final int[] BUTTONS = {
            R.id.tritonWelcomeLogInEmailButton,
            R.id.tritonWelcomeLogInFacebookButton,
            R.id.tritonWelcomeRemindButton,
            R.id.tritonWelcomeSkipButton,

            R.id.tritonLoginLoginButton,
            R.id.tritonLoginSignUpButton,

            R.id.tritonSignupEmailSetBirthdayButton,
            R.id.tritonSignupEmailSubmitButton,

            R.id.tritonSignupFacebookSetBirthdayButton,
            R.id.tritonSignupFacebookSubmitButton,
            R.id.tritonSignupFacebookCancelButton
    };

    /**
     * Views that only take the feature foreground color, with no hint color; every id must be a
     * TextView.
     */
    private static final int[] TEXT_VIEWS = {
            R.id.tritonWelcomeOr,

            R.id.tritonLoginTitle,
            R.id.tritonLoginOr,

            R.id.tritonSignupEmailTitle,
            R.id.tritonSignupEmailIAm,

            R.id.tritonSignupFacebookTitle,
            R.id.tritonSignupFacebookInstructions,
            R.id.tritonSignupFacebookIAm
    };

    /**
     * Each id must be an ImageView; these get the foreground color as a MULTIPLY filter.
     */
    private static final int[] IMAGE_VIEWS = {
            R.id.tritonWelcomeLine1,
            R.id.tritonWelcomeLine2,

            R.id.tritonLoginLine1,
            R.id.tritonLoginLine2,

            R.id.tritonSignupEmailLine,

            R.id.tritonSignupFacebookLine
    };


    /**
     * The int passed to newInstance is the index of the flipper child shown first and also becomes
     * _initialFlip, which later decides how back and cancel behave.
     */
    public static TritonLoginFragment newWelcomeInstance() {
        return newInstance(0);
    }

    public static TritonLoginFragment newLoginInstance() {
        return newInstance(1);
    }

    public static TritonLoginFragment newFacebookRegistrationInstance() {
        return newInstance(3);
    }

    /**
     * The argument key must match the one onAttach reads; a fragment made without these arguments
     * would fail in onAttach, because getArguments would be null.
     */
    private static TritonLoginFragment newInstance(int startWith) {
        final TritonLoginFragment fragment = new TritonLoginFragment();
        final Bundle args = new Bundle(1);
        args.putInt("com.quavaren.registration.START_WITH", startWith);
        fragment.setArguments(args);
        return fragment;
    }

    private ViewFlipper _view;
    private TritonClient _tritonClient;
    private EventTrackerInterface _eventTracker;
    private EditText _loginEmail;
    private EditText _loginPassword;
    private EditText _emailEmail;
    private EditText _emailPassword;
    private EditText _emailConfirmPassword;
    private EditText _emailZipcode;
    private Button _emailMaleButton;
    private Button _emailFemaleButton;
    private Button _emailSetBirthdayButton;
    private CheckBox _emailReceiveNewsBox;
    /**
     * Set only by showFacebookSignup and sent unchanged by doFacebookSubmit; they stay null if the
     * Facebook screen was reached without that call.
     */
    private String _facebookId;
    private String _facebookEmail;
    private EditText _facebookZipcode;
    private Button _facebookMaleButton;
    private Button _facebookFemaleButton;
    private Button _facebookSetBirthdayButton;
    private CheckBox _facebookReceiveNewsBox;
    /**
     * Index of the first screen shown, 0 to 3. It stops back-press from leaving the log-in or
     * Facebook screen when that screen was the entry point, and makes Facebook cancel close the
     * flow unless it began on welcome.
     */
    private int _initialFlip;

    /**
     * May be left unset: onCreateView then skips the site name, colors and reason text, and
     * onClick ignores every tap.
     */
    public void setTritonClient(TritonClient client) {
        _tritonClient = client;
    }

    @SuppressLint("SetTextI18n")
    public void showFacebookSignup(String id, String email, String gender,
                                   String zipcode, String dateOfBirth) {
        // Uses the sign-up views, so it throws if called before onCreateView has assigned them.
        _facebookId = id;
        _facebookEmail = email;
        // Any gender other than exactly "M", null included, selects female.
        if ("M".equals(gender)) {
            _facebookMaleButton.setSelected(true);
            _facebookFemaleButton.setSelected(false);
        } else {
            _facebookMaleButton.setSelected(false);
            _facebookFemaleButton.setSelected(true);
        }
        if (!TextUtils.isEmpty(zipcode)) {
            _facebookZipcode.setText(zipcode);
        }
        // Writes the birthday in the button text format BIRTHDAY_PATTERN expects, so a date such
        // as "1990-07-04" is accepted at submit and prefills the picker; a date in any other shape
        // will fail submit until one is picked.
        if (!TextUtils.isEmpty(dateOfBirth)) {
            _facebookSetBirthdayButton.setText("DOB: " + dateOfBirth);
        }
        _view.setDisplayedChild(3);
    }

    /**
     * Returns true only when it changed screens; false (welcome screen, or an entry screen) lets
     * the caller handle back itself.
     */
    public boolean onBackPressed() {
        boolean handled = false;
        switch (_view.getDisplayedChild()) {
            // Back from log-in goes to welcome, unless the fragment started on log-in.
            case 1:
                if (_initialFlip != 1) {
                    _view.setDisplayedChild(0);
                    handled = true;
                }
                break;

            // Email sign-up is only opened from log-in, so back always returns there.
            case 2:
                _view.setDisplayedChild(1);
                handled = true;
                break;

            case 3:
                if (_initialFlip != 3) {
                    _view.setDisplayedChild(0);
                    handled = true;
                }
                break;
        }
        return handled;
    }

    public boolean isWelcomeInstance() {
        return _initialFlip == 0;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement EventTrackerInterface, or this cast throws ClassCastException.
        _eventTracker = (EventTrackerInterface) context;
        final Bundle args = getArguments();
        _initialFlip = args.getInt("com.quavaren.registration.START_WITH", 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedData) {
        _view = (ViewFlipper) inflater.inflate(R.layout.fragment_triton_login, container, false);

        // Consumes every touch that reaches the flipper itself, so touches its children don't take
        // stay out of the parent views; performClick on ACTION_UP keeps the click path for
        // accessibility.
        _view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    view.performClick();
                }
                return true;
            }
        });

        // Only picks the first child; view lookups and colors below apply to all four screens,
        // shown or not.
        _view.setDisplayedChild(_initialFlip);

        final String siteName = (_tritonClient != null ? _tritonClient.getSiteName() : null);
        final TextView welcomeTitle = (TextView) _view.findViewById(R.id.tritonWelcomeTitle);
        final TextView reasonText = (TextView) _view.findViewById(R.id.tritonWelcomeReasonText);

        if (!TextUtils.isEmpty(siteName)) {
            welcomeTitle.setText(getString(R.string.triton_welcome_format, siteName));
        }

        _loginEmail = (EditText) _view.findViewById(R.id.tritonLoginEmail);
        _loginPassword = (EditText) _view.findViewById(R.id.tritonLoginPassword);
        final TextView forgotPassword = (TextView) _view.findViewById(R.id.tritonLoginForgotPassword);
        forgotPassword.setOnClickListener(this);

        _emailEmail = (EditText) _view.findViewById(R.id.tritonSignupEmailEmail);
        _emailPassword = (EditText) _view.findViewById(R.id.tritonSignupEmailPassword);
        _emailConfirmPassword = (EditText) _view.findViewById(R.id.tritonSignupEmailConfirmPassword);
        _emailZipcode = (EditText) _view.findViewById(R.id.tritonSignupEmailZipCode);
        _emailFemaleButton = (Button) _view.findViewById(R.id.tritonSignupEmailFemale);
        // Female starts selected on both sign-up screens, so the female flag sent at submit is
        // true until male is tapped.
        _emailFemaleButton.setSelected(true);
        _emailMaleButton = (Button) _view.findViewById(R.id.tritonSignupEmailMale);
        // Makes the two buttons act as a radio pair: the tapped one is selected and the other
        // cleared, so exactly one stays selected.
        final View.OnClickListener emailToggleSex = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setSelected(true);
                if (view == _emailFemaleButton) {
                    _emailMaleButton.setSelected(false);
                } else {
                    _emailFemaleButton.setSelected(false);
                }
            }
        };
        _emailFemaleButton.setOnClickListener(emailToggleSex);
        _emailMaleButton.setOnClickListener(emailToggleSex);
        _emailReceiveNewsBox = (CheckBox) _view.findViewById(R.id.tritonSignupEmailReceiveNews);
        // With no site name the format argument becomes an empty string rather than null.
        _emailReceiveNewsBox.setText(getString(R.string.triton_signup_receive_news_format,
                siteName != null ? siteName : ""));
        _emailSetBirthdayButton = (Button) _view.findViewById(R.id.tritonSignupEmailSetBirthdayButton);

        _facebookZipcode = (EditText) _view.findViewById(R.id.tritonSignupFacebookZipCode);
        _facebookFemaleButton = (Button) _view.findViewById(R.id.tritonSignupFacebookFemale);
        _facebookFemaleButton.setSelected(true);
        _facebookMaleButton = (Button) _view.findViewById(R.id.tritonSignupFacebookMale);
        final View.OnClickListener facebookToggleSex = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setSelected(true);
                if (view == _facebookFemaleButton) {
                    _facebookMaleButton.setSelected(false);
                } else {
                    _facebookFemaleButton.setSelected(false);
                }
            }
        };
        _facebookFemaleButton.setOnClickListener(facebookToggleSex);
        _facebookMaleButton.setOnClickListener(facebookToggleSex);
        _facebookReceiveNewsBox = (CheckBox) _view.findViewById(R.id.tritonSignupFacebookReceiveNews);
        _facebookReceiveNewsBox.setText(getString(R.string.triton_signup_receive_news_format,
                siteName != null ? siteName : ""));
        _facebookSetBirthdayButton = (Button) _view.findViewById(R.id.tritonSignupFacebookSetBirthdayButton);

        FeatureColors colors = null;
        String reasonString = null;

        if (_tritonClient != null) {
            final Registration feature = _tritonClient.getFeature();
            colors = feature.getColors();
            reasonString = feature.getReasonText();
        }

        // With no client, or no reason text from its feature, the reason view is removed from
        // layout rather than left blank.
        if (reasonString == null) {
            reasonText.setVisibility(View.GONE);
        } else {
            reasonText.setText(reasonString);
        }

        // Must run even when colors is null, because this call is the only place the BUTTONS ids
        // get their click listener.
        applyColors(colors);
        applyColors(colors, welcomeTitle, reasonText,
                _loginEmail, _loginPassword, forgotPassword,
                _emailEmail, _emailPassword, _emailConfirmPassword, _emailZipcode,
                _emailReceiveNewsBox, _facebookZipcode, _facebookReceiveNewsBox);
        // The sex toggles get inverse colors, so their selected state stands out from the plain
        // buttons.
        applyInverseColors(colors,
                _emailFemaleButton, _emailMaleButton,
                _facebookFemaleButton, _facebookMaleButton);

        return _view;
    }

    @Override
    public void onClick(View view) {
        // A fragment restored without its client (setTritonClient never called) ignores taps.
        if (_tritonClient == null) {
            return;
        }
        final int viewId = view.getId();
        // Each welcome action logs an event before acting; log-in and sign-up screen actions log
        // none.
        if (viewId == R.id.tritonWelcomeLogInEmailButton) {
            _eventTracker.logEvent(EventType.REGISTRATION_LOG_IN_EMAIL);
            _view.setDisplayedChild(1);
        } else if (viewId == R.id.tritonWelcomeLogInFacebookButton) {
            _eventTracker.logEvent(EventType.REGISTRATION_LOG_IN_FACEBOOK);
            _tritonClient.facebookStartLogin();
        } else if (viewId == R.id.tritonWelcomeRemindButton) {
            _eventTracker.logEvent(EventType.REGISTRATION_REMIND);
            _tritonClient.remindLater();
        } else if (viewId == R.id.tritonWelcomeSkipButton) {
            _eventTracker.logEvent(EventType.REGISTRATION_SKIP);
            _tritonClient.skipLogin();
        } else if (viewId == R.id.tritonLoginLoginButton) {
            // Each of these hides the keyboard through _loginEmail's window token; every view in
            // the fragment's window shares that token, so the keyboard is hidden on screens 2 and
            // 3 as well.
            setImeVisibility(false, _loginEmail);
            doLogIn();
        } else if (viewId == R.id.tritonLoginForgotPassword) {
            setImeVisibility(false, _loginEmail);
            _tritonClient.showRecoverPassword(_loginEmail);
        } else if (viewId == R.id.tritonLoginSignUpButton) {
            setImeVisibility(false, _loginEmail);
            _view.setDisplayedChild(2);
        } else if (viewId == R.id.tritonSignupEmailSetBirthdayButton) {
            doSetBirthday(_emailSetBirthdayButton);
        } else if (viewId == R.id.tritonSignupEmailSubmitButton) {
            setImeVisibility(false, _loginEmail);
            doEmailSubmit();
        } else if (viewId == R.id.tritonSignupFacebookSetBirthdayButton) {
            doSetBirthday(_facebookSetBirthdayButton);
        } else if (viewId == R.id.tritonSignupFacebookSubmitButton) {
            setImeVisibility(false, _loginEmail);
            doFacebookSubmit();
        } else if (viewId == R.id.tritonSignupFacebookCancelButton) {
            setImeVisibility(false, _loginEmail);
            if (_initialFlip == 0) {
                _view.setDisplayedChild(0);
            } else {
                _tritonClient.closeLogin();
            }
        }
    }

    /**
     * Opens the picker at the date shown on the button if it holds one, else at today. For "DOB:
     * 1990-07-04" it opens at year 1990, month 6 (Calendar months are 0-based) and day 4.
     */
    private void doSetBirthday(final Button button) {
        final Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        final Matcher matcher = BIRTHDAY_PATTERN.matcher(button.getText().toString());
        if (matcher.matches()) {
            try {
                year = Integer.parseInt(matcher.group(1));
                month = Integer.parseInt(matcher.group(2)) - 1;
                day = Integer.parseInt(matcher.group(3));
            } catch (NumberFormatException exception) {
                Log.w(TAG, "NumberFormatException parsing DOB: " + exception.getMessage(), exception);
            }
        }
        final DatePickerFragment dialog = DatePickerFragment.newInstance(0, year, month, day);
        dialog.setDatePickerFragmentListener(new DatePickerFragment.DatePickerFragmentListener() {
            @Override
            public void onDateSet(int year, int month, int day) {
                // Turns the 0-based month back into 1-based text: a pick of 1990, month 6, day 4
                // gives "DOB: 1990-07-04", which BIRTHDAY_PATTERN then matches at submit.
                button.setText(String.format(Locale.US, "DOB: %04d-%02d-%02d", year, month + 1, day));
            }
        });
        dialog.show(getChildFragmentManager(), "dialog");
    }

    /**
     * Checks in order and reports only the first failure in an alert; credentials are sent only
     * when the email matches Patterns.EMAIL_ADDRESS and the password is non-empty.
     */
    private void doLogIn() {
        int alert = 0;
        final String email = _loginEmail.getText().toString();
        final String password = _loginPassword.getText().toString();

        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            alert = R.string.triton_login_invalid_email;
        } else if (TextUtils.isEmpty(password)) {
            alert = R.string.triton_login_no_password;
        }

        if (alert != 0) {
            AlertDialogFragment.newInstance(alert, false).show(getChildFragmentManager(), "alert");
        } else {
            _tritonClient.verifyMemberCredentials(email, password);
        }
    }

    /**
     * Checks email, non-empty password, matching confirmation, zip code and birthday in that
     * order; the first failure picks the alert and stops the rest from being checked.
     */
    private void doEmailSubmit() {
        int alert = 0;
        final String email = _emailEmail.getText().toString();
        final String password = _emailPassword.getText().toString();
        final String confirmPassword = _emailConfirmPassword.getText().toString();
        final String zipcode = _emailZipcode.getText().toString();
        String bday = _emailSetBirthdayButton.getText().toString();
        final Matcher matcher = BIRTHDAY_PATTERN.matcher(bday);

        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            alert = R.string.triton_login_invalid_email;
        } else if (TextUtils.isEmpty(password)) {
            alert = R.string.triton_login_no_password;
        } else if (!password.equals(confirmPassword)) {
            alert = R.string.triton_signup_passwords_not_equal;
        } else if (!Pattern.matches("^\\d{5}$", zipcode)) {
            alert = R.string.triton_signup_invalid_zipcode;
        } else if (!matcher.matches()) {
            alert = R.string.triton_signup_no_birthday;
        } else {
            // Strips the button label down to the date alone, so "DOB: 1990-07-04" is sent as
            // "1990-07-04".
            bday = matcher.group(1) + '-' + matcher.group(2) + '-' + matcher.group(3);
        }

        if (alert != 0) {
            AlertDialogFragment.newInstance(alert, false).show(getChildFragmentManager(), "alert");
        } else {
            // The boolean sent is whether female is selected, not male.
            _tritonClient.createMember(email,
                    password,
                    _emailFemaleButton.isSelected(),
                    zipcode,
                    _emailReceiveNewsBox.isChecked(),
                    bday);
        }
    }

    /**
     * Email and password come from Facebook through showFacebookSignup, so only zip code and
     * birthday are checked here, with the same rules and order as email sign-up.
     */
    private void doFacebookSubmit() {
        int alert = 0;
        final String zipcode = _facebookZipcode.getText().toString();
        String bday = _facebookSetBirthdayButton.getText().toString();
        final Matcher matcher = BIRTHDAY_PATTERN.matcher(bday);

        if (!Pattern.matches("^\\d{5}$", zipcode)) {
            alert = R.string.triton_signup_invalid_zipcode;
        } else if (!matcher.matches()) {
            alert = R.string.triton_signup_no_birthday;
        } else {
            bday = matcher.group(1) + '-' + matcher.group(2) + '-' + matcher.group(3);
        }

        if (alert != 0) {
            AlertDialogFragment.newInstance(alert, false).show(getChildFragmentManager(), "alert");
        } else {
            _tritonClient.createFacebookMember(_facebookId,
                    _facebookEmail,
                    _facebookFemaleButton.isSelected(),
                    zipcode,
                    _facebookReceiveNewsBox.isChecked(),
                    bday);
        }
    }

    private void setImeVisibility(boolean visible, View activeView) {
        // Does nothing if the input method service is unavailable.
        final InputMethodManager imm =
                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm != null) {
            if (visible) {
                imm.showSoftInput(activeView, 0);
            } else {
                imm.hideSoftInputFromWindow(activeView.getWindowToken(), 0);
            }
        }
    }

    /**
     * With no colors, only the click listeners are attached and the layout's own styling stays.
     * With colors, the flipper background, BUTTONS text and background, TEXT_VIEWS text and
     * IMAGE_VIEWS tint are all set from them.
     */
    private void applyColors(FeatureColors colors) {
        if (colors == null) {
            for (final int id : BUTTONS) {
                _view.findViewById(id).setOnClickListener(this);
            }
        } else {
            _view.setBackgroundColor(colors.getBackground());

            final ColorStateList textColors = colors.getButtonText();
            for (final int id : BUTTONS) {
                final Button button = (Button) _view.findViewById(id);
                button.setTextColor(textColors);
                // The same Drawable instance from colors is set as every button's background.
                setBackground(button, colors.getButtonBackgroundDrawable());
                button.setOnClickListener(this);
            }

            final int foreground = colors.getForeground();
            for (final int id : TEXT_VIEWS) {
                final TextView textView = (TextView) _view.findViewById(id);
                textView.setTextColor(foreground);
            }

            for (final int id : IMAGE_VIEWS) {
                final ImageView imageView = (ImageView) _view.findViewById(id);
                imageView.setColorFilter(foreground, PorterDuff.Mode.MULTIPLY);
            }
        }
    }

    /**
     * Sets the foreground as text color and a hint color derived from it on each view that shows
     * input or long text; null colors leaves them all unchanged.
     */
    private static void applyColors(FeatureColors colors, TextView... textViews) {
        if (colors != null) {
            final int foreground = colors.getForeground();
            final int hint = FeatureColors.createHintColor(foreground);
            for (final TextView textView : textViews) {
                textView.setTextColor(foreground);
                textView.setHintTextColor(hint);
            }
        }
    }

    /**
     * Swaps the button palette: selected or pressed buttons show text in the button-text default
     * color, other states show text in the button-normal color. The background is tinted with the
     * button-normal color by MULTIPLY.
     */
    private static void applyInverseColors(FeatureColors colors, Button... buttons) {
        if (colors != null) {
            final int foreground = colors.getButtonNormal();
            final int background = colors.getButtonText().getDefaultColor();
            // ColorStateList uses the first state set that matches, so the empty set must stay
            // last as the catch-all; selected comes before pressed, though both give the same
            // color.
            final int[][] states = new int[][] {
                    new int[] { android.R.attr.state_selected },
                    new int[] { android.R.attr.state_pressed },
                    new int[] {}
            };
            final int[] textColors = new int[] {
                    background, background, foreground
            };
            final ColorStateList inverseTextColors = new ColorStateList(states, textColors);
            for (final Button button : buttons) {
                button.setTextColor(inverseTextColors);
                // Tints the button's existing background in place; each toggle must have a
                // background drawable or this call throws.
                button.getBackground().setColorFilter(foreground, PorterDuff.Mode.MULTIPLY);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @SuppressWarnings("deprecation")
    private static void setBackground(View view, Drawable drawable) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackgroundDrawable(drawable);
        } else {
            view.setBackground(drawable);
        }
    }
}
