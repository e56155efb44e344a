/*
 * Checks the microphone soft-ask screen. open builds the screen's intent as an app would and waits
 * until the dialog fragment's dialog is showing; title and dialog read that dialog back by tag and
 * view id. Known keys must show the server's title even when the cached strategy file is corrupt,
 * and unknown keys fall back to the Permission's own title. After accepting, the test answers the
 * system prompt itself. It checks the activity's result and then waits for a new line in a system
 * property that collects reports and parses it as JSON.
 */
package vallelin.sdk;

import com.quavaren.wallaby.Host;
import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.quavaren.wallaby.AdHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.util.Collections;
import java.util.concurrent.Callable;

import standin.StandInServer;
import vallelin.sdk.permissions.ui.Permission;
import vallelin.sdk.permissions.ui.RequestPermissionsSoftAskActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The permission soft-ask: the screen asks the strategy server how to ask for the microphone, shows
 * that strategy's image creative, and on accept asks the system; the answer is returned to the
 * caller and reported to the strategy server. Unknown keys get no strategy: the app's own ask.
 */
@RunWith(RobolectricTestRunner.class)
public class SoftAskTest {
    /**
     * System property whose value holds the received reports, one per line.
     */
    private static final String REPORTS = "standin.received.permission.service.example";

    @Test
    public void softAskShowsTheServersCreativeAndReportsTheAnswer() throws Exception {
        final FragmentActivity screen = open("wallaby-api", "wallaby-app", RequestPermissionsSoftAskActivity.TYPE_IMAGE);
        assertEquals("Talk back to our ads", title(screen));
        // Taken before accepting so that only reports sent later count; split with -1 keeps a
        // trailing empty piece, so an unset or empty property gives 1.
        final int reported = System.getProperty(REPORTS, "").split("\n", -1).length;

        // android.R.id.button1 is the dialog's positive button.
        dialog(screen).getDialog().findViewById(android.R.id.button1).performClick();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric records the permission request but never answers it, so the test grants the
        // permission in the shadow and delivers the result by hand.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        screen.onRequestPermissionsResult(214, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(1, shadowOf(screen).getResultIntent().getParcelableArrayListExtra("permissionsGranted").size());
        // Polls until the report property holds more lines than before.
        Host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return System.getProperty(REPORTS, "").split("\n", -1).length > reported;
            }
        });
        // If each report ends in a newline, the count with -1 is one more than the number of
        // reports, so reported - 1 indexes the first new one: from empty, reported is 1, then
        // "X\n" splits without -1 to ["X"] and index 0 is X.
        JSONObject report = new JSONObject(System.getProperty(REPORTS).split("\n")[reported - 1]);
        assertEquals(31, report.getInt("strategyId"));
        assertEquals(311, report.getInt("creativeId"));
    }

    @Test
    public void unknownKeysGetTheAppsOwnAsk() throws Exception {
        FragmentActivity screen = open("other-api", "other-app", RequestPermissionsSoftAskActivity.TYPE_IMAGE);
        // This title is the one open gives the Permission, so no server creative replaced it.
        assertEquals("Use the microphone", title(screen));
    }

    @Test
    public void aCorruptCachedStrategyIsSkipped() throws Exception {
        // Writes an unparseable "{" into the strategy cache before the screen opens; the expected
        // server title shows that a bad cache does not stop the soft-ask.
        try (FileWriter cache = new FileWriter(new File(RuntimeEnvironment.getApplication().getCacheDir(), "strategyCache.txt"))) {
            cache.write("{");
        }
        FragmentActivity screen = open("wallaby-api", "wallaby-app", RequestPermissionsSoftAskActivity.TYPE_IMAGE);
        assertEquals("Talk back to our ads", title(screen));
    }

    /** Opens the soft-ask for the microphone as an app calls it, and waits for its dialog. */
    private static FragmentActivity open(String apiKey, String appKey, int type) throws Exception {
        StandInServer.ensureStarted();
        AdHost.install();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = RequestPermissionsSoftAskActivity.newIntent(Collections.singleton(Permission.newPermission(Manifest.permission.RECORD_AUDIO).title("Use the microphone").build()))
                .keys(apiKey, appKey).type(type).buildIntent(app);
        final FragmentActivity screen = Robolectric.buildActivity(RequestPermissionsSoftAskActivity.class, intent).setup().get();
        // The && chain checks the fragment, then its dialog, then visibility, so nothing is
        // dereferenced before it exists.
        Host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialog(screen) != null && dialog(screen).getDialog() != null && dialog(screen).getDialog().isShowing();
            }
        });
        return screen;
    }

    private static String title(FragmentActivity screen) {
        // Fails with an exception if the dialog is gone or has no txtTitle view.
        return ((TextView) dialog(screen).getDialog().findViewById(R.id.txtTitle)).getText().toString();
    }

    private static DialogFragment dialog(FragmentActivity screen) {
        // Returns null until the fragment with this tag has been added.
        return (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("Xapp_Permissions_Dialog");
    }
}
