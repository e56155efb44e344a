/*
 * Exercises SongManager, reached through getInstance with the application context, and the JSON
 * round trip of Song. The history test adds 31 songs to station 41 and checks order, repeats, the
 * cap of 25 and the broadcasts. The favorites test checks matching across stations and the change
 * broadcasts. The listen helper records every intent its filter lets through on
 * LocalBroadcastManager. That delivery is queued on the main looper, so each test idles the looper
 * before counting.
 */
package com.quavaren.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What Recently Played shows: SongManager's history per station and its favorites.
 */
@RunWith(RobolectricTestRunner.class)
public class SongHistoryTest {

    @Test
    public void historyIsNewestFirstWithoutBackToBackRepeatsAndAtMost25() {
        Context context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter("com.quavaren.media.ACTION_PLAYLIST_CHANGED");
        // The playlist broadcasts carry a quavaren-playlist URI, and a filter without that data
        // scheme would match none of them.
        filter.addDataScheme("quavaren-playlist");
        List<Intent> heard = listen(context, filter);
        SongManager songManager = SongManager.getInstance(context);

        for (int i = 1; i <= 30; i++) {
            songManager.addToPlaylist(41, new Song("Artist " + i, "Song " + i, 41, "Station"));
        }
        // Song 30 again, right after itself: a back-to-back repeat, which must add neither an
        // entry nor a broadcast, so 31 calls give 30 broadcasts.
        songManager.addToPlaylist(41, new Song("Artist 30", "Song 30", 41, "Station"));
        shadowOf(Looper.getMainLooper()).idle();

        List<Song> history = songManager.getPlaylist(41);
        // 31 calls, less one repeat, give 30 songs; dropping the 5 oldest leaves Song 30 down to
        // Song 6.
        assertEquals(25, history.size());
        assertEquals("Song 30", history.get(0).getTitle());
        assertEquals("Song 6", history.get(24).getTitle());
        assertEquals(30, heard.size());
        // The station id travels as the scheme-specific part of the intent's data.
        assertEquals("41", heard.get(0).getData().getSchemeSpecificPart());
    }

    @Test
    public void aSongWithoutArtistReadsBackFromStorage() throws JSONException {
        Song song = new Song(null, "Station ID", 41, "Station");

        // toJson, then the JSON constructor, is the storage round trip; the null artist must come
        // back null.
        Song stored = new Song(song.toJson());

        assertNull(stored.getArtistName());
        assertEquals(song, stored);
    }

    @Test
    public void favoritesMatchByArtistAndTitleAndAreAnnounced() {
        Context context = RuntimeEnvironment.getApplication();
        List<Intent> heard = listen(context, new IntentFilter("com.quavaren.wallaby.ACTION_SONG_FAVORITES_CHANGED"));
        SongManager songManager = SongManager.getInstance(context);

        songManager.addFavorite(new Song("Artist", "Favorite", 41, "Station"));
        // Station id and name differ, yet it matches, so favorites compare only artist and title.
        assertTrue(songManager.isFavorite(new Song("Artist", "Favorite", 7, "Other station")));
        // Removal uses a new but equal Song, so it also goes by artist and title.
        songManager.removeFavorite(new Song("Artist", "Favorite", 41, "Station"));
        assertFalse(songManager.isFavorite(new Song("Artist", "Favorite", 41, "Station")));
        shadowOf(Looper.getMainLooper()).idle();
        // One broadcast each for the add and the remove; the isFavorite calls send none.
        assertEquals(2, heard.size());
    }

    private static List<Intent> listen(Context context, IntentFilter filter) {
        final List<Intent> heard = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                heard.add(intent);
            }
        }, filter);
        return heard;
    }
}
