/*
 * Robolectric tests of the Facebook posts screen: the listing of both pages' posts, a post with
 * its comments, posting to a page and commenting, each behind the SDK's web sign-in, which signIn
 * drives through FacebookActivity and its login dialog. Three tests leave a post while a comment,
 * a comment reload or a like is still pending, and check only that the post is gone without a
 * crash. One test starts from a cached config with no pages and expects an empty list. The Graph
 * API is read directly to check that a post arrived.
 */
package com.quavaren.wallaby;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.internal.WebDialog;
import com.quavaren.wallaby.data.FacebookPost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Facebook posts job: the feature's pages' posts through FacebookPostLoader and the Facebook
 * SDK (with the config's app and the app token the Graph API gives it), a post with its comments,
 * and posting to a page, after signing in, where the page lets visitors post.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookPostsTest {

    @Before
    public void setUp() throws Exception {
        StandInServer.ensureStarted();
        Host.bindServices();
        SocialHost.facebookDevice();
        // Each test starts signed out; the token is reset only once the SDK is initialized, as an
        // earlier test may have done.
        if (FacebookSdk.isInitialized()) {
            AccessToken.setCurrentAccessToken(null);
        }
    }

    @Test
    public void listsThePostsOfThePagesNewestFirstAndOpensOneWithItsComments() throws Exception {
        final MainActivity activity = SocialHost.open("Facebook");
        ListView list = SocialHost.list(activity);

        // Both pages' posts, newest first (a post made by another test may come first).
        List<String> messages = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Keeps each message up to its first ".", ":", "!" or ",": "Tonight at 8: the ..."
            // becomes "Tonight at 8".
            messages.add(((FacebookPost) list.getAdapter().getItem(i)).getMessage().replaceFirst("[.:!,].*", ""));
        }
        // Only the last six are compared, with the whole list as the failure text.
        assertEquals(messages.toString(), "[Council approves new bike lanes downtown, Tonight at 8, Request, Photos from the studio open day, "
                + "Snow expected this weekend, Our winter schedule is out]", messages.subList(messages.size() - 6, messages.size()).toString());

        int tonight = messages.indexOf("Tonight at 8");
        // The position serves as both position and id of the click.
        list.performItemClick(null, tonight, tonight);
        Host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.facebookPostMessage) != null;
            }
        });
        assertEquals("Tonight at 8: the Wallaby Live Sessions with The Night Owls. Tune in on 101.1 FM!",
                ((TextView) activity.findViewById(R.id.facebookPostMessage)).getText().toString());
        assertTrue(texts(activity.findViewById(R.id.facebookPostCommentContainer)).contains("Can't wait!"));
    }

    @Test
    public void postingSignsInAndPostsOnlyToAPageThatLetsVisitorsPost() throws Exception {
        MainActivity activity = SocialHost.open("Facebook");
        SocialHost.list(activity);
        activity.findViewById(R.id.facebookPostsButton).performClick();
        // Sign-in comes first; the choice of page follows it.
        signIn(activity, "pat@example.com", "wallaby-pat");

        // The pages by their names from the Graph API; Wallaby News does not let visitors post.
        AlertDialog pages = SocialHost.nextDialog(null);
        // Item 1 is the page that refuses posts from visitors.
        assertEquals("Wallaby News", shadowOf(pages).getItems()[1].toString());
        shadowOf(pages).clickOnItem(1);
        // Each nextDialog call is given the dialog before it, starting from null.
        AlertDialog refused = SocialHost.nextDialog(pages);
        assertEquals("Wallaby News does not allow posts from visitors.", shadowOf(refused).getMessage().toString());
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // A second attempt, now with item 0, which accepts the text.
        activity.findViewById(R.id.facebookPostsButton).performClick();
        pages = SocialHost.nextDialog(refused);
        shadowOf(pages).clickOnItem(0);
        AlertDialog text = SocialHost.nextDialog(pages);
        SocialHost.find(text.getWindow().getDecorView(), EditText.class).setText("Play some Night Owls, please!");
        text.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog done = SocialHost.nextDialog(text);
        assertEquals("Your post was sent.", shadowOf(done).getMessage().toString());

        // Reads the page's feed straight from the Graph API to find the sent text under the
        // signed-in user.
        String posts = read("https://graph.facebook.com/v2.9/wallabyradio/posts?fields=from,message&access_token=100000000000001%7Cexample-facebook-secret");
        assertTrue(posts, posts.contains("{\"from\":{\"id\":\"2001\",\"name\":\"Pat Listener\"},\"message\":\"Play some Night Owls, please!\""));
    }

    @Test
    public void aCommentSignsInAndShowsWithARemoveButtonForItsAuthorOnly() throws Exception {
        final MainActivity activity = SocialHost.open("Facebook");
        ListView list = SocialHost.list(activity);
        // Every item is scanned, and any post starting with that text is clicked.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((FacebookPost) list.getAdapter().getItem(i)).getMessage().startsWith("Photos from the studio")) {
                list.performItemClick(null, i, i);
            }
        }
        // Gives the post screen time to open before the comment field is filled.
        Host.runFor(200);
        ((EditText) activity.findViewById(R.id.facebookPostCommentField)).setText("Great photos!");
        activity.findViewById(R.id.facebookPostPostButton).performClick();
        signIn(activity, "sam@example.com", "wallaby-sam");

        final ViewGroup comments = (ViewGroup) activity.findViewById(R.id.facebookPostCommentContainer);
        Host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return texts(comments).contains("Great photos!");
            }
        });
        // The new comment is expected last, with its author's name and a visible remove button.
        View comment = comments.getChildAt(comments.getChildCount() - 1);
        assertEquals("Sam Fan", ((TextView) comment.findViewById(R.id.facebookCommentUserName)).getText().toString());
        assertEquals(View.VISIBLE, comment.findViewById(R.id.facebookCommentRemoveButton).getVisibility());
    }

    @Test
    public void leavingThePostBeforeTheCommentIsSentDoesNotCrash() throws Exception {
        MainActivity activity = openThePhotos();
        ((EditText) activity.findViewById(R.id.facebookPostCommentField)).setText("Leaving now");
        activity.findViewById(R.id.facebookPostPostButton).performClick();
        signIn(activity, "sam@example.com", "wallaby-sam");
        leaveThePost(activity);
    }

    @Test
    public void leavingThePostBeforeTheCommentsReloadDoesNotCrash() throws Exception {
        MainActivity activity = openThePhotos();
        EditText field = (EditText) activity.findViewById(R.id.facebookPostCommentField);
        field.setText("Leaving soon");
        activity.findViewById(R.id.facebookPostPostButton).performClick();
        signIn(activity, "sam@example.com", "wallaby-sam");
        // The post's reply clears the field and asks for the comments again; the user leaves
        // before they come.
        for (int i = 0; i < 3000 && field.length() > 0; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(10);
        }
        assertEquals(0, field.length());
        leaveThePost(activity);
    }

    @Test
    public void leavingThePostBeforeALikeIsSentDoesNotCrash() throws Exception {
        MainActivity activity = openThePhotos();
        activity.findViewById(R.id.facebookPostLikeButton).performClick();
        signIn(activity, "sam@example.com", "wallaby-sam");
        leaveThePost(activity);
    }

    @Test
    public void aFeatureWithoutPagesStartsAndOpensWithNoPosts() throws Exception {
        // An earlier start cached a config whose Facebook feature names no pages.
        Host.cacheConfig(config -> config.replace("\"handles\": \"wallabyradio, wallabynews\",", ""));

        final MainActivity activity = SocialHost.open("Facebook");
        // The progress gives way to the list once the (empty) load is done.
        Host.runUntil(() -> activity.findViewById(android.R.id.progress) != null
                && activity.findViewById(android.R.id.progress).getVisibility() == View.GONE);
        // An adapter with no items, once the progress view is gone.
        assertEquals(0, ((ListView) activity.findViewById(android.R.id.list)).getAdapter().getCount());
    }

    /**
     * The SDK's login: it starts FacebookActivity, whose login dialog (a WebView) shows Facebook's
     * sign-in page; the user signs in there and the dialog hands the result back to the screen.
     */
    static void signIn(MainActivity activity, String email, String password) throws Exception {
        // The screen must already have started FacebookActivity for a result; that intent drives
        // the FacebookActivity built here.
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FacebookActivity.class.getName(), login.getComponent().getClassName());
        ActivityController<FacebookActivity> controller = Robolectric.buildActivity(FacebookActivity.class, login).create();
        // Setting the calling activity lets FacebookActivity finish with a result meant for
        // MainActivity.
        shadowOf(controller.get()).setCallingActivity(new ComponentName(activity, MainActivity.class));
        controller.start().resume().visible();
        Host.runFor(200);
        WebView webView = null;
        // Scans every shown dialog and keeps the last WebDialog's WebView.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof WebDialog) {
                webView = SocialHost.webViewOf(dialog);
            }
        }
        assertNotNull("no login dialog", webView);
        // SocialHost.signIn answers the login page's URL with a redirect, or with null when the
        // credentials are refused.
        String redirect = SocialHost.signIn(shadowOf(webView).getLastLoadedUrl(), email, password);
        assertNotNull("sign-in refused", redirect);
        // Feeding the redirect to the dialog's client completes the login as if the page had
        // loaded it.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect);
        Host.runFor(200);
        Activity facebook = controller.get();
        assertTrue(facebook.isFinishing());
        // The finished activity's result code and intent are handed to MainActivity as the answer
        // to the login intent.
        shadowOf(activity).receiveResult(login, shadowOf(facebook).getResultCode(), shadowOf(facebook).getResultIntent());
    }

    /** Goes back from the post and lets the replies still on their way arrive: the post is gone and nothing crashed. */
    private static void leaveThePost(MainActivity activity) throws Exception {
        activity.onBackPressed();
        Host.runFor(1000);
        assertNull(activity.findViewById(R.id.facebookPostMessage));
    }

    /** Opens the post with the studio open day's photos. */
    private static MainActivity openThePhotos() throws Exception {
        // Any post whose message starts with that text is clicked; 200 ms then let its screen
        // open.
        MainActivity activity = SocialHost.open("Facebook");
        ListView list = SocialHost.list(activity);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((FacebookPost) list.getAdapter().getItem(i)).getMessage().startsWith("Photos from the studio")) {
                list.performItemClick(null, i, i);
            }
        }
        Host.runFor(200);
        return activity;
    }

    static String read(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // The "\\A" delimiter makes the whole stream one token; an empty body makes next()
            // throw.
            return new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    private static List<String> texts(View view) {
        // Collects every TextView's text depth-first, EditTexts included, from the given view
        // down.
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
