/*
 * Robolectric test that loads the "wlby-brand" ad through Xapp, starts it without a view, and runs
 * Host until the ad server has received one more result. It watches two channels: state_change
 * local broadcasts, which give the order of state values, and a PlayListener, which records its
 * callbacks. The results sent to the server are read as newline-separated lines in a system
 * property, counted before the ad starts and read again after it ends.
 */
package vallelin.sdk;

import com.quavaren.wallaby.Host;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.quavaren.wallaby.AdHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import standin.StandInServer;
import vallelin.sdk.model.AdResult;
import vallelin.sdk.model.Advertisement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A loaded ad played in the background (XappService): it goes through its steps (intro cue,
 * tracking pixel, prompt; a branding ad does not listen; its action step, cleanup), the player
 * hears start and finish, and the result is reported to the ad server.
 */
@RunWith(RobolectricTestRunner.class)
public class AdResultTest {
    /**
     * Key of the system property under which the received results collect, one per line.
     */
    private static final String RESULTS = "standin.received.xfp.adserver.example";

    @Test
    public void backgroundAdPlaysItsStepsAndReportsItsResult() throws Exception {
        StandInServer.ensureStarted();
        AdHost.install();
        Application app = RuntimeEnvironment.getApplication();
        final List<Integer> states = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getIntExtra("state", -1));
            }
        }, new IntentFilter("state_change"));
        final List<String> events = new ArrayList<>();
        PlayListener listener = new PlayListener() {
            @Override public void onStart(Advertisement ad) { events.add("start " + ad.adTitle()); }
            @Override public void onPause(Advertisement ad) { events.add("pause"); }
            @Override public void onStop(Advertisement ad) { events.add("stop"); }
            @Override public void onFinish(Advertisement ad, AdResult result) { events.add("finish " + ad.adTitle()); }
        };

        // split with limit -1 keeps a trailing empty string, so each new line raises the count by
        // one: "" gives 1, and "r\n" gives 2. This count is the baseline taken before the ad
        // starts.
        final int reported = System.getProperty(RESULTS, "").split("\n", -1).length;
        XappAdController controller = Xapp.from(app, TestAds.config()).xappAds().loadAd(TestAds.request("wlby-brand"));
        controller.setPlayListener(listener);
        controller.start();
        // Runs Host until the callback reports a new result line, that is, until the ad has
        // finished and reported.
        Host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return System.getProperty(RESULTS, "").split("\n", -1).length > reported;
            }
        });

        // The state values must arrive in exactly this order. They are compared as plain numbers.
        assertEquals(Arrays.asList(5, 1, 8, 4, 2), states);
        assertEquals(Arrays.asList("start Wallaby Bakery", "stop", "finish Wallaby Bakery"), events);
        // Without a limit, split drops trailing empty strings. So with a baseline of 1 and a
        // property of "r\n", index 0 is "r", the first new line.
        JSONObject result = new JSONObject(System.getProperty(RESULTS).split("\n")[reported - 1]);
        assertEquals("1002", result.getString("adId"));
        assertFalse(result.getBoolean("canceled"));
        assertTrue(result.getBoolean("success"));
    }
}
