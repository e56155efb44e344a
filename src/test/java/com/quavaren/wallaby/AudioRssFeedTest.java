/*
 * Drives the Podcasts feature end to end under Robolectric. setUp starts StandInServer, binds the
 * app's services through Host, and clears the DownloadManager and FavoriteManager singletons
 * through newProcess, so each test begins with no downloads or favourites held in memory. The
 * first test opens the menu and clicks the first episode. It then builds AudioFeedActivity from
 * the intent MainActivity started and polls with Host.runUntil for four things in turn: playback,
 * a finished download, replay from the downloaded file and a favourite. The second test checks
 * that the player keeps its episode after recreation. DownloadTest also calls newProcess.
 */
package com.quavaren.wallaby;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.quavaren.media.MediaService;
import com.quavaren.wallaby.data.FeedItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.concurrent.Callable;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The podcast job (content_type 3): the Podcasts feature opens AudioFeedActivity, whose player
 * plays the episode through MediaService, downloads it through DownloadService, plays the
 * download as a file, and keeps the episode as a favourite.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioRssFeedTest {
    /**
     * The stream address expected before the download exists; the same path under
     * StandInServer.DATA gives the byte count the downloaded file must match.
     */
    static final String EPISODE = "http://localhost/files/rss/episodes/episode3.mp3";

    @Before
    public void setUp() throws Exception {
        // Order matters: the server must answer before any service or activity fetches from
        // localhost, and the singletons are cleared last so nothing from an earlier test survives
        // into this one.
        StandInServer.ensureStarted();
        Host.bindServices();
        newProcess();
    }

    @Test
    public void podcastPlaysDownloadsPlaysTheFileAndFavours() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = RssFeedTest.openFeature(main, "Podcasts");
        // Robolectric records the activity MainActivity asks to start instead of launching it, so
        // the next line fetches that intent to build the player by hand.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        final AudioFeedActivity player = Robolectric.buildActivity(AudioFeedActivity.class, intent).setup().get();
        final MediaService media = Host.service(MediaService.class);
        // Both conditions must hold: the service is playing and the play button shows the playing
        // state, so the screen has to follow the service.
        Host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return media.isPlaying() && player.findViewById(R.id.audioFeedPlayerPlayButton).isSelected();
            }
        });
        assertEquals(EPISODE, media.getStreamUrl());
        assertEquals("Morning Show: Best of the Week", ((TextView) player.findViewById(R.id.audioFeedPlayerTitle)).getText().toString());

        player.findViewById(R.id.audioFeedPlayerDownloadButton).performClick();
        // Item 0 is the episode clicked above; it serves as the key for
        // DownloadManager.getDownload.
        final FeedItem episode = (FeedItem) list.getAdapter().getItem(0);
        final DownloadManager downloads = DownloadManager.getInstance(player);
        // Polls until the download button's text turns to "Downloaded".
        Host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Downloaded".contentEquals(((TextView) player.findViewById(R.id.audioFeedPlayerDownloadButton)).getText());
            }
        });
        File file = new File(downloads.getDownload(episode).filePath);
        // Comparing lengths with the served file makes a partial download fail the test.
        assertEquals(new File(StandInServer.DATA, "files/rss/episodes/episode3.mp3").length(), file.length());

        // Back to the episode: now it plays from the downloaded file.
        player.findViewById(R.id.audioFeedPlayerNextButton).performClick();
        // Next then Prev returns to episode 0, which reloads it; with the download present it
        // should now play the local file.
        player.findViewById(R.id.audioFeedPlayerPrevButton).performClick();
        Host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return media.isPlaying() && media.getStreamUrl().startsWith("file:");
            }
        });
        assertEquals(file.getPath(), media.getStreamUrl().substring("file://".length()));

        player.findViewById(R.id.audioFeedPlayerFavoriteButton).performClick();
        // There is no runUntil between the click and this check, so the favourite must be recorded
        // by the time performClick returns; 51 is the id the favourites are looked up under.
        assertTrue(FavoriteManager.getInstance(player, 51).isFavorite(episode));
    }

    @Test
    public void theEpisodeScreenSurvivesRecreation() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = RssFeedTest.openFeature(main, "Podcasts");
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ActivityController<AudioFeedActivity> controller = Robolectric.buildActivity(AudioFeedActivity.class, shadowOf(main).getNextStartedActivity()).setup();

        // recreate destroys the activity and builds a new one from its saved state; the new
        // instance must not finish itself and must still show the episode's title.
        controller.recreate();
        AudioFeedActivity player = controller.get();
        assertFalse(player.isFinishing());
        assertEquals("Morning Show: Best of the Week", ((TextView) player.findViewById(R.id.audioFeedPlayerTitle)).getText().toString());
    }

    /**
     * The device starts each run in a new process: the app's process-wide managers from an
     * earlier test are forgotten.
     */
    static void newProcess() throws Exception {
        // These reflection lookups need the private static field names exactly as they are, or
        // getDeclaredField throws NoSuchFieldException.
        Field downloads = DownloadManager.class.getDeclaredField("__instance");
        downloads.setAccessible(true);
        // With the instance null, the next getInstance builds a fresh DownloadManager, as after a
        // restart.
        downloads.set(null, null);
        Field favorites = FavoriteManager.class.getDeclaredField("__instances");
        favorites.setAccessible(true);
        // The favourites map keyed by id gets an empty HashMap rather than null, so later lookups
        // start with no managers.
        favorites.set(null, new HashMap<Integer, FavoriteManager>());
    }
}
