/*
 * Runs the sign-in and sign-up flow as one ViewFlipper with four screens: child 0 is the welcome
 * choice, 1 the email login form, 2 the email signup form and 3 the social signup form. A factory
 * method stores the starting child in the arguments, onAttach reads it into _initialFlip, and
 * onCreateView binds every field, applies optional feature colors and wires the click listeners.
 * onClick moves between screens or checks the form locally and then hands the work to GigyaClient.
 * The host Context must implement EventTrackerInterface, and setGigyaClient should be called
 * before the view is created.
 */
package com.quavaren.registration;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.quavaren.wallaby.EventTrackerInterface;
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
 * Acts as the click listener for every id in BUTTONS and for the forgot-password text, so onClick
 * is the single dispatch point for the flow.
 */
public class GigyaLoginFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = GigyaLoginFragment.class.getSimpleName();

    /**
     * Holds the flipper child index to show first; the other keys carry the prefill values for the
     * social signup screen.
     */
    private static final String ARG_START_WITH = "com.quavaren.registration.START_WITH";
    private static final String ARG_REG_TOKEN = "com.quavaren.registration.REG_TOKEN";
    private static final String ARG_EMAIL = "com.quavaren.registration.EMAIL";
    private static final String ARG_FIRST_NAME = "com.quavaren.registration.FIRST_NAME";
    private static final String ARG_LAST_NAME = "com.quavaren.registration.LAST_NAME";
    private static final String ARG_GENDER = "com.quavaren.registration.GENDER";
    private static final String ARG_ZIP = "com.quavaren.registration.ZIP";
    private static final String ARG_DATE_OF_BIRTH = "com.quavaren.registration.DATE_OF_BIRTH";

    /**
     * The birthday buttons' own label stores the chosen date, so "DOB: 1990-07-15" matches with
     * groups "1990", "07" and "15", while the initial label or any other text does not.
     */
    private static final Pattern BIRTHDAY_PATTERN = Pattern.compile("^DOB: (\\d{4})-(\\d{2})-(\\d{2})$");

    /**
     * Every id here gets this fragment as its click listener in applyColors, so a new button must
     * be listed here or onClick never receives its clicks; when colors are set each id is also
     * cast to Button.
     */
    private static final int[] BUTTONS = { R.id.gigyaWelcomeLogInEmailButton,
            R.id.gigyaWelcomeLogInFacebookButton, R.id.gigyaWelcomeLogInTwitterButton,
            R.id.gigyaWelcomeLogInGoogleButton, R.id.gigyaWelcomeRemindButton,
            R.id.gigyaWelcomeSkipButton, R.id.tritonLoginLoginButton, R.id.tritonLoginSignUpButton,
            R.id.gigyaSignupEmailSetBirthdayButton, R.id.gigyaSignupEmailSubmitButton,
            R.id.gigyaSignupSocialSetBirthdayButton, R.id.gigyaSignupSocialSubmitButton,
            R.id.gigyaSignupSocialCancelButton };

    /**
     * Receives only the foreground color, and only when feature colors exist.
     */
    private static final int[] TEXT_VIEWS = { R.id.gigyaWelcomeOr, R.id.tritonLoginTitle,
            R.id.tritonLoginOr, R.id.gigyaSignupEmailTitle, R.id.gigyaSignupEmailIAm,
            R.id.gigyaSignupSocialTitle, R.id.gigyaSignupSocialInstructions,
            R.id.gigyaSignupSocialIAm };

    /**
     * Tinted by multiplying with the foreground color, and only when feature colors exist.
     */
    private static final int[] IMAGE_VIEWS = { R.id.gigyaWelcomeLine1, R.id.gigyaWelcomeLine2,
            R.id.tritonLoginLine1, R.id.tritonLoginLine2 };

    public static GigyaLoginFragment newWelcomeInstance() {
        return newInstance(0);
    }

    /**
     * Starting on child 1 makes onBackPressed return false there instead of going back to welcome.
     */
    public static GigyaLoginFragment newLoginInstance() {
        return newInstance(1);
    }

    /**
     * Starts on child 3; onCreateView replays these arguments through showSocialSignup once the
     * form fields are bound.
     */
    public static GigyaLoginFragment newSocialRegistrationInstance(String regToken, String email,
                                                                   String firstName,
                                                                   String lastName, String gender,
                                                                   String zip,
                                                                   String dateOfBirth) {
        GigyaLoginFragment fragment = new GigyaLoginFragment();
        Bundle args = new Bundle(8);
        args.putInt(ARG_START_WITH, 3);
        args.putString(ARG_REG_TOKEN, regToken);
        args.putString(ARG_EMAIL, email);
        args.putString(ARG_FIRST_NAME, firstName);
        args.putString(ARG_LAST_NAME, lastName);
        args.putString(ARG_GENDER, gender);
        args.putString(ARG_ZIP, zip);
        args.putString(ARG_DATE_OF_BIRTH, dateOfBirth);
        fragment.setArguments(args);
        return fragment;
    }

    private static GigyaLoginFragment newInstance(int startWith) {
        GigyaLoginFragment fragment = new GigyaLoginFragment();
        Bundle args = new Bundle(1);
        args.putInt(ARG_START_WITH, startWith);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Root flipper, whose child index is the whole navigation state of the fragment.
     */
    private ViewFlipper _view;
    private GigyaClient _gigyaClient;
    private EventTrackerInterface _eventTracker;
    /**
     * Child index the fragment was created with; back handling and social cancel branch on it.
     */
    private int _initialFlip;

    private EditText _loginEmail;
    private EditText _loginPassword;

    private EditText _emailEmail;
    private EditText _emailPassword;
    private EditText _emailConfirmPassword;
    private EditText _emailZipcode;
    private Button _emailMaleButton;
    private Button _emailFemaleButton;
    private Button _emailSetBirthdayButton;
    private EditText _emailFirstName;
    private EditText _emailLastName;

    private EditText _socialEmail;
    /**
     * Held until doSocialSubmit passes it to createSocialMember.
     */
    private String _regToken;
    private EditText _socialZipcode;
    private Button _socialMaleButton;
    private Button _socialFemaleButton;
    private Button _socialSetBirthdayButton;
    private EditText _socialFirstName;
    private EditText _socialLastName;

    /**
     * onCreateView reads colors and reason text only when this is already set, and onClick calls
     * the client without a null check, so set it before the view is created.
     */
    public void setGigyaClient(GigyaClient gigyaClient) {
        _gigyaClient = gigyaClient;
    }

    /**
     * Needs the views from onCreateView. A gender other than "m", null included, selects female.
     * Empty values leave the field untouched, and the date must be yyyy-MM-dd so that
     * BIRTHDAY_PATTERN accepts the label later; other formats make submit report a missing
     * birthday.
     */
    @SuppressLint("SetTextI18n")
    public void showSocialSignup(String regToken, String email, String firstName, String lastName,
                                 String gender, String zip, String dateOfBirth) {
        _regToken = regToken;
        if ("m".equals(gender)) {
            _socialMaleButton.setSelected(true);
            _socialFemaleButton.setSelected(false);
        } else {
            _socialMaleButton.setSelected(false);
            _socialFemaleButton.setSelected(true);
        }
        if (!TextUtils.isEmpty(email)) {
            _socialEmail.setText(email);
        }
        if (!TextUtils.isEmpty(firstName)) {
            _socialFirstName.setText(firstName);
        }
        if (!TextUtils.isEmpty(lastName)) {
            _socialLastName.setText(lastName);
        }
        if (!TextUtils.isEmpty(zip)) {
            _socialZipcode.setText(zip);
        }
        if (!TextUtils.isEmpty(dateOfBirth)) {
            _socialSetBirthdayButton.setText("DOB: " + dateOfBirth);
        }
        _view.setDisplayedChild(3);
    }

    /**
     * Returns true when it changed the screen itself. Started at 0 and showing 2, three presses go
     * 2 to 1, 1 to 0, then false from child 0. The first screen the fragment was created with is
     * never left by back.
     */
    public boolean onBackPressed() {
        boolean result = false;
        switch (_view.getDisplayedChild()) {
            case 1:
                if (_initialFlip != 1) {
                    _view.setDisplayedChild(0);
                    result = true;
                }
                break;
            case 2:
                _view.setDisplayedChild(1);
                result = true;
                break;
            case 3:
                if (_initialFlip != 3) {
                    _view.setDisplayedChild(0);
                    result = true;
                }
                break;
        }
        return result;
    }

    /**
     * True only for fragments built with newWelcomeInstance.
     */
    public boolean isWelcomeInstance() {
        return _initialFlip == 0;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host does not implement EventTrackerInterface.
        _eventTracker = (EventTrackerInterface) context;
        // getArguments is dereferenced directly, so the fragment must come from one of the factory
        // methods.
        _initialFlip = getArguments().getInt(ARG_START_WITH, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _view = (ViewFlipper) inflater.inflate(R.layout.fragment_gigya_login, container, false);

        // Consumes every touch on the flipper background so that it does not fall through to views
        // beneath, and reports a click on ACTION_UP to keep accessibility click handling
        // consistent.
        _view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    v.performClick();
                }
                return true;
            }
        });

        _view.setDisplayedChild(_initialFlip);

        TextView welcomeTitle = (TextView) _view.findViewById(R.id.gigyaWelcomeTitle);
        TextView reasonText = (TextView) _view.findViewById(R.id.gigyaWelcomeReasonText);

        _loginEmail = (EditText) _view.findViewById(R.id.tritonLoginEmail);
        _loginPassword = (EditText) _view.findViewById(R.id.tritonLoginPassword);
        TextView forgotPassword = (TextView) _view.findViewById(R.id.tritonLoginForgotPassword);
        forgotPassword.setOnClickListener(this);

        _emailEmail = (EditText) _view.findViewById(R.id.gigyaSignupEmailEmail);
        _emailPassword = (EditText) _view.findViewById(R.id.gigyaSignupEmailPassword);
        _emailConfirmPassword = (EditText) _view.findViewById(R.id.gigyaSignupEmailConfirmPassword);
        _emailZipcode = (EditText) _view.findViewById(R.id.gigyaSignupEmailZipCode);
        _emailFemaleButton = (Button) _view.findViewById(R.id.gigyaSignupEmailFemale);
        // Female is the default selection until the user or showSocialSignup changes it.
        _emailFemaleButton.setSelected(true);
        _emailMaleButton = (Button) _view.findViewById(R.id.gigyaSignupEmailMale);
        // Makes the pair behave as a radio group: the clicked button is selected and the other
        // cleared, and clicking the already selected one keeps it selected.
        View.OnClickListener toggleSex = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(true);
                if (v == _emailFemaleButton) {
                    _emailMaleButton.setSelected(false);
                } else {
                    _emailFemaleButton.setSelected(false);
                }
            }
        };
        _emailFemaleButton.setOnClickListener(toggleSex);
        _emailMaleButton.setOnClickListener(toggleSex);
        _emailSetBirthdayButton = (Button) _view
                .findViewById(R.id.gigyaSignupEmailSetBirthdayButton);
        _emailFirstName = (EditText) _view.findViewById(R.id.gigyaSignupEmailFirstName);
        _emailLastName = (EditText) _view.findViewById(R.id.gigyaSignupEmailLastName);

        _socialZipcode = (EditText) _view.findViewById(R.id.gigyaSignupSocialZipCode);
        _socialFemaleButton = (Button) _view.findViewById(R.id.gigyaSignupSocialFemale);
        // Same default and toggle as the email form, kept separate so the two forms do not share
        // state.
        _socialFemaleButton.setSelected(true);
        _socialMaleButton = (Button) _view.findViewById(R.id.gigyaSignupSocialMale);
        View.OnClickListener toggleSocialSex = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(true);
                if (v == _socialFemaleButton) {
                    _socialMaleButton.setSelected(false);
                } else {
                    _socialFemaleButton.setSelected(false);
                }
            }
        };
        _socialFemaleButton.setOnClickListener(toggleSocialSex);
        _socialMaleButton.setOnClickListener(toggleSocialSex);
        _socialSetBirthdayButton = (Button) _view
                .findViewById(R.id.gigyaSignupSocialSetBirthdayButton);
        _socialEmail = (EditText) _view.findViewById(R.id.gigyaSignupSocialEmail);
        _socialFirstName = (EditText) _view.findViewById(R.id.gigyaSignupSocialFirstName);
        _socialLastName = (EditText) _view.findViewById(R.id.gigyaSignupSocialLastName);

        // Without a client both stay null, so default styling is kept and the reason text is
        // hidden.
        FeatureColors colors = null;
        String reason = null;
        if (_gigyaClient != null) {
            Registration feature = _gigyaClient.getFeature();
            colors = feature.getColors();
            reason = feature.getReasonText();
        }
        if (reason == null) {
            reasonText.setVisibility(View.GONE);
        } else {
            reasonText.setText(reason);
        }
        // Must run even when colors is null, because this overload is also what attaches the click
        // listeners.
        applyColors(colors);
        applyColors(colors, welcomeTitle, reasonText, _loginEmail, _loginPassword, forgotPassword,
                _emailEmail, _emailPassword, _emailConfirmPassword, _emailZipcode, _emailFirstName,
                _emailLastName, _socialZipcode, _socialEmail, _socialFirstName, _socialLastName);
        applyInverseColors(colors, _emailFemaleButton, _emailMaleButton, _socialFemaleButton,
                _socialMaleButton);

        // Runs after all fields are bound, since showSocialSignup writes straight into them.
        if (_initialFlip == 3) {
            Bundle args = getArguments();
            showSocialSignup(args.getString(ARG_REG_TOKEN), args.getString(ARG_EMAIL),
                    args.getString(ARG_FIRST_NAME), args.getString(ARG_LAST_NAME),
                    args.getString(ARG_GENDER), args.getString(ARG_ZIP),
                    args.getString(ARG_DATE_OF_BIRTH));
        }

        return _view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // result of the social login activity
        if (requestCode == 7474 && _gigyaClient != null) {
            _gigyaClient.onSocialLoginResult(resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Each branch handles exactly one id; the welcome actions log an event before acting,
        // while form screens only hide the keyboard first.
        if (id == R.id.gigyaWelcomeLogInEmailButton) {
            _eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_LOG_IN_EMAIL);
            _view.setDisplayedChild(1);

        } else if (id == R.id.gigyaWelcomeLogInFacebookButton) {
            _eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_LOG_IN_FACEBOOK);
            // The three social buttons pass codes 1, 2 and 3 to startSocialLogin.
            _gigyaClient.startSocialLogin(1);

        } else if (id == R.id.gigyaWelcomeLogInTwitterButton) {
            _eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_LOG_IN_TWITTER);
            _gigyaClient.startSocialLogin(2);

        } else if (id == R.id.gigyaWelcomeLogInGoogleButton) {
            _eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_LOG_IN_GOOGLE);
            _gigyaClient.startSocialLogin(3);

        } else if (id == R.id.gigyaWelcomeRemindButton) {
            _eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_REMIND);
            _gigyaClient.remindLater();

        } else if (id == R.id.gigyaWelcomeSkipButton) {
            _eventTracker.logEvent(EventTrackerInterface.EventType.REGISTRATION_SKIP);
            _gigyaClient.skipLogin();

        } else if (id == R.id.tritonLoginLoginButton) {
            // Any attached view supplies the window token for hiding the keyboard, so _loginEmail
            // is used even on the signup screens.
            setImeVisibility(false, _loginEmail);
            doLogIn();

        } else if (id == R.id.tritonLoginForgotPassword) {
            setImeVisibility(false, _loginEmail);
            _gigyaClient.showRecoverPassword(_loginEmail);

        } else if (id == R.id.tritonLoginSignUpButton) {
            setImeVisibility(false, _loginEmail);
            _view.setDisplayedChild(2);

        } else if (id == R.id.gigyaSignupEmailSetBirthdayButton) {
            doSetBirthday(_emailSetBirthdayButton);

        } else if (id == R.id.gigyaSignupEmailSubmitButton) {
            setImeVisibility(false, _loginEmail);
            doEmailSubmit();

        } else if (id == R.id.gigyaSignupSocialSetBirthdayButton) {
            doSetBirthday(_socialSetBirthdayButton);

        } else if (id == R.id.gigyaSignupSocialSubmitButton) {
            setImeVisibility(false, _loginEmail);
            doSocialSubmit();

        } else if (id == R.id.gigyaSignupSocialCancelButton) {
            setImeVisibility(false, _loginEmail);
            // Cancel returns to welcome only when the flow began there; otherwise the whole login
            // is closed through the client.
            if (_initialFlip == 0) {
                _view.setDisplayedChild(0);
            } else {
                _gigyaClient.closeLogin();
            }

        }
    }

    /**
     * Seeds the picker with today, or with the date already stored in the button label. From "DOB:
     * 1990-07-15" the picker gets year 1990, month 6 (zero-based) and day 15.
     */
    private void doSetBirthday(final Button button) {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        Matcher matcher = BIRTHDAY_PATTERN.matcher(button.getText().toString());
        if (matcher.matches()) {
            try {
                year = Integer.parseInt(matcher.group(1));
                // Calendar and the picker count months from zero, so the stored month is reduced
                // by one.
                month = Integer.parseInt(matcher.group(2)) - 1;
                day = Integer.parseInt(matcher.group(3));
            } catch (NumberFormatException e) {
                Log.w(TAG, "NumberFormatException parsing DOB: " + e.getMessage(), e);
            }
        }

        DatePickerFragment dialog = DatePickerFragment.newInstance(0, year, month, day);
        dialog.setDatePickerFragmentListener(new DatePickerFragment.DatePickerFragmentListener() {
            @Override
            public void onDateSet(int year, int month, int day) {
                // The picker month is zero-based, so it is raised by one again; Locale.US keeps
                // ASCII digits so the label still matches BIRTHDAY_PATTERN.
                button.setText(String.format(Locale.US, "DOB: %04d-%02d-%02d", year, month + 1, day));
            }
        });
        dialog.show(getChildFragmentManager(), "dialog");
    }

    /**
     * Only the first failing check sets a message; zero means every check passed and the
     * credentials go to the client.
     */
    private void doLogIn() {
        int alertMessage = 0;
        String email = _loginEmail.getText().toString();
        String password = _loginPassword.getText().toString();
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            alertMessage = R.string.triton_login_invalid_email;
        } else if (TextUtils.isEmpty(password)) {
            alertMessage = R.string.triton_login_no_password;
        }
        if (alertMessage != 0) {
            AlertDialogFragment alert = AlertDialogFragment.newInstance(alertMessage, false);
            alert.show(getChildFragmentManager(), "alert");

        } else {
            _gigyaClient.verifyMemberCridentials(email, password);
        }
    }

    /**
     * Checks run in a fixed order, and only the first failure is shown. The zip must be exactly
     * five ASCII digits, so "1234" or "12345-6789" are rejected.
     */
    private void doEmailSubmit() {
        int alertMessage = 0;
        String email = _emailEmail.getText().toString();
        String password = _emailPassword.getText().toString();
        String confirmPassword = _emailConfirmPassword.getText().toString();
        String zip = _emailZipcode.getText().toString();
        String dob = _emailSetBirthdayButton.getText().toString();
        String firstName = _emailFirstName.getText().toString();
        String lastName = _emailLastName.getText().toString();

        Matcher matcher = BIRTHDAY_PATTERN.matcher(dob);

        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            alertMessage = R.string.triton_login_invalid_email;
        } else if (TextUtils.isEmpty(password)) {
            alertMessage = R.string.triton_login_no_password;
        } else if (!password.equals(confirmPassword)) {
            alertMessage = R.string.triton_signup_passwords_not_equal;
        } else if (TextUtils.isEmpty(firstName) || TextUtils.isEmpty(lastName)) {
            alertMessage = R.string.gigya_signup_no_name;
        } else if (!Pattern.matches("^\\d{5}$", zip)) {
            alertMessage = R.string.triton_signup_invalid_zipcode;
        } else if (!matcher.matches()) {
            alertMessage = R.string.triton_signup_no_birthday;
        } else {
            // The groups are valid only because this branch runs after matches() returned true;
            // "DOB: 1990-07-15" becomes "1990-07-15".
            dob = matcher.group(1) + "-" + matcher.group(2) + "-" + matcher.group(3);
        }

        if (alertMessage != 0) {
            AlertDialogFragment alert = AlertDialogFragment.newInstance(alertMessage, false);
            alert.show(getChildFragmentManager(), "alert");

        } else {
            // The gender is sent as a single flag taken from the female button's selection.
            _gigyaClient.createMember(email, password, firstName, lastName,
                    _emailFemaleButton.isSelected(), zip, dob);
        }
    }

    /**
     * Same checks as doEmailSubmit without the password steps, since this signup is completed with
     * the stored registration token.
     */
    private void doSocialSubmit() {
        int alertMessage = 0;
        String email = _socialEmail.getText().toString();
        String zip = _socialZipcode.getText().toString();
        String dob = _socialSetBirthdayButton.getText().toString();
        String firstName = _socialFirstName.getText().toString();
        String lastName = _socialLastName.getText().toString();

        Matcher matcher = BIRTHDAY_PATTERN.matcher(dob);

        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            alertMessage = R.string.triton_login_invalid_email;
        } else if (TextUtils.isEmpty(firstName) || TextUtils.isEmpty(lastName)) {
            alertMessage = R.string.gigya_signup_no_name;
        } else if (!Pattern.matches("^\\d{5}$", zip)) {
            alertMessage = R.string.triton_signup_invalid_zipcode;
        } else if (!matcher.matches()) {
            alertMessage = R.string.triton_signup_no_birthday;
        } else {
            dob = matcher.group(1) + "-" + matcher.group(2) + "-" + matcher.group(3);
        }

        if (alertMessage != 0) {
            AlertDialogFragment alert = AlertDialogFragment.newInstance(alertMessage, false);
            alert.show(getChildFragmentManager(), "alert");

        } else {
            _gigyaClient.createSocialMember(_regToken, email, firstName, lastName,
                    _socialFemaleButton.isSelected(), zip, dob);
        }
    }

    /**
     * getActivity is dereferenced, so this must only run while the fragment is attached.
     */
    private void setImeVisibility(boolean visible, View view) {
        InputMethodManager imm = (InputMethodManager)getActivity().
                getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            if (visible) {
                imm.showSoftInput(view, 0);
            } else {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Both branches attach this fragment as the click listener. With colors, each button id is
     * cast to Button and given the feature text color and background, and the root gets the
     * background color.
     */
    private void applyColors(FeatureColors colors) {
        if (colors == null) {
            for (int id : BUTTONS) {
                _view.findViewById(id).setOnClickListener(this);
            }
        } else {
            _view.setBackgroundColor(colors.getBackground());
            ColorStateList textColor = colors.getButtonText();
            for (int id : BUTTONS) {
                Button button = (Button)_view.findViewById(id);
                button.setTextColor(textColor);
                setBackground(button, colors.getButtonBackgroundDrawable());
                button.setOnClickListener(this);
            }

            int foreground = colors.getForeground();
            for (int id : TEXT_VIEWS) {
                TextView textView = (TextView)_view.findViewById(id);
                textView.setTextColor(foreground);
            }
            for (int id : IMAGE_VIEWS) {
                ImageView imageView = (ImageView)_view.findViewById(id);
                imageView.setColorFilter(foreground, PorterDuff.Mode.MULTIPLY);
            }
        }
    }

    /**
     * Text and hint colors are derived from the single foreground value; with null colors the
     * views keep their layout colors.
     */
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

    /**
     * ColorStateList picks the first state set that matches, so selected or pressed buttons show
     * the button text color and all others fall through to the empty set, which matches everything
     * and must stay last. Each background is also multiplied by the normal button color.
     */
    private static void applyInverseColors(FeatureColors colors, Button... buttons) {
        if (colors != null) {
            int buttonNormal = colors.getButtonNormal();
            int buttonText = colors.getButtonText().getDefaultColor();

            int[][] states = new int[][] { { android.R.attr.state_selected },
                    { android.R.attr.state_pressed }, new int[0] };
            int[] colorList = new int[] { buttonText, buttonText, buttonNormal };
            ColorStateList stateList = new ColorStateList(states, colorList);

            for (Button button : buttons) {
                button.setTextColor(stateList);
                button.getBackground()
                        .setColorFilter(buttonNormal, PorterDuff.Mode.MULTIPLY);
            }
        }
    }

    /**
     * Picks the background setter by SDK level, using setBackgroundDrawable below Jelly Bean.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static void setBackground(View view, Drawable drawable) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackgroundDrawable(drawable);
        } else {
            view.setBackground(drawable);
        }
    }
}
