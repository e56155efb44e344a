/*
 * Checks FavoriteManager for id 7, which stores its favourites in the SharedPreferences file
 * "favorites_7". An entry that is not JSON is dropped when the manager loads. Adding the same item
 * twice succeeds only once and is broadcast once on the id's action. Removing the item clears it.
 */
package com.quavaren.wallaby;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.quavaren.wallaby.data.FeedItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FavoriteManagerTest {

    @Test
    public void favoritesAreKeptBroadcastAndBadEntriesDropped() {
        Context context = RuntimeEnvironment.getApplication();
        // Seeded before getInstance so the manager meets the bad entry when it loads; commit
        // writes synchronously.
        context.getSharedPreferences("favorites_7", Context.MODE_PRIVATE).edit()
                .putString("broken", "not json").commit();
        final List<Intent> heard = new ArrayList<>();
        // Registered before any add so the first broadcast is caught.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                heard.add(intent);
            }
        }, new IntentFilter(FavoriteManager.getIntentActionForId(7)));

        FavoriteManager favorites = FavoriteManager.getInstance(context, 7);
        FeedItem item = new FeedItem("a1", "Title", "http://localhost/a1", null, null, null, null, null, null);
        assertTrue(favorites.addFavorite(item));
        // The duplicate add returns false, and the single-broadcast check below shows it sends
        // nothing.
        assertFalse("added twice", favorites.addFavorite(item));

        // LocalBroadcastManager delivers on the main looper, so broadcasts arrive only after
        // idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(favorites.isFavorite(item));
        assertEquals(1, favorites.getFavorites().size());
        assertEquals(1, heard.size());
        // The bad entry is removed from the preferences file itself, not just skipped.
        assertFalse(context.getSharedPreferences("favorites_7", Context.MODE_PRIVATE).contains("broken"));
        assertTrue(favorites.removeFavorite(item));
        assertFalse(favorites.isFavorite(item));
    }
}
