/*
 * Builds registration clients on a Robolectric MainActivity and asks each one whether a feature
 * with a given user_level string is available. A client takes its login state from the shared
 * preferences when it is constructed. That is why the preferences are written before the second
 * client is built. assertLevels wraps each level string in an UnknownFeature and names the level
 * in any failure message.
 */
package com.quavaren.registration;

import android.content.Context;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.MainActivity;
import com.quavaren.wallaby.feature.UnknownFeature;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * The user levels a feature's "user_level" may hold, as the registration clients read them.
 */
@RunWith(RobolectricTestRunner.class)
public class UserLevelTest {
    private MainActivity _activity;

    @Before
    public void setUp() {
        // get without setup returns the activity uncreated; it only serves as the clients' context
        // and host.
        _activity = Robolectric.buildActivity(MainActivity.class).get();
    }

    /** Gigya and Triton keep RegistrationClient's levels: none, "loggedin" and "loggedout", spelled exactly. */
    @Test
    public void plainLevelsFollowTheLoginState() {
        // Built while the preferences hold no UID, so this client is logged out.
        RegistrationClient loggedOut = new GigyaClient(_activity, _activity, null, "key", "secret", "us1", null, false);
        _activity.getSharedPreferences("GigyaPrefs", Context.MODE_PRIVATE).edit()
                .putString("UID", "uid-1").putString("EMAIL", "ann@wlby.example").commit();
        // The saved UID and email make this second client logged in, while the first one stays
        // logged out.
        RegistrationClient loggedIn = new GigyaClient(_activity, _activity, null, "key", "secret", "us1", null, false);

        // A null or empty level is open to everyone.
        assertLevels(loggedOut, true, null, "", "loggedout");
        assertLevels(loggedOut, false, "loggedin");
        assertLevels(loggedIn, true, null, "loggedin");
        // Matching is case-sensitive, so "LoggedIn" fails, and "has points" is refused by a client
        // without user metadata.
        assertLevels(loggedIn, false, "loggedout", "LoggedIn", "has points");
    }

    /** Auth0 also reads the user's metadata: equals, true, false, has and compare with a number. */
    @Test
    public void auth0LevelsReadTheUserMetadata() {
        // METADATA is JSON whose values mix text, an integer, a decimal, two booleans and a string
        // spelled true.
        _activity.getSharedPreferences("Auth0Prefs", Context.MODE_PRIVATE).edit()
                .putString("EMAIL", "ann@wlby.example")
                .putString("METADATA", "{\"tier\":\"gold plus\",\"points\":120,\"score\":4.9,\"vip\":true,\"beta\":false,\"news\":\"true\"}")
                .commit();
        RegistrationClient client = new Auth0Client(_activity, _activity, null, "example-auth0-client",
                "wallaby.auth0.com", "Username-Password-Authentication", false);

        // The value after the key may hold spaces ("gold plus"), and compare score = 4 passes
        // although score is 4.9.
        assertLevels(client, true, "", "loggedin", "equals tier gold plus", "equals points 120", "true vip",
                "false beta", "has news", "compare points >= 120", "compare points != 7", "compare score = 4");
        // equals needs the whole value, and true needs a JSON boolean rather than the text "true".
        // Also refused: a missing key, a non-number operand, a non-numeric value, an unknown
        // operator, a bare key and a level with extra words.
        assertLevels(client, false, "loggedout", "equals tier gold", "true news", "true beta", "has age",
                "compare points < 120", "compare points > ten", "compare tier > 1", "compare points ~ 1",
                "vip", "loggedin now");
    }

    private static void assertLevels(RegistrationClient client, boolean available, String... levels) {
        for (String level : levels) {
            // Only the level varies; every other feature field is fixed.
            UnknownFeature feature = new UnknownFeature(1, "Feature", null, null, null, null, level, 0, null, 0, new JsonObject());
            assertEquals(level, available, client.isFeatureAvailable(feature));
        }
    }
}
