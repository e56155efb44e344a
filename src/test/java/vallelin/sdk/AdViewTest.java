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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ad's screens: the interstitial shows the ad's image and lets the user leave only once its
 * skip offset (the session's interstitialSkipOffset, 2 s) has passed; the ad view placed in a host
 * layout shows its close button after the skip offset, and that button ends the ad.
 */
@RunWith(RobolectricTestRunner.class)
public class AdViewTest {
    private Application _app;
    private Advertisement2 _ad;

    @Before
    public void loadAd() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out; //DEBUG
        StandInServer.ensureStarted();
        AdHost.install();
        _app = RuntimeEnvironment.getApplication();
        _ad = TestAds.request("wlby-brand");
    }

    @Test
    public void interstitialShowsTheAdAndClosesAfterItsSkipOffset() throws Exception {
        final long t0 = System.currentTimeMillis();
        android.support.v4.content.LocalBroadcastManager.getInstance(_app).registerReceiver(new android.content.BroadcastReceiver() {
            @Override public void onReceive(android.content.Context c, Intent i) { System.out.println("DEBUG " + (System.currentTimeMillis() - t0) + " " + i.getAction() + " " + i.getExtras()); }
        }, new android.content.IntentFilter("state_change"));
        final Activity screen = Robolectric.buildActivity(XappInterstitialActivity.class,
                new Intent(_app, XappInterstitialActivity.class).putExtra(XappInterstitialActivity.PARAM_CURRENT_AD, _ad)).setup().get();
        TestAds.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ImageView image = (ImageView) screen.findViewById(R.id.xapp_main_image_id__);
                return image != null && image.isShown() && image.getDrawable() != null;
            }
        });

        System.out.println("DEBUG services " + (System.currentTimeMillis() - t0) + shadowOf(_app).getAllStartedServices());
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        Host.runFor(2000);
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }

    @Test
    public void adViewInAHostLayoutEndsOnItsCloseButton() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final FrameLayout container = new FrameLayout(host);
        container.setId(View.generateViewId());
        host.setContentView(container);
        final List<AdResult> results = new ArrayList<>();
        XappAdController controller = Xapp.from(host).xappAds().loadAd(_ad, host.getSupportFragmentManager(), container.getId());
        controller.setPlayListener(new PlayListener() {
            @Override public void onStart(Advertisement ad) { }
            @Override public void onPause(Advertisement ad) { }
            @Override public void onStop(Advertisement ad) { }
            @Override public void onFinish(Advertisement ad, AdResult result) { results.add(result); }
        });
        controller.start();
        TestAds.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View close = container.findViewById(R.id.xapp_close_id__);
                return close != null && close.isShown();
            }
        });

        container.findViewById(R.id.xapp_close_id__).performClick();
        TestAds.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !results.isEmpty();
            }
        });
        System.out.println("DEBUG " + results.get(0));
        assertEquals(null, container.findViewById(R.id.xapp_main_image_id__));
    }
}
