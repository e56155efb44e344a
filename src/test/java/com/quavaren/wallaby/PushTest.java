/*
 * Checks the push setup through the push library's log lines under the tag "UAirship" and through
 * the "settings" shared preferences. Each test starts the main activity after the server and
 * services are ready, then reads the newest log message with a given prefix. The settings tests
 * reuse NavigationTest.tapMenu to open Settings, then toggle its first row or pick from the tag
 * dialog opened from its second row. The last test seeds a cached config before start so that a
 * tag without a display name is in play.
 */
package com.quavaren.wallaby;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.quavaren.wallaby.feature.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Urban Airship push: take-off with the app's options, on and off from App settings, and the config's tags. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Before
    public void setUp() throws Exception {
        StandInServer.ensureStarted();
        Host.bindServices();
    }

    @Test
    public void appSettingsTurnUrbanAirshipPushOffAndOn() throws Exception {
        MainActivity activity = Host.start();
        // At start-up the library logs the enabled state and the config's two tags.
        assertEquals("user notifications enabled: true", lastLog("user notifications enabled"));
        assertEquals("tags: [contests, news]", lastLog("tags:"));

        NavigationTest.tapMenu(activity, "Settings");
        ListView list = (ListView) activity.findViewById(R.id.appSettingsList);
        // Push notifications are expected to be the first row and subscriptions the second.
        assertEquals(AppSettings.SettingType.PUSH_NOTIFICATIONS, list.getAdapter().getItem(0));
        assertEquals(AppSettings.SettingType.PUSH_SUBSCRIPTIONS, list.getAdapter().getItem(1));

        // The toggle lives in the row's toggle layout; the 100 ms lets the change reach both the
        // log and the preferences.
        list.getChildAt(0).findViewById(R.id.settingsItemToggleLayout).performClick();
        Host.runFor(100);
        assertEquals("user notifications enabled: false", lastLog("user notifications enabled"));
        // The default passed is true, so this assertion passes only if false was actually stored.
        assertFalse(activity.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getBoolean("com.quavaren.wallaby.PUSH_MESSAGING_ENABLED", true));
        // With push off, the subscriptions row no longer sits second.
        assertFalse(list.getAdapter().getItem(1) == AppSettings.SettingType.PUSH_SUBSCRIPTIONS);

        list.getChildAt(0).findViewById(R.id.settingsItemToggleLayout).performClick();
        Host.runFor(100);
        assertEquals("user notifications enabled: true", lastLog("user notifications enabled"));
        // A second tap restores both the enabled log line and the subscriptions row.
        assertEquals(AppSettings.SettingType.PUSH_SUBSCRIPTIONS, list.getAdapter().getItem(1));
    }

    @Test
    public void anUnsubscribedTagIsRemovedFromTheDevice() throws Exception {
        MainActivity activity = Host.start();
        NavigationTest.tapMenu(activity, "Settings");
        ListView list = (ListView) activity.findViewById(R.id.appSettingsList);
        list.performItemClick(list.getChildAt(1), 1, 1);
        Host.runFor(200);
        Fragment settings = activity.getSupportFragmentManager().findFragmentById(R.id.mainContent);
        // The tag picker is a DialogFragment held by the settings fragment's child manager under
        // the tag "list".
        AlertDialog dialog = (AlertDialog) ((DialogFragment) settings.getChildFragmentManager().findFragmentByTag("list")).getDialog();
        shadowOf(dialog.getListView()).performItemClick(0); // Breaking news off
        // The positive button applies the unchecked item; without it the tags would stay
        // unchanged.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.runFor(100);
        assertEquals("tags: [contests]", lastLog("tags:"));
        SharedPreferences prefs = activity.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Each default is the opposite of the expected value, so a missing key fails the check.
        assertFalse(prefs.getBoolean("com.quavaren.wallaby.URBAN_AIRSHIP_TAG.news", true));
        assertTrue(prefs.getBoolean("com.quavaren.wallaby.URBAN_AIRSHIP_TAG.contests", false));
    }

    @Test
    public void aTagWithoutADisplayNameIsSkipped() throws Exception {
        // An earlier start cached a config with a third tag whose display name is null.
        Host.cacheConfig(config -> config.replace("\"tags\": [", "\"tags\": [{\"key\": \"traffic\", \"display\": null},"));
        Host.start();
        // The tag with a null display name is left off the device, so the tags stay the two from
        // the config.
        assertEquals("tags: [contests, news]", lastLog("tags:"));
    }

    /**
     * All log items are scanned in order and the last match is kept, so the newest state is
     * checked; the result is null when no message has the prefix.
     */
    private static String lastLog(String prefix) {
        String last = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UAirship")) {
            if (item.msg.startsWith(prefix)) {
                last = item.msg;
            }
        }
        return last;
    }
}
