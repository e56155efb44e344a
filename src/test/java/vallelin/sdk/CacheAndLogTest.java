/*
 * Three separate checks. First, a SpotAudio fetches its creative into a Cache2 opened on
 * XappResources under the app cache dir. Second, a permissions soft-ask started without a request
 * finishes at once, and an ERROR event reaches Loggly. Third, an LruCache2 does not evict after an
 * entry is rewritten shorter. The Loggly check counts lines in a system property before and after,
 * in the same way as AdResultTest.
 */
package vallelin.sdk;

import com.quavaren.wallaby.Host;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.quavaren.wallaby.AdHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;
import vallelin.sdk.cache.Cache2;
import vallelin.sdk.cache.CacheFactory;
import vallelin.sdk.cache.LruCache2;
import vallelin.sdk.model.SpotAudio;
import vallelin.sdk.permissions.ui.RequestPermissionsSoftAskActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The creative cache: a creative fetched ahead is kept in the ad cache, and its location is then
 * the cached file. The Loggly log: an error the SDK meets (a soft-ask with nothing to ask) is
 * posted to Loggly with its level, tag and a UTC timestamp in milliseconds.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheAndLogTest {
    @Test
    public void prefetchedCreativePlaysFromTheCache() throws Exception {
        StandInServer.ensureStarted();
        Application app = RuntimeEnvironment.getApplication();
        Cache2 cache = CacheFactory.open(new File(app.getCacheDir(), "XappResources"));
        final SpotAudio prompt = new SpotAudio("https://xfp.adserver.example/creatives/wlby-brand-prompt.mp3", cache, true);
        // location starts as the remote https address. The loop waits until it turns into
        // something else, the path of the cached file.
        Host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !"https".equals(prompt.location().getScheme());
            }
        });
        File cached = new File(prompt.location().getPath());
        // The cached file must sit directly in XappResources, and its bytes must match the source
        // file under StandInServer.DATA.
        assertEquals(new File(app.getCacheDir(), "XappResources"), cached.getParentFile());
        assertArrayEquals(Files.readAllBytes(new File(StandInServer.DATA, "ads/files/creatives/wlby-brand-prompt.mp3").toPath()),
                Files.readAllBytes(cached.toPath()));
    }

    @Test
    public void sdkErrorIsLoggedToLoggly() throws Exception {
        StandInServer.ensureStarted();
        AdHost.install();
        final String events = "standin.received.logs-01.loggly.com";
        // split with limit -1 counts "" as 1 line and "e\n" as 2. With this baseline, index logged
        // - 1 below, taken after a split that drops trailing empties, is the first new event.
        final int logged = System.getProperty(events, "").split("\n", -1).length;
        Activity screen = Robolectric.buildActivity(RequestPermissionsSoftAskActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RequestPermissionsSoftAskActivity.class)).setup().get();
        // Started with no permissions in its intent, the activity finishes during setup.
        assertTrue(screen.isFinishing());

        Host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return System.getProperty(events, "").split("\n", -1).length > logged;
            }
        });
        JSONObject event = new JSONObject(System.getProperty(events).split("\n")[logged - 1]);
        assertEquals(Arrays.asList("Android", "ERROR"), Arrays.asList(event.getString("tags").split(",")));
        assertEquals("Permissions", event.getString("Tag"));
        assertEquals("Call to permissions activity with a blank permission request.", event.getString("Message"));
        // The timestamp must have the form yyyy-MM-ddTHH:mm:ss.SSSZ: exactly three millisecond
        // digits and Z for UTC.
        assertTrue(event.getString("DateTime"), event.getString("DateTime").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z"));
    }

    @Test
    public void rewritingACachedEntryShorterEvictsNothingWhileTheCacheFits() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "rewritten");
        ExecutorService cleanup = Executors.newSingleThreadExecutor();
        // Limit of 100 bytes. Eviction runs as tasks on the single cleanup thread.
        Cache2 cache = new LruCache2(dir, 100, cleanup);
        OutputStream out = cache.edit("a");
        out.write(new byte[100]);
        out.close();
        // "a" is first written with 100 bytes, filling the limit, then rewritten with 40. Adding
        // b's 50 makes 90 on disk. Counting a at its old 100 would give 150, above the limit, yet
        // both files must still exist.
        out = cache.edit("a");
        out.write(new byte[40]);
        out.close();
        out = cache.edit("b");
        out.write(new byte[50]);
        out.close();
        // a hit runs the eviction; the 90 bytes now on disk fit in 100
        cache.get("b");
        // shutdown lets the queued eviction task run to the end. awaitTermination waits up to 5 s
        // for it before the files are checked.
        cleanup.shutdown();
        assertTrue(cleanup.awaitTermination(5, TimeUnit.SECONDS));
        assertTrue(new File(dir, "a").exists());
        assertTrue(new File(dir, "b").exists());
    }
}
