/*
 * Robolectric tests of the bottom banner and the sponsor screen's HTML ad, run in the app as Host
 * starts it. They check that each banner load counts up and that a click is logged, that the HTML
 * ad reloads after 30 seconds and opens its link in the app, and that a refresh answered after its
 * screen is left brings no further loads.
 */
package com.quavaren.wallaby;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Banner ads: the config's bottom Google banner and the Sponsor feature's Live247 HTML ad. */
@RunWith(RobolectricTestRunner.class)
public class BannerAdTest {
    /**
     * Ad unit the banner's text is expected to name.
     */
    private static final String UNIT = "ca-app-pub-0000000000000000/0000000001";

    @Before
    public void setUp() throws Exception {
        StandInServer.ensureStarted();
        Host.bindServices();
    }

    @Test
    public void bottomBannerShowsAGoogleAdRefreshedOnMenuChangeAndLogsItsClick() throws Exception {
        MainActivity activity = Host.start();
        TextView ad = findView(activity.findViewById(R.id.bottomBanner), TextView.class);
        // The banner text shows its unit and a load count; a menu change makes the second load.
        assertEquals("Ad " + UNIT + " #1", ad.getText().toString());

        NavigationTest.tapMenu(activity, "News");
        assertEquals("Ad " + UNIT + " #2", ad.getText().toString());

        // Cleared first so that only the click's log entry can match.
        ShadowLog.clear();
        ad.performClick();
        assertTrue(logged("Quantcast", "logEvent Ad Click - Bottom Banner"));
    }

    @Test
    public void live247AdIsFetchedFromTheFeatureLinkAndRefreshedByItsRate() throws Exception {
        MainActivity activity = Host.start();
        NavigationTest.tapMenu(activity, "Sponsor");
        WebView webView = findView(activity.findViewById(R.id.mainContent), WebView.class);
        // Waits for the first HTML load; loads are then compared by identity, since each load is a
        // new record even when its HTML is the same.
        Host.runUntil(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);
        ShadowWebView.LoadDataWithBaseURL first = shadowOf(webView).getLastLoadDataWithBaseURL();
        assertTrue(first.data.contains("WLBY Sponsor: Wallaby Hardware"));

        // Thirty seconds of main-looper time should bring the next load, as the ad's refresh rate
        // gives it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Host.runUntil(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != first);
        assertNotSame(first, shadowOf(webView).getLastLoadDataWithBaseURL());

        // A tap on the ad opens its link inside the app.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://localhost/files/ads/sponsor.html");
        // Gives the opened screen time to load the link into a WebView of its own.
        Host.runFor(500);
        assertNotNull(findView(activity.findViewById(R.id.mainContent), WebView.class, "http://localhost/files/ads/sponsor.html"));
    }

    @Test
    public void live247AdAnsweredAfterItsScreenIsLeftStopsRefreshing() throws Exception {
        MainActivity activity = Host.start();
        NavigationTest.tapMenu(activity, "Sponsor");
        WebView webView = findView(activity.findViewById(R.id.mainContent), WebView.class);
        Host.runUntil(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);
        ShadowWebView.LoadDataWithBaseURL first = shadowOf(webView).getLastLoadDataWithBaseURL();

        // The refresh is on its way when a tap on the ad opens its link over the ad's screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://localhost/files/ads/sponsor.html");
        // The reply to the pending refresh still arrives and is recorded as one more load.
        Host.runUntil(() -> shadowOf(webView).getLastLoadDataWithBaseURL() != first);
        ShadowWebView.LoadDataWithBaseURL answered = shadowOf(webView).getLastLoadDataWithBaseURL();

        // Another 30 seconds plus two of running: the same record proves no load came after the
        // screen was left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Host.runFor(2000);
        assertSame(answered, shadowOf(webView).getLastLoadDataWithBaseURL());
    }

    private static boolean logged(String tag, String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // Prefix match, so extra text after the expected message still counts.
            if (item.msg.startsWith(message)) {
                return true;
            }
        }
        return false;
    }

    static <T extends View> T findView(View view, Class<T> type) {
        return findView(view, type, null);
    }

    /** The first view of the type (a WebView with the URL loaded, when a URL is given). */
    static <T extends View> T findView(View view, Class<T> type, String url) {
        // Depth-first, parent before children, first match wins, null if none. A non-null url is
        // compared with the WebView's loaded URL, so a url is only for the WebView type; other
        // types would fail the cast.
        if (type.isInstance(view) && (url == null || url.equals(((WebView) view).getUrl()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findView(((ViewGroup) view).getChildAt(i), type, url);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
