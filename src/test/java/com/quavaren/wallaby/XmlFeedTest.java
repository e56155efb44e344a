/*
 * Robolectric tests of the Highlights screen of MainActivity. The first test lets the feed pager
 * advance by itself and then clicks two panels to check which activity each click starts. The
 * second test places one HTML panel fragment directly and checks what its WebView was loaded with.
 * Each test starts StandInServer and binds Host services before it builds the activity, and
 * reaches the screen through TimeFeedTest.open, which returns the view with the given id.
 */
package com.quavaren.wallaby;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;

import com.quavaren.wallaby.data.FeedPanel;
import com.quavaren.wallaby.feature.Feature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The XML_FEED job: Highlights pages through the stand-in feed's panels (as many as the config's
 * limit) every switch duration, back to the first after the last; a tap on a panel opens its link
 * in the app, or in the browser when the panel's redirect value says so.
 */
@RunWith(RobolectricTestRunner.class)
public class XmlFeedTest {

    @Test
    public void highlightsSwitchPanelsAndOpenTheirLinks() throws Exception {
        StandInServer.ensureStarted();
        Host.bindServices();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = (ViewPager) TimeFeedTest.open(activity, "Highlights", R.id.xmlFeedPager);
        // The adapter must hold three panels, because the page cycle checked below wraps after the
        // third.
        assertEquals(3, pager.getAdapter().getCount());
        List<Integer> pages = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // idleFor runs the main-looper tasks that fall due within 5 seconds, so each pass lets
            // the switch timer move the pager once: from page 0 the pages read 1, 2, then wrap to
            // 0.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            pages.add(pager.getCurrentItem());
        }
        assertEquals(Arrays.asList(1, 2, 0), pages);

        // The panel fragment is taken from the adapter by position, and its view is clicked. Page
        // 0 must open its link inside the app, in FullscreenFragmentContainerActivity, with the
        // URL carried in the fragment arguments bundle.
        panel(pager, 0).getView().performClick();
        // getNextStartedActivity removes the intent it returns, so the later call sees only the
        // intent started by the second click.
        Intent inApp = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullscreenFragmentContainerActivity.class.getName(), inApp.getComponent().getClassName());
        Bundle args = inApp.getBundleExtra("com.quavaren.wallaby.fragmentArgs");
        assertEquals("http://localhost/files/sched/promo.html", args.getString("com.quavaren.wallaby.webLinkUrl"));

        // The package manager is given a handler for an ACTION_VIEW intent on the same link, so a
        // lookup for that intent finds one activity.
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost/files/sched/promo.html"));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.browser";
        info.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(browser, info);
        panel(pager, 1).getView().performClick();
        // Only the data URI of the started intent is compared, not its component.
        assertEquals(browser.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void anHtmlPanelShowsItsWholeTextWithItsColours() throws Exception {
        StandInServer.ensureStarted();
        Host.bindServices();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TimeFeedTest.open(activity, "Highlights", R.id.xmlFeedPager);
        // The Feature comes from the arguments of the fragment now in mainContent, so the new
        // panel is built from the same feature as the screen.
        Feature feature = (Feature) activity.getSupportFragmentManager().findFragmentById(R.id.mainContent)
                .getArguments().get("com.quavaren.wallaby.FEATURE");
        // A '#' or '%' in the HTML is text, not the end of a URL or an escape.
        String html = "<p style=\"color:#FF0000\">50% off</p>";
        Fragment panel = XmlPanelFragment.newInstance(new FeedPanel(feature, html, false, 0), "Highlights");
        // commitNow attaches the fragment synchronously, so getView below is already non-null.
        activity.getSupportFragmentManager().beginTransaction().add(R.id.mainContent, panel).commitNow();
        ShadowWebView webView = shadowOf((WebView) panel.getView());
        // loadData must not have been used at all. The exact HTML, including its '#' and '%', must
        // arrive through loadDataWithBaseURL.
        assertNull(webView.getLastLoadData());
        assertEquals(html, webView.getLastLoadDataWithBaseURL().data);
    }

    private static Fragment panel(ViewPager pager, int position) {
        return (Fragment) pager.getAdapter().instantiateItem(pager, position);
    }
}
