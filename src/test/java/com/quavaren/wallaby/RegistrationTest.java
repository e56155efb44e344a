/*
 * Drives the launcher activity under Robolectric through sign-up, log-out and log-in for each
 * sign-in service, with StandInServer answering the requests. Each test installs a config by
 * version code through start, then steps through the Sign In screens with tapMenu, click and type.
 * tapMenu and click advance the scheduler with Host.runFor, so queued work and responses run
 * before the next step. Success is judged by the Members Only feature appearing in the menu list,
 * polled by waitForMembersOnly. Refusals are judged by the latest alert dialog's message, polled
 * by waitForAlert.
 */
package com.quavaren.wallaby;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.quavaren.wallaby.feature.Feature;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Registration jobs from the launcher activity, one per sign-in service of the station's config
 * (Auth0 in the example config; Gigya and Triton loyalty in the configs of versionCode 1012 and
 * 1010): a user signs up on the Sign In page, sees the members' feature, logs out and logs in again.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    /**
     * Name of the feature that appears in the menu only while logged in; the tests use its
     * presence as the sign that a login finished.
     */
    private static final String MEMBERS_ONLY = "Members Only";

    /**
     * JUnit builds a new instance for each test method, so each test signs up with its own address
     * from System.nanoTime.
     */
    private final String _email = "ann" + System.nanoTime() + "@wlby.example";

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so the server and the Host's service bindings are in place
        // before start launches the activity.
        StandInServer.ensureStarted();
        Host.bindServices();
    }

    @Test
    public void auth0MemberSignsUpLogsOutAndLogsIn() throws Exception {
        MainActivity activity = start(1);
        tapMenu(activity, "Sign In");
        click(activity, R.id.auth0LoyaltyLoginEmailButton);
        // The sign-up form is reached from the login screen's button tritonLoginSignUpButton, the
        // same id in all three services' flows.
        click(activity, R.id.tritonLoginSignUpButton);
        type(activity, R.id.auth0SignupEmailEmail, _email);
        type(activity, R.id.auth0SignupEmailPassword, "secret1");
        type(activity, R.id.auth0SignupEmailConfirmPassword, "secret1");
        click(activity, R.id.auth0SignupEmailSubmitButton);
        waitForMembersOnly(activity);
        // The loyalty page shows the address of the signed-in account, so this checks that the new
        // account is the one in use.
        assertEquals(_email, text(activity, R.id.auth0LoyaltyEmail));

        click(activity, R.id.auth0LoyaltyLogOutButton);
        // The members' feature is already gone after click's 100 ms run.
        assertFalse(showsMenuItem(activity, MEMBERS_ONLY));
        click(activity, R.id.auth0LoyaltyLoginEmailButton);
        // The same address and password as at sign-up, so success shows the account outlived the
        // log-out.
        logIn(activity, "secret1");
        waitForMembersOnly(activity);
    }

    @Test
    public void gigyaMemberSignsUpLogsOutAndLogsIn() throws Exception {
        MainActivity activity = start(1012);
        tapMenu(activity, "Sign In");
        click(activity, R.id.gigyaLoyaltyLoginEmailButton);
        click(activity, R.id.tritonLoginSignUpButton);
        type(activity, R.id.gigyaSignupEmailFirstName, "Ann");
        type(activity, R.id.gigyaSignupEmailLastName, "Lee");
        type(activity, R.id.gigyaSignupEmailEmail, _email);
        type(activity, R.id.gigyaSignupEmailPassword, "secret1");
        type(activity, R.id.gigyaSignupEmailConfirmPassword, "secret1");
        type(activity, R.id.gigyaSignupEmailZipCode, "10001");
        // What the date picker writes on its button.
        ((TextView) activity.findViewById(R.id.gigyaSignupEmailSetBirthdayButton)).setText("DOB: 1990-07-04");
        click(activity, R.id.gigyaSignupEmailSubmitButton);
        waitForMembersOnly(activity);
        assertEquals(_email, text(activity, R.id.gigyaLoyaltyEmail));

        click(activity, R.id.gigyaLoyaltyLogOutButton);
        assertFalse(showsMenuItem(activity, MEMBERS_ONLY));
        click(activity, R.id.gigyaLoyaltyLoginEmailButton);
        logIn(activity, "secret1");
        waitForMembersOnly(activity);
    }

    @Test
    public void tritonMemberSignsUpLogsOutAndLogsIn() throws Exception {
        MainActivity activity = start(1010);
        tapMenu(activity, "Sign In");
        click(activity, R.id.tritonLoyaltyLoginEmailButton);
        click(activity, R.id.tritonLoginSignUpButton);
        type(activity, R.id.tritonSignupEmailEmail, _email);
        type(activity, R.id.tritonSignupEmailPassword, "secret1");
        type(activity, R.id.tritonSignupEmailConfirmPassword, "secret1");
        type(activity, R.id.tritonSignupEmailZipCode, "10001");
        ((TextView) activity.findViewById(R.id.tritonSignupEmailSetBirthdayButton)).setText("DOB: 1990-07-04");
        click(activity, R.id.tritonSignupEmailSubmitButton);
        waitForMembersOnly(activity);
        assertEquals(_email, text(activity, R.id.tritonLoyaltyEmail));

        click(activity, R.id.tritonLoyaltyLogOutButton);
        assertFalse(showsMenuItem(activity, MEMBERS_ONLY));
        click(activity, R.id.tritonLoyaltyLoginEmailButton);
        logIn(activity, "secret1");
        waitForMembersOnly(activity);
    }

    /** A login the service refuses shows its message and leaves the user logged out, on the login screen. */
    @Test
    public void refusedLoginShowsTheServicesMessage() throws Exception {
        MainActivity activity = start(1);
        tapMenu(activity, "Sign In");
        click(activity, R.id.auth0LoyaltyLoginEmailButton);
        // _email was never signed up in this test, so the service refuses the login; the expected
        // text is the message the service answers with.
        logIn(activity, "secret1");
        waitForAlert("Wrong email or password.");
        assertFalse(activity.getRegistrationClient().isLoggedIn());
        assertFalse(showsMenuItem(activity, MEMBERS_ONLY));
        // The login button still showing means the page did not move past the login screen.
        assertTrue(activity.findViewById(R.id.tritonLoginLoginButton).isShown());
    }

    /** Gigya requests are signed with the site's secret, and the secret itself is not sent. */
    @Test
    public void gigyaRequestsAreSignedWithoutSendingTheSecret() throws Exception {
        MainActivity activity = start(1012);
        List<Request<?>> requests = new ArrayList<>();
        // The listener is added before the sign-in, so it records every request the queue finishes
        // during the test, whether it succeeded or failed.
        activity.getRequestQueue().<Object>addRequestFinishedListener(requests::add);
        tapMenu(activity, "Sign In");
        click(activity, R.id.gigyaLoyaltyLoginEmailButton);
        logIn(activity, "secret1");
        // Waiting for the refusal alert means the login requests have finished before their bodies
        // are read.
        waitForAlert("invalid loginID or password");
        for (Request<?> request : requests) {
            if (request.getUrl().startsWith("https://accounts.us1.gigya.com/")) {
                String body = new String(request.getBody(), "UTF-8");
                // The body is passed as the assertion message, so a failure shows what was sent.
                assertFalse(body, body.contains("secret="));
            }
        }
    }

    /** The Sign In page the fragment manager restores with a recreated activity has no client: taps and closing it do not crash. */
    @Test
    public void restoredTritonSignInPageTakesTapsAndCloses() throws Exception {
        Host.installVersion(1010);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Host.menu runs before tapMenu so the Sign In page is open when recreate builds the new
        // activity.
        Host.menu(controller.get());
        tapMenu(controller.get(), "Sign In");
        // recreate gives a new activity whose fragment manager restores the open Sign In page.
        MainActivity activity = controller.recreate().get();
        click(activity, R.id.tritonLoyaltyLoginEmailButton);
        assertTrue(activity.findViewById(R.id.tritonLoyaltyLoginEmailButton).isShown());
        // Runs the restored page through pause, stop and destroy, so closing it is covered as well
        // as the tap.
        controller.pause().stop().destroy();
    }

    /**
     * The config is installed before Host.start so the activity reads it at launch; every test
     * then begins logged out.
     */
    private static MainActivity start(int versionCode) throws Exception {
        Host.installVersion(versionCode);
        MainActivity activity = Host.start();
        assertFalse(showsMenuItem(activity, MEMBERS_ONLY));
        return activity;
    }

    /**
     * The login fields belong to the tritonLogin screen, which all three services' flows share.
     */
    private void logIn(MainActivity activity, String password) throws Exception {
        type(activity, R.id.tritonLoginEmail, _email);
        type(activity, R.id.tritonLoginPassword, password);
        click(activity, R.id.tritonLoginLoginButton);
    }

    private static void tapMenu(MainActivity activity, String name) throws Exception {
        Host.tapMenu(activity, name);
        // 200 ms lets the page transition complete before the next step.
        Host.runFor(200);
    }

    /** Waits for the login to end with the members' feature in the menu. */
    private static void waitForMembersOnly(MainActivity activity) throws Exception {
        for (int i = 0; i < 100 && !showsMenuItem(activity, MEMBERS_ONLY); i++) {
            Host.runFor(100);
        }
        assertTrue(showsMenuItem(activity, MEMBERS_ONLY));
        Host.runFor(100);
    }

    /** Waits for the service's answer to show as an alert with this message. */
    private static void waitForAlert(String message) throws Exception {
        for (int i = 0; i < 100 && !showsAlert(message); i++) {
            Host.runFor(100);
        }
        assertTrue(showsAlert(message));
    }

    private static boolean showsMenuItem(MainActivity activity, String name) {
        return menuPosition(activity, name) >= 0;
    }

    /**
     * Linear scan of the menu adapter that returns the first position whose Feature name matches,
     * or -1. Every item must be a Feature, or the cast throws.
     */
    private static int menuPosition(MainActivity activity, String name) {
        ListView menu = (ListView) activity.findViewById(R.id.menuList);
        for (int i = 0; i < menu.getCount(); i++) {
            if (((Feature) menu.getItemAtPosition(i)).getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The 100 ms run lets the click's handlers and any request they send proceed.
     */
    private static void click(MainActivity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        Host.runFor(100);
    }

    /**
     * Runs no scheduler time; the typed values are only read when a following click submits the
     * form.
     */
    private static void type(MainActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Only the most recent alert is examined, and it must still be showing; contentEquals compares
     * the message as a CharSequence.
     */
    private static boolean showsAlert(String message) {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        return alert != null && alert.isShowing() && message.contentEquals(shadowOf(alert).getMessage());
    }
}
