package com.quavaren.wallaby;

import android.support.v4.media.MediaBrowserCompat.MediaItem;

import com.quavaren.media.MediaService;
import com.quavaren.wallaby.auto.WallabyMediaBrowserService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.StandInServer;

import static com.quavaren.wallaby.AndroidAutoTest.browse;
import static com.quavaren.wallaby.AndroidAutoTest.car;
import static com.quavaren.wallaby.AndroidAutoTest.newProcess;
import static com.quavaren.wallaby.AndroidAutoTest.playsUntil;

/**
 * Example of Android Auto (not a test; run with {@code mvn -q test -Dtest=AutoExample}): does the
 * car's part, with AndroidAutoTest's helpers. It connects to WallabyMediaBrowserService, prints the
 * browse tree (the root, the streams menu, the podcast menu and one show's episodes), plays a stream
 * and an episode by media id, then a station by voice search, and prints what MediaService plays
 * after each.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoExample {

    @Test
    public void run() throws Exception {
        StandInServer.ensureStarted();
        Host.bindServices();
        // The same reset as the test, so the printed tree and playback do not depend on earlier
        // runs.
        newProcess();
        WallabyMediaBrowserService auto = Host.bind(WallabyMediaBrowserService.class);
        MediaService media = Host.service(MediaService.class);

        String root = auto.onGetRoot("com.google.android.projection.gearhead", 10001, null).getRootId();
        print("root " + root, browse(auto, root));
        List<MediaItem> streams = browse(auto, "wallaby.stream.MENU");
        print("streams menu", streams);
        List<MediaItem> shows = browse(auto, "CUSTOM_MENU.0");
        print("podcast menu", shows);
        // The first show is browsed by its own id, so the output follows whatever the podcast menu
        // holds.
        List<MediaItem> episodes = browse(auto, shows.get(0).getMediaId());
        print("episodes of " + shows.get(0).getDescription().getTitle(), episodes);

        car(media, "onPlayFromMediaId", streams.get(0).getMediaId());
        // Each print comes after its wait, so it shows the state reached rather than a request
        // still pending.
        playsUntil(media, "http://localhost/files/streams/wlby-");
        plays(media, "play " + streams.get(0).getMediaId());
        car(media, "onPlayFromMediaId", episodes.get(1).getMediaId());
        playsUntil(media, "http://localhost/files/rss/episodes/episode2.mp3");
        plays(media, "play " + episodes.get(1).getMediaId());
        car(media, "onPlayFromSearch", "talk");
        // The preroll is printed first, then the station it leads into.
        playsUntil(media, "http://localhost/files/ads/preroll.mp3");
        plays(media, "voice search \"talk\"");
        playsUntil(media, "http://localhost/files/streams/talk-");
        plays(media, "voice search \"talk\", after its preroll");
    }

    private static void print(String menu, List<MediaItem> items) {
        System.out.println("car: " + menu + ":");
        for (MediaItem item : items) {
            System.out.println("  " + item.getMediaId() + "  " + item.getDescription().getTitle()
                    + (item.isBrowsable() ? " (menu)" : ""));
        }
    }

    private static void plays(MediaService media, String request) {
        // The stream type is printed with the URL as received, before any quality choice.
        System.out.println("car: " + request + " -> MediaService plays " + media.getStreamType() + " "
                + media.getOriginalStreamUrl());
    }
}
