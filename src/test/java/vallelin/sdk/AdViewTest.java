/*
 * Robolectric tests of the ad's screens: XappInterstitialActivity launched with a loaded ad, and
 * ads that an XappAdController places into a FrameLayout of a plain FragmentActivity. Before each
 * test, StandInServer is started, AdHost is installed and the "wlby-brand" ad is requested.
 * Host.runUntil runs until a condition holds, and Host.runFor runs for a set number of
 * milliseconds. The three tests cover the skip offset, the close button and a stop issued before
 * loading.
 */
package vallelin.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.quavaren.wallaby.AdHost;
import com.quavaren.wallaby.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.StandInServer;
import vallelin.sdk.model.AdResult;
import vallelin.sdk.model.Advertisement;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The ad's screens: the interstitial shows the ad's image and lets the user leave only once its
 * skip offset (the session's interstitialSkipOffset, 2 s) has passed; the ad view placed in a host
 * layout shows its close button after the skip offset, and that button ends the ad.
 */
@RunWith(RobolectricTestRunner.class)
public class AdViewTest {
    private Application _app;
    /**
     * The ad loaded in setUp. It is passed to the interstitial as an extra, or to loadAd for the
     * host layout.
     */
    private Advertisement2 _ad;

    @Before
    public void loadAd() throws Exception {
        StandInServer.ensureStarted();
        AdHost.install();
        _app = RuntimeEnvironment.getApplication();
        _ad = TestAds.request("wlby-brand");
    }

    @Test
    public void interstitialShowsTheAdAndClosesAfterItsSkipOffset() throws Exception {
        final Activity screen = Robolectric.buildActivity(XappInterstitialActivity.class,
                new Intent(_app, XappInterstitialActivity.class).putExtra(XappInterstitialActivity.PARAM_CURRENT_AD, _ad)).setup().get();
        // This back press comes at once, before the skip offset, and must be ignored.
        screen.onBackPressed();
        assertFalse("closed before the skip offset", screen.isFinishing());
        Host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ImageView image = (ImageView) screen.findViewById(R.id.xapp_main_image_id__);
                return image != null && image.isShown() && image.getDrawable() != null;
            }
        });

        // Lets the 2 s skip offset pass, so the second back press below finishes the activity.
        Host.runFor(2000);
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void adViewInAHostLayoutEndsOnItsCloseButton() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final FrameLayout container = new FrameLayout(host);
        // A generated id, because the ad fragment is added to the container by id. setContentView
        // then puts the container in the activity.
        container.setId(View.generateViewId());
        host.setContentView(container);
        final List<AdResult> results = new ArrayList<>();
        // Given a fragment manager and a container id, loadAd places the ad's view inside this
        // container.
        XappAdController controller = Xapp.from(host).xappAds().loadAd(_ad, host.getSupportFragmentManager(), container.getId());
        controller.setPlayListener(new PlayListener() {
            @Override public void onStart(Advertisement ad) { }
            @Override public void onPause(Advertisement ad) { }
            @Override public void onStop(Advertisement ad) { }
            @Override public void onFinish(Advertisement ad, AdResult result) { results.add(result); }
        });
        controller.start();
        Host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View close = container.findViewById(R.id.xapp_close_id__);
                return close != null && close.isShown();
            }
        });

        // The close button ends the ad early. The result must be marked canceled, and the ad's
        // image must be gone from the container.
        container.findViewById(R.id.xapp_close_id__).performClick();
        Host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !results.isEmpty();
            }
        });
        assertTrue(results.get(0).isCanceled());
        assertNull(container.findViewById(R.id.xapp_main_image_id__));
    }

    @Test
    public void adViewStoppedBeforeItsAdLoadedDoesNotPlayIt() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final FrameLayout container = new FrameLayout(host);
        container.setId(View.generateViewId());
        host.setContentView(container);
        final List<Advertisement> loaded = new ArrayList<>();
        final List<Advertisement> started = new ArrayList<>();
        // The ad is requested by name, and the callback records it when loading completes.
        XappAdController controller = Xapp.from(host).xappAds().newRequest().adName("wlby-brand")
                .loadAd(host.getSupportFragmentManager(), container.getId(), new LoadCallback<Advertisement>() {
                    @Override public void onLoad(Advertisement ad) { loaded.add(ad); }
                    @Override public void onError(Throwable error) { }
                });
        controller.setPlayListener(new PlayListener() {
            @Override public void onStart(Advertisement ad) { started.add(ad); }
            @Override public void onPause(Advertisement ad) { }
            @Override public void onStop(Advertisement ad) { }
            @Override public void onFinish(Advertisement ad, AdResult result) { }
        });
        controller.start();
        // stop comes right after start, before the ad has loaded.
        controller.stop();
        Host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !loaded.isEmpty();
            }
        });

        // After loading, 2 more seconds pass, leaving time for any start. Yet onStart must never
        // fire, and the image must be absent or hidden.
        Host.runFor(2000);
        assertTrue(started.isEmpty());
        View image = container.findViewById(R.id.xapp_main_image_id__);
        assertTrue(image == null || !image.isShown());
    }
}
