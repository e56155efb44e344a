package com.quavaren.wallaby;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quavaren.wallaby.feature.Feature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import standin.StandInServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The live-stream job: with the example config, the launcher activity shows the live player; a
 * tap on play plays the example stream through MediaService, the player shows the stream's
 * changing song titles, and Recently Played lists them.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveStreamTest {
    @Test
    public void tapOnPlayerPlaysStreamShowsItsSongsAndRecentlyPlayedListsThem() throws Exception {
        StandInServer.ensureStarted();
        Host.bindServices();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.audioPlayerPlayButton) != null;
            }
        });

        // The stream's songs, from its data: "Artist - Title" lines.
        final List<String> titles = new ArrayList<>();
        for (String line : Files.readAllLines(new File(StandInServer.DATA, "streams/wlby.txt").toPath(), StandardCharsets.UTF_8)) {
            titles.add(line.substring(line.indexOf(" - ") + 3));
        }
        activity.findViewById(R.id.audioPlayerPlayButton).performClick();
        final TextView title = (TextView) activity.findViewById(R.id.audioPlayerTitle);
        final Set<String> songs = new LinkedHashSet<>();
        runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                if (titles.contains(title.getText().toString())) {
                    songs.add(title.getText().toString());
                }
                return songs.size() >= 2;
            }
        });

        ListView menu = (ListView) activity.findViewById(R.id.menuList);
        for (int i = 0; i < menu.getCount(); i++) {
            if ("Recently Played".equals(((Feature) menu.getAdapter().getItem(i)).getName())) {
                menu.performItemClick(null, i, i);
            }
        }
        runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.recentlyPlayedTitle) != null;
            }
        });
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        List<String> listed = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            listed.add(((TextView) row.findViewById(R.id.recentlyPlayedItemTitle)).getText().toString());
        }
        assertTrue(listed + " lists " + songs, listed.containsAll(songs));
    }

    /**
     * Runs the main looper, handing the app's startService intents to its services, until the
     * condition holds (at most 20 s of real time, as the stream plays in real time).
     */
    private static void runUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Host.deliverStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
