/*
 * Drives the in-app browser under Robolectric along two paths. The first fetches an ad by name
 * through TestAds.request and shows it in XappInterstitialActivity. It clicks the main image and
 * takes the intent that click started from the shadow application. It then builds WebViewActivity
 * from that same intent and checks that its web view loaded the same page. The second opens the
 * browser with no URL extra and expects it to finish at once.
 */
package vallelin.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.quavaren.wallaby.AdHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;
import vallelin.sdk.inappbrowser.WebViewActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A tap on the ad's image opens the ad's target page in the SDK's in-app browser. */
@RunWith(RobolectricTestRunner.class)
public class InAppBrowserTest {
    private static final String TARGET = "https://xfp.adserver.example/creatives/wlby-sponsor.html";

    @Test
    public void tapOnTheAdOpensItsPageInTheInAppBrowser() throws Exception {
        // Both tests start the server and install AdHost before any SDK call.
        StandInServer.ensureStarted();
        AdHost.install();
        Application app = RuntimeEnvironment.getApplication();
        Activity screen = Robolectric.buildActivity(XappInterstitialActivity.class, new Intent(app, XappInterstitialActivity.class)
                .putExtra(XappInterstitialActivity.PARAM_CURRENT_AD, TestAds.request("wlby-brand"))).setup().get();

        screen.findViewById(R.id.xapp_main_image_id__).performClick();
        // getNextStartedActivity hands back the oldest started intent not yet taken, which here is
        // the one the click just fired; if nothing was started it returns null and the next line
        // throws instead of failing an assertion.
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(TARGET, page.getStringExtra(WebViewActivity.URL_KEY));

        // Reusing the captured intent means the browser sees exactly the extras the click put in.
        Activity browser = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
        WebView web = (WebView) browser.findViewById(1002); // WebViewActivity.WEB_VIEW_ID
        assertEquals(TARGET, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void browserOpenedWithoutAPageCloses() throws Exception {
        StandInServer.ensureStarted();
        AdHost.install();
        Application app = RuntimeEnvironment.getApplication();
        Activity browser = Robolectric.buildActivity(WebViewActivity.class, new Intent(app, WebViewActivity.class)).setup().get();
        assertTrue(browser.isFinishing());
    }
}
