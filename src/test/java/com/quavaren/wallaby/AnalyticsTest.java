/*
 * Robolectric tests that start MainActivity against StandInServer and read ShadowLog to check two
 * things. First, each analytics service logs its start with its key, and a News menu tap logs one
 * event per service. Second, the Google privacy toggle in the settings list stops hits while it is
 * off and lets them through again once it is back on. setUp runs before every test. The helpers
 * find a settings row by its adapter item and match a log message by its prefix.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

import com.quavaren.wallaby.api.GoogleAnalytics;
import com.quavaren.wallaby.feature.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** AnalyticsUtil: events reach each analytics service the config names; App settings' privacy switch. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Before
    public void setUp() throws Exception {
        StandInServer.ensureStarted();
        Host.bindServices();
    }

    @Test
    public void aMenuClickReachesEachConfiguredService() throws Exception {
        MainActivity activity = Host.start();
        // These startup lines are checked right after start and before any menu tap.
        assertTrue(logged("Mint", "session started for com.quavaren.wallaby key example-mint-key"));
        assertTrue(logged("Localytics", "integrate com.quavaren.wallaby key example-localytics-key"));
        assertTrue(logged("Quantcast", "activityStart key example-quantcast-key"));

        // Each check below matches by prefix, so the Google Analytics line must begin with the
        // tracking id and the event fields in exactly this order.
        NavigationTest.tapMenu(activity, "News");
        assertTrue(logged("Localytics", "tagEvent Menu Click - News"));
        assertTrue(logged("Quantcast", "logEvent Menu Click - News"));
        assertTrue(logged("GoogleAnalytics", "hit UA-000000-1 {type=event, category=Menu, action=News}"));
    }

    @Test
    public void theGooglePrivacySwitchOptsTheAppOutAndBackIn() throws Exception {
        MainActivity activity = Host.start();
        NavigationTest.tapMenu(activity, "Settings");
        ListView list = (ListView) activity.findViewById(R.id.appSettingsList);
        View toggle = row(list, AppSettings.SettingType.GOOGLE_PRIVACY).findViewById(R.id.settingsItemToggleLayout);

        // The first click has to turn Google Analytics off, so this test relies on the fresh
        // "settings" prefs leaving it enabled.
        toggle.performClick();
        assertFalse(GoogleAnalytics.isGoogleAnalyticsEnabled(activity.getSharedPreferences("settings", Context.MODE_PRIVATE)));
        // Clearing the log means the checks below see only what the News tap logs, not hits from
        // startup or from the Settings tap.
        ShadowLog.clear();
        NavigationTest.tapMenu(activity, "News");
        assertTrue(logged("GoogleAnalytics", "opted out, hit dropped"));
        // The prefix "hit " with its trailing space matches any sent hit but not "opted out, hit
        // dropped", so this proves no hit went out at all.
        assertFalse(logged("GoogleAnalytics", "hit "));

        NavigationTest.tapMenu(activity, "Settings");
        list = (ListView) activity.findViewById(R.id.appSettingsList);
        // The second click turns the setting back on, so the next News tap must send a hit again.
        row(list, AppSettings.SettingType.GOOGLE_PRIVACY).findViewById(R.id.settingsItemToggleLayout).performClick();
        ShadowLog.clear();
        NavigationTest.tapMenu(activity, "News");
        assertTrue(logged("GoogleAnalytics", "hit UA-000000-1"));
    }

    /**
     * Items are compared by identity against the enum constant, so the first adapter position
     * holding that setting wins.
     */
    private static View row(ListView list, AppSettings.SettingType setting) {
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getAdapter().getItem(i) == setting) {
                // Child views are indexed from the first visible row: item 11 with row 4 first on
                // screen is child 7. An off-screen row gives null, and the adapter then builds a
                // fresh view.
                View row = list.getChildAt(i - list.getFirstVisiblePosition());
                return row != null ? row : list.getAdapter().getView(i, null, list);
            }
        }
        // Fails the test when the list offers no row for the setting.
        throw new AssertionError(setting + " not offered");
    }

    /**
     * True when any message logged under the tag starts with the given text, so callers can leave
     * out trailing detail; a tag with no entries gives false.
     */
    static boolean logged(String tag, String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.startsWith(message)) {
                return true;
            }
        }
        return false;
    }
}
