/*
 * Tests the Twitter feature against the server started before each test. Reading goes through
 * TweetLoader and the list adapter; posting goes through the handle dialog, TwitterShareActivity's
 * WebView sign-in and its post button. The posted tweet is then checked by searching with a
 * separate app-only twitter4j client. The remaining tests cover how user and hashtag handles are
 * loaded and how links, mentions and hashtags in a status become tappable spans.
 */
package com.quavaren.wallaby;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quavaren.loader.TweetLoader;
import com.talvetix.util.RichTextUtils.CustomUrlSpan;
import com.talvetix.view.TwitterShareActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import standin.StandInServer;
import twitter4j.Query;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Twitter posts job: TweetLoader's tweets (twitter4j with the app-only token) of the
 * feature's handles, and a tweet to a handle through TwitterShareActivity, which signs in with
 * OAuth and posts a status update; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class TwitterPostsTest {

    @Before
    public void setUp() throws Exception {
        StandInServer.ensureStarted();
        Host.bindServices();
    }

    @Test
    public void listsTheTweetsOfTheHandlesWithoutRepliesNewestFirst() throws Exception {
        ListView list = SocialHost.list(SocialHost.open("Twitter"));

        // @wallabyradio's reply to @patlistens is left out; its retweet shows the retweeted tweet.
        assertEquals("[wallabynews, wallabyradio, wallabyradio, wallabynews]", authors(list).toString());
        // Row 2 holds the retweet. authors reports its retweeting account, yet the row shows the
        // retweeted author's full name.
        assertEquals("The Night Owls", texts(list, 2, R.id.twitterItemFullName));
        // The status text serves as the failure message, so a failing check shows what the row
        // holds.
        assertTrue(texts(list, 1, R.id.twitterItemStatus), texts(list, 1, R.id.twitterItemStatus).startsWith("Tonight at 8"));
    }

    @Test
    public void aTweetToAHandleSignsInThroughTwitterShareActivityAndPostsIt() throws Exception {
        MainActivity activity = SocialHost.open("Twitter");
        SocialHost.list(activity);
        activity.findViewById(R.id.twitterPostsButton).performClick();
        AlertDialog handles = SocialHost.nextDialog(null);
        // The dialog lists the feature's handles prefixed with @. Index 1 is @wallabynews, so the
        // tap on index 0 picks @wallabyradio.
        assertEquals("@wallabynews", shadowOf(handles).getItems()[1].toString());
        shadowOf(handles).clickOnItem(0);

        // The handle reaches the share screen without its @, as the inReplyToScreenName extra.
        Intent tweet = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("wallabyradio", tweet.getStringExtra("inReplyToScreenName"));
        // The activity is built from the same intent so that its extras carry over, because
        // Robolectric does not launch started activities by itself.
        final ActivityController<TwitterShareActivity> controller = Robolectric.buildActivity(TwitterShareActivity.class, tweet).setup();
        final TwitterShareActivity share = controller.get();
        final WebView web = (WebView) share.findViewById(R.id.twitterWeb);
        // The first URL the WebView loads is the sign-in page that signIn needs.
        Host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(web).getLastLoadedUrl() != null;
            }
        });
        // The user signs in on Twitter's page; the WebView then goes to the app's callback.
        String callback = SocialHost.signIn(shadowOf(web).getLastLoadedUrl(), "patlistens", "wallaby-pat");
        // Calling the WebViewClient with the callback URL acts as the navigation it watches for to
        // finish the OAuth exchange.
        shadowOf(web).getWebViewClient().onPageStarted(web, callback, null);
        final TextView postingAs = (TextView) share.findViewById(R.id.userTwit);
        // The label names the signed-in account only once the exchange has completed, which is
        // also when posting becomes possible.
        Host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return postingAs.getText().toString().equals("Tweeting as patlistens");
            }
        });

        EditText message = (EditText) share.findViewById(R.id.messageBody);
        // The message is appended after the box's existing text, which must begin with
        // "@wallabyradio " for the text checked below to match.
        message.append("see you at the live session!");
        share.findViewById(R.id.butPost).performClick();
        Host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return share.isFinishing();
            }
        });
        // The activity finishes after the post, and its result says the user is signed in.
        assertTrue(shadowOf(share).getResultIntent().getBooleanExtra("isLoggedIn", false));
        List<String> texts = new ArrayList<>();
        // Searching the account's tweets through an independent client confirms that the server
        // stored the status.
        for (Status status : appOnly().search(new Query("from:patlistens")).getTweets()) {
            texts.add(status.getText());
        }
        assertTrue(texts.toString(), texts.contains("@wallabyradio see you at the live session!"));
    }

    @Test
    public void hashtagHandlesAreSearchedWithRepliesAndUserHandlesReadWithoutThem() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // One user handle and one hashtag handle, read with the app's key and secret.
        TweetLoader loader = new TweetLoader(context, Arrays.asList("wallabyradio", "#sundayjazz"),
                "example-twitter-key", "example-twitter-secret", false, 20);

        List<Long> ids = new ArrayList<>();
        for (Status status : loader.loadInBackground()) {
            ids.add(status.getId());
        }
        // The timeline without @wallabyradio's reply 900003, which the search for #sundayjazz finds.
        assertEquals("[900006, 900005, 900003]", ids.toString());
        // Loading fetches an app-only bearer token and stores it in these preferences.
        assertTrue(context.getSharedPreferences("twitter_share_settings", Context.MODE_PRIVATE).contains("bearer_token"));
    }

    @Test
    public void linksMentionsAndHashtagsBecomeLinksToTheirPagesAndATapOpensOne() throws Exception {
        MainActivity activity = SocialHost.open("Twitter");
        ListView list = SocialHost.list(activity);
        TextView status = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.twitterItemStatus);

        // The link shows its display text; the mention after it keeps its own characters.
        Spanned text = (Spanned) status.getText();
        assertEquals("Tonight at 8: wallaby.example/live-sess\u2026 with @nightowlsband live in the studio #wallabylive", text.toString());
        List<String> links = new ArrayList<>();
        for (CustomUrlSpan span : text.getSpans(0, text.length(), CustomUrlSpan.class)) {
            links.add(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)) + " " + span.getURL());
        }
        // containsAll allows the text to hold spans beyond these three.
        assertTrue(links.toString(), links.containsAll(Arrays.asList("wallaby.example/live-sess\u2026 https://t.co/Ab12Cd",
                "@nightowlsband https://twitter.com/nightowlsband", "#wallabylive https://twitter.com/hashtag/wallabylive")));

        // Taps the span covering the first character of the mention.
        text.getSpans(text.toString().indexOf("@night"), text.toString().indexOf("@night") + 1, CustomUrlSpan.class)[0].onClick(status);
        // Gives the fragment transaction started by the tap time to commit.
        Host.runFor(200);
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.mainContent);
        assertTrue(String.valueOf(shown), shown instanceof WebLinkFragment);
        assertEquals("https://twitter.com/nightowlsband", shown.getArguments().getString("com.quavaren.wallaby.webLinkUrl"));
    }

    /** Reads Twitter as an app, to see what was posted. */
    private static Twitter appOnly() throws Exception {
        // Application-only auth reads public tweets with the consumer key and secret alone.
        // getOAuth2Token fetches the bearer token that the search needs.
        Twitter twitter = new TwitterFactory(new ConfigurationBuilder().setApplicationOnlyAuthEnabled(true).build()).getInstance();
        twitter.setOAuthConsumer("example-twitter-key", "example-twitter-secret");
        twitter.getOAuth2Token();
        return twitter;
    }

    private static List<String> authors(ListView list) {
        List<String> authors = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The screen name of each item's own user, so a retweet reports the retweeting
            // account.
            authors.add(((Status) list.getAdapter().getItem(i)).getUser().getScreenName());
        }
        return authors;
    }

    private static String texts(ListView list, int position, int id) {
        // Inflates a fresh row for the position just to read one of its text views.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }
}
