/*
 * Opens the SoundCloud screen through SocialHost and checks the track list, its summary line and
 * playback of one row. The favorite test goes from share-list entry 0 to a
 * FragmentContainerActivity whose WebView posts the sign-in form, hands that page's result back to
 * MainActivity, waits for a toast, then reads the track's favoritings_count over HTTP. setUp's
 * server and services must be up before either test opens the screen.
 */
package com.quavaren.wallaby;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavaren.wallaby.data.SoundCloudTrack;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The SoundCloud job: the streamable tracks of the feature's set (its permalink resolved by the
 * API), played through MediaService, and a track added to the listener's favorites, connecting
 * the account with OAuth first.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundCloudTest {

    @Before
    public void setUp() throws Exception {
        StandInServer.ensureStarted();
        Host.bindServices();
    }

    @Test
    public void listsTheStreamableTracksOfTheSetAndPlaysOneThroughMediaService() throws Exception {
        final MainActivity activity = SocialHost.open("SoundCloud");
        ListView list = SocialHost.list(activity);

        List<String> titles = new ArrayList<>();
        // Titles come from the adapter, not the row views, so rows out of sight are counted too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((SoundCloudTrack) list.getAdapter().getItem(i)).getTitle());
        }
        assertEquals("[The Night Owls live in the studio, A tour of the new studio, Sunday Jazz: the first hour]", titles.toString());
        assertEquals("3 tracks, 1m", ((TextView) activity.findViewById(R.id.soundCloudInfo)).getText().toString());

        // A null view at position 1, id 1, selects the second track.
        list.performItemClick(null, 1, 1);
        // The play button turning selected is taken as the signal that playback started.
        Host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.soundCloudPlayerPlayButton).isSelected();
            }
        });
        assertEquals("A tour of the new studio", ((TextView) activity.findViewById(R.id.soundCloudPlayerTitle)).getText().toString());
    }

    @Test
    public void aFavoriteConnectsTheAccountOnSoundCloudThenAddsTheTrack() throws Exception {
        MainActivity activity = SocialHost.open("SoundCloud");
        ListView list = SocialHost.list(activity);
        // Read before favoriting so the final check can expect exactly one more.
        int favorites = ((SoundCloudTrack) list.getAdapter().getItem(0)).getFavoriteCount();
        list.getChildAt(0).findViewById(R.id.soundCloudShare).performClick();
        AlertDialog options = SocialHost.nextDialog(null);
        assertEquals("SoundCloud", shadowOf(options).getItems()[0].toString());
        shadowOf(options).clickOnItem(0);

        // SoundCloud's connect page in the app's web view; the user signs in there.
        Intent connect = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Robolectric records started activities without launching them, so the captured intent is
        // built into the page here.
        FragmentContainerActivity page = Robolectric.buildActivity(FragmentContainerActivity.class, connect).setup().get();
        WebView web = (WebView) page.findViewById(R.id.webLinkWebView);
        String redirect = SocialHost.signIn(shadowOf(web).getLastLoadedUrl(), "patlistens", "wallaby-pat");
        // Handing the redirect to the WebViewClient is what finishes the page with a result.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
        assertTrue(page.isFinishing());
        // Delivers the page's result code and intent to MainActivity as startActivityForResult
        // would; the toast wait below depends on it.
        shadowOf(activity).receiveResult(connect, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());

        // The toast marks the favorite request as done.
        Host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Added to your SoundCloud likes.".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        String track = FacebookPostsTest.read("https://api.soundcloud.com/tracks/7001?client_id=example-soundcloud-client");
        // For example, a count of 4 before the tap must read 5 afterwards.
        assertTrue(track, track.contains("\"favoritings_count\":" + (favorites + 1)));
    }
}
