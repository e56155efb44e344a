/*
 * Drives the share list of the first SoundCloud row in a running MainActivity and checks what each
 * entry starts. The share helper taps the row's share button, waits for a new list dialog, checks
 * its six items, clicks one and lets the host run. The first test walks through the Twitter,
 * email, text and browser entries, installing apps into Robolectric's package manager midway so
 * the same entry first reports a missing app and then launches one. The second follows the
 * Facebook entry into FacebookActivity, signs in through its WebView and reads the feed back over
 * HTTP.
 */
package com.quavaren.wallaby;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebView;
import android.widget.ListView;

import com.facebook.FacebookActivity;
import com.facebook.internal.WebDialog;
import com.talvetix.view.TwitterShareActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sharing (ShareUtil, behind every share button; here a SoundCloud track's): each way in the
 * share list starts its app, and the Facebook share dialog puts the link on the listener's
 * timeline.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * The permalink that every share action must carry; several expected texts are built around
     * it.
     */
    private static final String LINK = "https://soundcloud.com/wallabyradio/night-owls-live";

    private MainActivity _activity;
    private ListView _list;

    /**
     * Order matters: the server and bound services come up first, and facebookDevice prepares the
     * device before the activity opens, so the screen's code sees them from its start.
     */
    @Before
    public void setUp() throws Exception {
        StandInServer.ensureStarted();
        Host.bindServices();
        SocialHost.facebookDevice();
        _activity = SocialHost.open("SoundCloud");
        _list = SocialHost.list(_activity);
    }

    @Test
    public void eachWayOfTheShareListStartsItsApp() throws Exception {
        // A null previous lets nextDialog accept the first alert shown; each later call passes the
        // last dialog so a stale one is never returned.
        AlertDialog options = share(null, 2);
        Intent twitter = shadowOf(_activity).getNextStartedActivity();
        assertEquals(TwitterShareActivity.class.getName(), twitter.getComponent().getClassName());
        assertEquals("The Night Owls live in the studio " + LINK + " via Wallaby", twitter.getStringExtra("message"));
        assertEquals("example-twitter-key", twitter.getStringExtra("_consumerKey"));

        options = share(options, 3);
        // The email entry wraps its send intent in EXTRA_INTENT, so the action and subject are
        // read from the nested intent.
        Intent email = shadowOf(_activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("Shared from Wallaby", email.getStringExtra(Intent.EXTRA_SUBJECT));

        // A device without a messaging app or a browser says so.
        options = share(options, 4);
        // With no app for the text entry, the tap shows an alert instead of starting an activity;
        // nextDialog waits for a dialog other than the list.
        AlertDialog noSms = SocialHost.nextDialog(options);
        assertEquals("This device cannot send text messages.", shadowOf(noSms).getMessage().toString());

        // After these installs, the same entry at position 4 starts the messaging app and entry 5
        // can open the link.
        install("org.example.messages", IntentFilter.create(Intent.ACTION_SEND, "text/plain"));
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("https");
        install("org.example.browser", web);
        // noSms is passed as previous so the new share list is returned, not the old alert.
        options = share(noSms, 4);
        assertEquals("The Night Owls live in the studio - " + LINK, shadowOf(_activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        share(options, 5);
        assertEquals(LINK, shadowOf(_activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void theFacebookShareDialogPutsTheLinkOnTheListenersTimeline() throws Exception {
        // Position 1 is Facebook; FacebookActivity is started for a result, so the for-result
        // queue is read rather than getNextStartedActivity.
        share(null, 1);
        Intent dialog = shadowOf(_activity).getNextStartedActivityForResult().intent;
        assertEquals(FacebookActivity.class.getName(), dialog.getComponent().getClassName());

        // Facebook's share page in the dialog's WebView: the listener signs in there and shares.
        ActivityController<FacebookActivity> controller = Robolectric.buildActivity(FacebookActivity.class, dialog).setup();
        // Lets FacebookActivity show its WebDialog before the dialogs are scanned.
        Host.runFor(200);
        WebView webView = null;
        // Every shown dialog is scanned because others may be open; the last WebDialog found
        // supplies the WebView.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof WebDialog) {
                webView = SocialHost.webViewOf(shown);
            }
        }
        assertNotNull("no share dialog", webView);
        // The URL doubles as the failure message, so a wrong page is named in the failure.
        assertTrue(shadowOf(webView).getLastLoadedUrl(), shadowOf(webView).getLastLoadedUrl().contains("/dialog/feed?"));
        // signIn returns the 302 Location or null on refusal; handing it to the WebViewClient as a
        // navigation lets the dialog finish the activity.
        String redirect = SocialHost.signIn(shadowOf(webView).getLastLoadedUrl(), "pat@example.com", "wallaby-pat");
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect);
        Host.runFor(200);
        assertTrue(controller.get().isFinishing());

        // Reads the feed back over HTTP so the test sees the post on the server side, not just the
        // dialog closing.
        String timeline = FacebookPostsTest.read("https://graph.facebook.com/v2.9/2001/feed?fields=link&access_token=100000000000001%7Cexample-facebook-secret");
        assertTrue(timeline, timeline.contains(LINK));
    }

    /** Taps the first track's share button and the way at that position of the share list. */
    private AlertDialog share(AlertDialog previous, int way) throws Exception {
        // getChildAt(0) needs the rows laid out, which SocialHost.list waited for in setUp.
        _list.getChildAt(0).findViewById(R.id.soundCloudShare).performClick();
        AlertDialog options = SocialHost.nextDialog(previous);
        // This assertion fixes the entry order that way indexes: 2 is Twitter, 3 Email, 4 Text
        // Message, 5 Open in Browser.
        assertEquals("[SoundCloud, Facebook, Twitter, Email, Text Message, Open in Browser]",
                java.util.Arrays.toString(shadowOf(options).getItems()));
        shadowOf(options).clickOnItem(way);
        // Gives the click's handler time to start its activity or dialog before the caller checks.
        Host.runFor(100);
        return options;
    }

    /** The device gets an app with an activity for those intents. */
    private static void install(String packageName, IntentFilter filter) {
        // Registers the activity packageName + ".Main" so intents matching the filter resolve to
        // it.
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        packageManager.addActivityIfNotPresent(component);
        // Implicit startActivity intents resolve only to activities declaring CATEGORY_DEFAULT, so
        // the filter needs it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packageManager.addIntentFilterForActivity(component, filter);
    }
}
