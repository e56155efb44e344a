/*
 * Plays the example stream from the launcher activity and watches what the app shows while it
 * plays. Two helpers come first. Host.startAndPlay gives the activity with play tapped, and
 * titles() gives the song titles from the stream's data. The tests drive the main looper with
 * Host.runUntil or Host.runFor until the player, the notification or MediaService reaches the
 * state checked. The notification test switches on the HostMediaSession shadows, so that the
 * notification's media controller is linked to the service's session.
 */
package com.quavaren.wallaby;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlayer;
import com.quavaren.media.MediaService;
import com.quavaren.media.Song;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The live-stream job: with the example config, the launcher activity shows the live player; a
 * tap on play plays the example stream through MediaService, the player shows the stream's
 * changing song titles and TuneGenie's info page for them, and Recently Played lists them with
 * those pages. While
 * it plays, the media notification shows the song, and its button stops the stream.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveStreamTest {
    @Test
    public void tapOnPlayerPlaysStreamShowsItsSongsAndRecentlyPlayedListsThem() throws Exception {
        final MainActivity activity = Host.startAndPlay();
        final List<String> titles = titles();
        final TextView title = (TextView) activity.findViewById(R.id.audioPlayerTitle);
        // Keeps each distinct title once, in the order first seen; the poll repeats while the same
        // title is shown.
        final Set<String> songs = new LinkedHashSet<>();
        Host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Text that is not one of the stream's titles is ignored.
                if (titles.contains(title.getText().toString())) {
                    songs.add(title.getText().toString());
                }
                // Two distinct titles show that the title follows the stream rather than staying
                // fixed.
                return songs.size() >= 2;
            }
        });

        // TuneGenie knows the song the stream plays now: the info button opens its page.
        final View info = activity.findViewById(R.id.audioPlayerInfoButton);
        Host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return info.getVisibility() == View.VISIBLE;
            }
        });
        // The artist and title as "Artist - Title", the form that the expected page path is
        // derived from.
        String song = ((TextView) activity.findViewById(R.id.audioPlayerArtist)).getText() + " - " + title.getText();
        info.performClick();
        // Removes and returns the intent that the click started.
        Intent page = shadowOf(activity).getNextStartedActivity();
        // Lower-cases the song and turns each run of other characters into one hyphen. For
        // example, "Night Owls - Live & Loud" becomes "night-owls-live-loud", and a trailing "!"
        // would leave a trailing hyphen.
        assertEquals("http://api.tunegenie.com/mx/songs/" + song.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "-"),
                page.getBundleExtra("com.quavaren.wallaby.fragmentArgs").getString("com.quavaren.wallaby.webLinkUrl"));

        Host.tapMenu(activity, "Recently Played");
        Host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until the Recently Played screen is built, before the list is read.
                return activity.findViewById(R.id.recentlyPlayedTitle) != null;
            }
        });
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        List<String> listed = new ArrayList<>();
        Set<String> pages = new LinkedHashSet<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Inflates each row whatever the list's layout, so every entry is read, not only the
            // visible ones.
            View row = list.getAdapter().getView(i, null, list);
            listed.add(((TextView) row.findViewById(R.id.recentlyPlayedItemTitle)).getText().toString());
            // A song TuneGenie knew keeps its info page.
            View rowInfo = row.findViewById(R.id.recentlyPlayedItemInfoButton);
            // Only rows whose tag is a Song with an info link are clicked; each click starts one
            // activity, which is taken off the queue on the next line.
            if (rowInfo.getTag() != null && ((Song) rowInfo.getTag()).getInfoLink() != null) {
                rowInfo.performClick();
                pages.add(shadowOf(activity).getNextStartedActivity().getBundleExtra("com.quavaren.wallaby.fragmentArgs")
                        .getString("com.quavaren.wallaby.webLinkUrl"));
            }
        }
        // containsAll rather than equals: the list may hold more songs than the two seen in the
        // player.
        assertTrue(listed + " lists " + songs, listed.containsAll(songs));
        assertTrue(pages.toString(), pages.contains(page.getBundleExtra("com.quavaren.wallaby.fragmentArgs").getString("com.quavaren.wallaby.webLinkUrl")));
    }

    @Test
    @Config(shadows = {HostMediaSession.Session.class, HostMediaSession.Controller.class, HostMediaSession.Controls.class})
    public void whilePlayingTheNotificationShowsTheSongAndItsButtonStopsTheStream() throws Exception {
        final MainActivity activity = Host.startAndPlay();
        final List<String> titles = titles();
        final MediaService service = Host.service(MediaService.class);
        final NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polls notification id 1, the id this test expects the media notification to use.
                Notification notification = shadowOf(notifications).getNotification(1);
                // A missing title becomes the string "null", which is not among the titles, so the
                // loop keeps waiting.
                return notification != null && titles.contains(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
            }
        });
        assertTrue(service.isPlaying());
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        // Sends the notification's first action, its button, and then waits for the service to
        // stop playing.
        shadowOf(notifications).getNotification(1).actions[0].actionIntent.send();
        Host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !service.isPlaying();
            }
        });
    }

    /** A pause while the stream still buffers holds when the player gets ready: the stream does not play on. */
    @Test
    public void pauseWhileBufferingKeepsTheStreamPaused() throws Exception {
        MainActivity activity = Host.startAndPlay();
        MediaService service = Host.service(MediaService.class);
        // Hands the service its queued start so that it begins buffering before the pause is asked
        // for.
        Host.deliverStartedServices();
        assertTrue(service.isBuffering());
        // The pause is requested while buffering and is only handled on the next delivery.
        MediaService.pause(activity);
        Host.deliverStartedServices();
        // The stream's first bytes make the player ready.
        Host.runFor(3000);
        assertFalse(service.isPlaying());
        assertTrue(service.isPaused());
        // Reads the private player field, so that the test checks that playWhenReady itself stayed
        // false.
        Field player = MediaService.class.getDeclaredField("_exoPlayer");
        player.setAccessible(true);
        assertFalse(((ExoPlayer) player.get(service)).getPlayWhenReady());
    }

    /** The stream's song titles, from its data: "Artist - Title" lines. */
    private static List<String> titles() throws Exception {
        List<String> titles = new ArrayList<>();
        // Keeps the text after the first " - " of each line, so "Artist - Title" gives "Title". A
        // line without " - " has indexOf -1, and loses its first two characters.
        for (String line : Files.readAllLines(new File(StandInServer.DATA, "streams/wlby.txt").toPath(), StandardCharsets.UTF_8)) {
            titles.add(line.substring(line.indexOf(" - ") + 3));
        }
        return titles;
    }
}
