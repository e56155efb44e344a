package com.quavaren.wallaby;

import android.os.Bundle;
import android.util.SparseArray;
import android.support.v4.media.CarBrowseResult;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.session.MediaSessionCompat;

import com.quavaren.media.MediaService;
import com.quavaren.wallaby.auto.WallabyMediaBrowserService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;

/**
 * The Android Auto job: the car connects to WallabyMediaBrowserService, which loads the example
 * config itself; it browses the live radio menu to a stream and the podcast menu to an episode,
 * plays each through MediaService, and a voice search finds a station, which plays after its audio
 * preroll.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidAutoTest {
    @Test
    public void carBrowsesToStreamAndEpisodePlaysEachAndFindsStationByVoice() throws Exception {
        StandInServer.ensureStarted();
        Host.bindServices();
        // Clears the process-wide managers and the preroll record before the browser service is
        // bound. Otherwise this run would depend on what earlier tests left behind.
        newProcess();
        WallabyMediaBrowserService auto = Host.bind(WallabyMediaBrowserService.class);
        final MediaService media = Host.service(MediaService.class);

        // The same package and uid that car() sends, so browsing and playback come from one
        // client.
        String root = auto.onGetRoot("com.google.android.projection.gearhead", 10001, null).getRootId();
        // The root holds exactly these two menus, in this order. The ids are used literally below.
        assertEquals(Arrays.asList("wallaby.stream.MENU", "CUSTOM_MENU.0"), ids(browse(auto, root)));
        List<MediaItem> streams = browse(auto, "wallaby.stream.MENU");
        assertEquals(Arrays.asList("WLBY 101.1 FM", "WLBY Talk", "WLBY Drive"), titles(streams));
        List<MediaItem> shows = browse(auto, "CUSTOM_MENU.0");
        assertEquals(Arrays.asList("wallaby.podcast.51"), ids(shows));
        List<MediaItem> episodes = browse(auto, "wallaby.podcast.51");
        // The episode at index 1 is the one played at the next step, so it must be episode2.mp3.
        assertEquals("Local Music Hour", episodes.get(1).getDescription().getTitle().toString());

        car(media, "onPlayFromMediaId", streams.get(0).getMediaId());
        // This is a prefix, not a full URL: the stream may be chosen in either quality.
        playsUntil(media, "http://localhost/files/streams/wlby-");
        car(media, "onPlayFromMediaId", episodes.get(1).getMediaId());
        playsUntil(media, "http://localhost/files/rss/episodes/episode2.mp3");

        // "Play WLBY Talk on Wallaby": its preroll plays first, then the station.
        car(media, "onPlayFromSearch", "talk");
        // Both waits run in order. The preroll has to be reached first, then the station.
        playsUntil(media, "http://localhost/files/ads/preroll.mp3");
        playsUntil(media, "http://localhost/files/streams/talk-");
    }

    /** A new process: no downloads or favorites from earlier tests, no preroll played yet. */
    static void newProcess() throws Exception {
        AudioRssFeedTest.newProcess();
        // Emptying this record makes the station's preroll due again in this run.
        Field played = PrerollManager.class.getDeclaredField("__lastPlayed");
        played.setAccessible(true);
        played.set(null, new SparseArray<Long>());
    }

    static List<MediaItem> browse(WallabyMediaBrowserService auto, String parentId) throws Exception {
        final CarBrowseResult result = new CarBrowseResult();
        // The result may be sent later than this call returns, so the loop waits for it to be set.
        auto.onLoadChildren(parentId, result);
        Host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only null is tested, so an empty list also ends the wait.
                return result.items != null;
            }
        });
        return result.items;
    }

    static List<String> ids(List<MediaItem> items) {
        List<String> ids = new ArrayList<>();
        for (MediaItem item : items) {
            ids.add(item.getMediaId());
        }
        return ids;
    }

    private static List<String> titles(List<MediaItem> items) {
        List<String> titles = new ArrayList<>();
        for (MediaItem item : items) {
            titles.add(item.getDescription().getTitle().toString());
        }
        return titles;
    }

    /**
     * The system's part: a car's transport control (playFromMediaId, playFromSearch) reaches the
     * media session's callback stub, which hands it to the app's session callback.
     */
    static void car(MediaService media, String request, String argument) throws Exception {
        // Walks MediaService's session down to the framework session's callback stub. A renamed
        // field here throws NoSuchFieldException.
        Field field = MediaService.class.getDeclaredField("_mediaSession");
        field.setAccessible(true);
        Object session = ((MediaSessionCompat) field.get(media)).getMediaSession();
        Field stub = session.getClass().getDeclaredField("mCbStub");
        stub.setAccessible(true);
        Object callbacks = stub.get(session);
        // Looked up by name with exactly this parameter list: package, 1, uid 10001, the argument,
        // and empty extras. A different signature throws NoSuchMethodException.
        callbacks.getClass().getMethod(request, String.class, int.class, int.class, String.class, Bundle.class)
                .invoke(callbacks, "com.google.android.projection.gearhead", 1, 10001, argument, new Bundle());
    }

    /** Until MediaService plays a URL that starts so (a stream in either of its qualities). */
    static void playsUntil(final MediaService media, final String url) throws Exception {
        Host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The URL is null before anything has played, so it is checked first. Matching
                // alone is not enough: playback must also have started.
                return media.getOriginalStreamUrl() != null && media.getOriginalStreamUrl().startsWith(url) && media.isPlaying();
            }

            @Override
            public String toString() {
                // States the expected URL against the current one and the play state, for when the
                // wait fails.
                return url + " playing, not " + media.getOriginalStreamUrl() + " (playing " + media.isPlaying() + ")";
            }
        });
    }
}
