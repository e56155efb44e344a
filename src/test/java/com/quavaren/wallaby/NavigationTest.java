package com.quavaren.wallaby;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The navigation jobs, each from the launcher activity with the example config as a user taps it:
 * the scrolling and button containers, web links, call/e-mail/SMS, quit and the static image.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    @Before
    public void setUp() throws Exception {
        // Both run before the activity starts, so it can reach the server for the localhost URLs
        // the tests check.
        StandInServer.ensureStarted();
        Host.bindServices();
    }

    @Test
    public void scrollingContainerShowsItsChildrenInLineAndKeepsTheirDetailsInItsBackStack() throws Exception {
        MainActivity activity = Host.start();
        tapMenu(activity, "Discover");
        ViewGroup items = (ViewGroup) activity.findViewById(R.id.scrollingContainerScrollContainer);
        NetworkImageView image = (NetworkImageView) items.getChildAt(0).findViewById(R.id.staticImageImage);
        // Waiting for the first child's image to arrive gives the container time to lay out its
        // children before the story is searched for.
        Host.runUntil(() -> image.getDrawable() != null);
        View story = Host.find(items, "City Council Approves New Riverside Park");
        // Host.find may return a view nested inside a row; climbing parents until the direct child
        // of items gives the row itself, which is what takes the click.
        while (story.getParent() != items) {
            story = (View) story.getParent();
        }

        // The click should open the story's detail inside the container's child fragment manager,
        // not replace the container in mainContent.
        story.performClick();
        Host.runFor(500);
        Fragment container = activity.getSupportFragmentManager().findFragmentById(R.id.mainContent);
        assertTrue(String.valueOf(container), container instanceof ScrollingContainerFragment);
        assertNotNull(container.getChildFragmentManager().findFragmentById(R.id.scrollingContainerMain));
        // Back must first pop the detail from the container's own back stack; the activity staying
        // open shows that back did not fall through to finishing it.
        activity.onBackPressed();
        Host.runFor(200);
        assertNull(container.getChildFragmentManager().findFragmentById(R.id.scrollingContainerMain));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void scrollingContainerShowsItsChildrenOnceAfterTheScreenTurns() throws Exception {
        // A controller is used instead of Host.start so the test can recreate the activity the way
        // a rotation does.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        tapMenu(controller.get(), "Discover");
        Host.runUntil(() -> Host.find(controller.get().findViewById(R.id.scrollingContainerScrollContainer), "City Council Approves New Riverside Park") != null);
        // The child count before the rotation is the baseline; if the restored fragment added its
        // children again, the count would be larger after recreate.
        int shown = ((ViewGroup) controller.get().findViewById(R.id.scrollingContainerScrollContainer)).getChildCount();

        controller.recreate();
        ViewGroup items = (ViewGroup) controller.get().findViewById(R.id.scrollingContainerScrollContainer);
        Host.runUntil(() -> Host.find(items, "City Council Approves New Riverside Park") != null);
        // The extra second gives any late, duplicate load time to land before the counts are
        // compared.
        Host.runFor(1000);
        assertEquals(shown, items.getChildCount());
    }

    @Test
    public void buttonContainerShowsListAndTilesAndOpensTheTappedChild() throws Exception {
        MainActivity activity = Host.start();
        tapMenu(activity, "Contact Us");
        ListView list = (ListView) activity.findViewById(R.id.buttonContainerListView);
        GridView grid = (GridView) activity.findViewById(R.id.buttonContainerGridView);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(3, list.getCount());

        // The tile button switches to the grid; the list is left INVISIBLE rather than GONE.
        activity.findViewById(R.id.buttonContainerTileButton).performClick();
        Host.runFor(1000);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.INVISIBLE, list.getVisibility());
        // Taps the first tile, position 0, with id 0.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Host.runFor(200);

        // The child opens as its placeholder; its name selects it: no dialer here, so an alert.
        TextView name = (TextView) activity.findViewById(R.id.emptyFeatureName);
        assertEquals("Studio Line", name.getText().toString());
        name.performClick();
        Host.runFor(200);
        // The texts come in view-tree order, so the number precedes the message and the button
        // label.
        assertEquals("[5550101, This device cannot make phone calls., OK]", dialogTexts());
    }

    @Test
    public void webLinkShowsItsUrlInAWebViewAndAnExternalOneOpensItOutside() throws Exception {
        MainActivity activity = Host.start();
        tapMenu(activity, "About");
        WebView webView = (WebView) activity.findViewById(R.id.webLinkWebView);
        // About opens inside the app, so the web view's last loaded URL is the link itself.
        assertEquals("http://localhost/files/nav/about.html", shadowOf(webView).getLastLoadedUrl());

        tapMenu(activity, "Contact Us");
        // With a handler registered for this URL, the third row of Contact Us, an external link,
        // can be started as a VIEW intent.
        handle(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost/files/nav/about.html")));
        ListView list = (ListView) activity.findViewById(R.id.buttonContainerListView);
        list.performItemClick(list.getChildAt(2), 2, 2);
        // nextStarted skips intents started along the way, such as a permission request.
        Intent view = nextStarted(activity, Intent.ACTION_VIEW);
        assertEquals("http://localhost/files/nav/about.html", view.getDataString());
    }

    @Test
    public void callEmailAndSmsSendTheirIntentsOrAlertWhenNoAppTakesThem() throws Exception {
        MainActivity activity = Host.start();
        // The dialer handler is registered before the tap; otherwise the call would end in the
        // same kind of alert as the SMS case below.
        handle(activity, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:5550100")));
        tapMenu(activity, "Call the Studio");
        assertEquals("tel:5550100", nextStarted(activity, Intent.ACTION_DIAL).getDataString());

        tapMenu(activity, "Email Us");
        // The e-mail arrives wrapped in a chooser; the SENDTO intent travels as the chooser's
        // EXTRA_INTENT.
        Intent email = nextStarted(activity, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:info@localhost", email.getDataString());
        assertEquals("Hello WLBY", email.getStringExtra(Intent.EXTRA_SUBJECT));

        tapMenu(activity, "Text the Studio");
        // No handler for sms: is registered yet, so no VIEW intent is started and an alert names
        // the number instead.
        assertNull(nextStarted(activity, Intent.ACTION_VIEW));
        assertEquals("[5550102, This device cannot send text messages., OK]", dialogTexts());
        // Once a handler exists, the same tap starts the intent; the body extra keeps its trailing
        // space.
        handle(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("sms:5550102")));
        tapMenu(activity, "Text the Studio");
        Intent sms = nextStarted(activity, Intent.ACTION_VIEW);
        assertEquals("sms:5550102", sms.getDataString());
        assertEquals("WLBY ", sms.getStringExtra("sms_body"));
    }

    @Test
    public void quitClosesTheApp() throws Exception {
        MainActivity activity = Host.start();
        tapMenu(activity, "Quit");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void staticImageShowsTheServedImageAndOpensItsLink() throws Exception {
        MainActivity activity = Host.start();
        tapMenu(activity, "Promo");
        NetworkImageView image = (NetworkImageView) activity.findViewById(R.id.staticImageImage);
        Host.runUntil(() -> image.getDrawable() != null);
        // A width of 240 shows that the served image was decoded and set, not just any drawable.
        assertEquals(240, image.getDrawable().getIntrinsicWidth());

        // Tapping the image opens its link in the in-app web view, the same screen the About entry
        // uses.
        image.performClick();
        Host.runFor(200);
        WebView webView = (WebView) activity.findViewById(R.id.webLinkWebView);
        assertEquals("http://localhost/files/nav/promo.html", shadowOf(webView).getLastLoadedUrl());
    }

    /** Taps the feature's menu item and lets its screen load. */
    static void tapMenu(MainActivity activity, String name) throws Exception {
        Host.tapMenu(activity, name);
        // The 1500 ms lets the new screen finish loading before callers look for its views.
        Host.runFor(1500);
    }

    /** The next activity the app started with the action (or class), passing over others (a permission request). */
    static Intent nextStarted(Activity activity, String action) {
        // Each call removes one intent from the shadow's queue, so skipped intents are gone for
        // later calls; the result is null once the queue is empty.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            // Matches either the action or, for explicit intents, the component's class name; &&
            // binds tighter than ||, so the null check guards the getClassName call.
            if (action.equals(intent.getAction()) || intent.getComponent() != null && action.equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    /** Lets an app on the device take the intent. */
    static void handle(Activity activity, Intent intent) {
        // The package and class names only need to be present, so the package manager reports a
        // match for this intent.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.handler";
        info.activityInfo.name = "Handler";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    static String dialogTexts() {
        // Requires that a dialog has been shown; with none, getLatestDialog returns null and the
        // next line fails.
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder texts = new StringBuilder();
        // Starting from the decor view covers the title, the message and the buttons alike.
        collectTexts(dialog.getWindow().getDecorView(), texts);
        return "[" + texts + "]";
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // Only visible, non-empty TextViews count; buttons are TextViews, so their labels are
        // included, and ", " goes between items but not before the first.
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(texts.length() > 0 ? ", " : "").append(((TextView) view).getText());
        }
        // Depth-first and pre-order, so parents come before their children; the loop condition
        // also guards the cast for leaf views.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
