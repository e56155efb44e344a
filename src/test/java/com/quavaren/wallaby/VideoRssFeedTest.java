/*
 * Opens video features from the launcher menu with RssFeedTest.openFeature, taps a list item in
 * play, and builds VideoActivity from the intent the main activity started. Plain videos are
 * checked through the play button's selected state and the remaining-time text. YouTube items are
 * checked through the HTML loaded into YTPlayerView's WebView and through its WebViewClient's
 * handling of player URLs. setUp calls AudioRssFeedTest.newProcess before building a fresh
 * MainActivity for each test.
 */
package com.quavaren.wallaby;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.quavaren.view.YTPlayerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.concurrent.Callable;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The video feed job (content_type 2): VideoActivity plays a plain video through MediaPlayer on
 * its SurfaceView, and YouTube videos (from an RSS feed or the YouTube Data API's search list)
 * in YTPlayerView.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoRssFeedTest {
    /**
     * The launcher activity each test opens features from; play reads the next started activity
     * from it.
     */
    private MainActivity _main;

    @Before
    public void setUp() throws Exception {
        StandInServer.ensureStarted();
        Host.bindServices();
        AudioRssFeedTest.newProcess();
        _main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void videoPlaysOnTheSurfaceAndNextPlaysTheNext() throws Exception {
        final VideoActivity video = play(RssFeedTest.openFeature(_main, "Videos"), 0);
        final TextView remaining = (TextView) video.findViewById(R.id.videoTimeRemaining);
        // Waits for the play button to be selected, that is playing, before reading the remaining
        // time once.
        Host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return video.findViewById(R.id.videoPlayButton).isSelected();
            }
        });
        assertEquals("0:02", remaining.getText().toString());

        video.findViewById(R.id.videoNextButton).performClick();
        // Both conditions are needed, since the button may still be selected from the first clip
        // before the next one loads.
        Host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "0:03".contentEquals(remaining.getText()) && video.findViewById(R.id.videoPlayButton).isSelected();
            }
        });
        assertEquals("The Lanterns Live in Studio B", ((TextView) video.findViewById(R.id.videoTitle)).getText().toString());
    }

    @Test
    public void aVideoThePlayerCannotOpenEndsTheScreenWithAnError() throws Exception {
        // The device's player cannot open the first video's link.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost/files/rss/videos/clip1.mp4"), new IOException("unsupported"));
        VideoActivity video = play(RssFeedTest.openFeature(_main, "Videos"), 0);
        // The open error makes the activity finish itself and toast the initializing error, all
        // within play's 200 ms run.
        assertTrue(video.isFinishing());
        assertEquals(video.getString(R.string.video_error_initializing), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void youTubeFeedAndChannelPlayInThePlayerView() throws Exception {
        // The first YouTube feed item's id must appear in the player page's data.
        assertTrue(playerPage(play(RssFeedTest.openFeature(_main, "YouTube"), 0)).contains("\"videoId\":\"wlbySummer1\""));

        ListView list = RssFeedTest.openFeature(_main, "YouTube Channel");
        // The channel list is built from the search list, in that order.
        assertEquals("[Morning Show Bloopers, Summer Concert: Full Set, Studio Tour]", RssFeedTest.titles(list.getAdapter()).toString());
        final VideoActivity video = play(list, 0);
        assertTrue(playerPage(video).contains("\"videoId\":\"wlbyMornng2\""));

        // The player page reports that it plays.
        WebView page = (WebView) ((YTPlayerView) video.findViewById(R.id.videoYTPlayer)).getChildAt(0);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "ytplayer://onStateChange?data=1");
        assertTrue(video.findViewById(R.id.videoPlayButton).isSelected());
        // The player's own embed frame loads in the page: the player page is not replaced.
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://www.youtube.com/embed/wlbyMornng2?enablejsapi=1"));
        // Null because the player page was put in with loadData and no URL was ever loaded.
        assertNull(shadowOf(page).getLastLoadedUrl());
    }

    /**
     * Clicks the adapter's view for the position, using the position as the id too, then builds
     * the activity from the intent the launcher started. 200 ms lets preparation begin.
     */
    private VideoActivity play(ListView list, int position) throws Exception {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Intent intent = shadowOf(_main).getNextStartedActivity();
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        Host.runFor(200);
        return video;
    }

    private static String playerPage(VideoActivity video) {
        // The WebView is the YTPlayerView's first child; the returned value is the data of its
        // last loadData call.
        WebView page = (WebView) ((YTPlayerView) video.findViewById(R.id.videoYTPlayer)).getChildAt(0);
        return shadowOf(page).getLastLoadData().data;
    }
}
