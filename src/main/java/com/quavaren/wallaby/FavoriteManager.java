/*
 * Keeps one in-memory set of favourites for each numeric id and mirrors it in a private
 * SharedPreferences file named after that id, where each entry maps an item id to the item's JSON
 * text. An instance holds either FeedItem or TimeItem favourites, chosen when getInstance first
 * builds it. Methods for the other kind return null or false. The constructor parses every stored
 * entry and deletes any that fail to parse. Each successful add or remove updates the map, writes
 * the change with apply, and sends a local broadcast whose action is built from the id.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.quavaren.wallaby.data.FeedItem;
import com.quavaren.wallaby.data.TimeItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteManager {

    /**
     * Listeners register for this action to hear about changes to one id's favourites; for
     * example, id 3 gives an action ending in _CHANGED_3, which is distinct from every other id.
     */
    public static String getIntentActionForId(int id) {
        return "com.quavaren.wallaby.ACTION_FAVORITES_CHANGED_" + id;
    }

    private static volatile HashMap<Integer, FavoriteManager> __instances = new HashMap<>();

    public static FavoriteManager getInstance(Context context, int id) {
        return getInstance(context, id, false);
    }

    /**
     * The second lookup inside the class lock keeps one instance per id. The isTimeFavorites flag
     * only matters on the first call for an id; later calls return the cached instance whatever
     * flag they pass.
     */
    public static FavoriteManager getInstance(Context context, int id, boolean isTimeFavorites) {
        FavoriteManager instance = __instances.get(id);
        if (instance == null) {
            synchronized (FavoriteManager.class) {
                instance = __instances.get(id);
                if (instance == null) {
                    instance = new FavoriteManager(context, id, isTimeFavorites);
                    __instances.put(id, instance);
                }
            }
        }
        return instance;
    }

    private final boolean _isTimeFavorites;
    private final LocalBroadcastManager _broadcastManager;
    private final Intent _broadcastIntent;
    private final SharedPreferences _sharedPreferences;

    /**
     * Exactly one of these maps is non-null, depending on _isTimeFavorites, and it is keyed by
     * item id, the same key used in the preferences file.
     */
    private final HashMap<String, FeedItem> _favorites;
    private final HashMap<String, TimeItem> _timeFavorites;

    private FavoriteManager(Context context, int id, boolean isTimeFavorites) {
        _isTimeFavorites = isTimeFavorites;
        _broadcastManager = LocalBroadcastManager.getInstance(context);
        _broadcastIntent = new Intent(getIntentActionForId(id));

        _sharedPreferences = context.getSharedPreferences("favorites_" + id, Context.MODE_PRIVATE);
        List<String> badEntries = new ArrayList<String>();
        Map<String, ?> all = _sharedPreferences.getAll();
        if (isTimeFavorites) {
            _favorites = null;
            _timeFavorites = new HashMap<String, TimeItem>(all.size());
            for (String key : all.keySet()) {
                String value = (String) all.get(key);
                try {
                    TimeItem item = new TimeItem(new JSONObject(value));
                    // The map key is the id parsed from the JSON, not the preference key, though
                    // the add methods write both with the same value.
                    _timeFavorites.put(item.getId(), item);
                } catch (JSONException e) {
                    badEntries.add(key);
                }
            }
        } else {
            _timeFavorites = null;
            _favorites = new HashMap<String, FeedItem>(all.size());
            for (String key : all.keySet()) {
                String value = (String) all.get(key);
                try {
                    FeedItem item = new FeedItem(new JSONObject(value));
                    _favorites.put(item.getId(), item);
                } catch (JSONException e) {
                    badEntries.add(key);
                }
            }
        }

        // Entries that failed to parse are removed in one batched edit after loading, so a later
        // load does not meet them again.
        if (badEntries.size() > 0) {
            SharedPreferences.Editor editor = _sharedPreferences.edit();
            for (String key : badEntries) {
                editor.remove(key);
            }
            editor.apply();
        }
    }

    /**
     * Builds a new list sorted by FeedItem's natural order, so callers can change it without
     * touching the map. It returns null on a TimeItem instance.
     */
    public List<FeedItem> getFavorites() {
        List<FeedItem> favorites = null;
        if (!_isTimeFavorites) {
            favorites = new ArrayList<FeedItem>(_favorites.values());
            Collections.sort(favorites);
        }
        return favorites;
    }

    public List<TimeItem> getTimeFavorites() {
        List<TimeItem> timeFavorites = null;
        if (_isTimeFavorites) {
            timeFavorites = new ArrayList<TimeItem>(_timeFavorites.values());
            Collections.sort(timeFavorites);
        }
        return timeFavorites;
    }

    public boolean isFavorite(FeedItem item) {
        return !_isTimeFavorites && _favorites.containsKey(item.getId());
    }

    public boolean isFavorite(TimeItem item) {
        return _isTimeFavorites && _timeFavorites.containsKey(item.getId());
    }

    /**
     * Adds only on a feed instance, only for an id not yet stored, and only if toJson gives
     * non-null. True means the map, the stored entry and the broadcast were all updated. A
     * duplicate id returns false and keeps the first item.
     */
    public boolean addFavorite(FeedItem item) {
        if (!_isTimeFavorites) {
            String itemId = item.getId();
            if (!_favorites.containsKey(itemId)) {
                JSONObject json = item.toJson();
                if (json != null) {
                    _favorites.put(itemId, item);
                    _sharedPreferences.edit().putString(itemId, json.toString()).apply();
                    _broadcastManager.sendBroadcast(_broadcastIntent);
                    return true;
                }
            }
        }
        return false;
    }

    public boolean addFavorite(TimeItem item) {
        if (_isTimeFavorites) {
            String itemId = item.getId();
            if (!_timeFavorites.containsKey(itemId)) {
                JSONObject json = item.toJson();
                if (json != null) {
                    _timeFavorites.put(itemId, item);
                    _sharedPreferences.edit().putString(itemId, json.toString()).apply();
                    _broadcastManager.sendBroadcast(_broadcastIntent);
                    return true;
                }
            }
        }
        return false;
    }

    public boolean removeFavorite(FeedItem item) {
        // The map removal doubles as the membership check, so removing an absent item writes
        // nothing and sends no broadcast.
        if (!_isTimeFavorites && _favorites.remove(item.getId()) != null) {
            _sharedPreferences.edit().remove(item.getId()).apply();
            _broadcastManager.sendBroadcast(_broadcastIntent);
            return true;
        }
        return false;
    }

    public boolean removeFavorite(TimeItem item) {
        if (_isTimeFavorites && _timeFavorites.remove(item.getId()) != null) {
            _sharedPreferences.edit().remove(item.getId()).apply();
            _broadcastManager.sendBroadcast(_broadcastIntent);
            return true;
        }
        return false;
    }

}
