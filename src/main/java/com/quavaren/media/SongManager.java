/*
 * Builds its playlists and favorites once, from the preference files, when the single instance is
 * created, sorting each playlist newest first and deleting entries that fail to parse. After that,
 * reads are served from memory. Adding to a playlist or changing favorites writes the affected
 * data back with apply and then sends a local broadcast, but only when something actually changed.
 */
package com.quavaren.media;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide store of recent songs per program key, persisted as JSON arrays in the "playlist"
 * preferences, and of the songs marked as favorites, persisted in the "song_favorites" preferences.
 */
public class SongManager {
    /**
     * volatile lets the double-checked getInstance see a fully built instance without locking on
     * every call.
     */
    private static volatile SongManager __instance;

    private final LocalBroadcastManager _broadcastManager;
    private final HashMap<String,ArrayList<Song>> _playlists;
    private final SharedPreferences _playlistPreferences;
    private final SharedPreferences _favoritePreferences;
    private final HashSet<Song> _favorites = new HashSet<>();

    /**
     * The first caller's context builds the single instance; contexts passed later are ignored.
     */
    public static SongManager getInstance(Context context) {
        if (__instance == null) {
            synchronized (SongManager.class) {
                if (__instance == null) {
                    __instance = new SongManager(context);
                }
            }
        }
        return __instance;
    }

    private SongManager(Context context) {
        _broadcastManager = LocalBroadcastManager.getInstance(context);
        _playlistPreferences = context.getSharedPreferences("playlist", Context.MODE_PRIVATE);
        final ArrayList<String> removals = new ArrayList<>();
        final Map<String, ?> items = _playlistPreferences.getAll();
        _playlists = new HashMap<>(items.size());
        // Each preference key is a program key that holds a JSON array of songs.
        for (String programName : items.keySet()) {
            final String itemJson = (String)items.get(programName);
            try {
                final JSONArray json = new JSONArray(itemJson);
                final ArrayList<Song> playlist = new ArrayList<>(json.length());
                for (int i = 0; i < json.length(); ++i) {
                    playlist.add(new Song(json.getJSONObject(i)));
                }
                Collections.sort(playlist);
                _playlists.put(programName, playlist);
            } catch (JSONException ex) {
                // Keys whose value fails to parse are collected and deleted once the loop ends, so
                // the bad data is not read again on the next load.
                removals.add(programName);
            }
        }
        if (removals.size() > 0) {
            final SharedPreferences.Editor editor = _playlistPreferences.edit();
            for (String programName : removals) {
                editor.remove(programName);
            }
            editor.apply();
        }
        _favoritePreferences = context.getSharedPreferences("song_favorites", Context.MODE_PRIVATE);
        // Keys are ignored on load: each value is one song's JSON, and malformed values are
        // skipped.
        for (Object favoriteJson : _favoritePreferences.getAll().values()) {
            try {
                _favorites.add(new Song(new JSONObject((String) favoriteJson)));
            } catch (JSONException ex) {
                // ignore
            }
        }
    } 

    public ArrayList<Song> getPlaylist(String programName) {
        // Returns the stored list itself, so callers see later additions; an unknown key gets a
        // new empty list that is not stored.
        if (_playlists.containsKey(programName))
            return _playlists.get(programName);
        else
            return new ArrayList<>(0);
    }

    public ArrayList<Song> getPlaylist(int streamId) {
        // A nonzero id is looked up under its decimal string key, so 7 becomes "7". Zero merges
        // every program's list into a new list sorted newest first.
        if (streamId != 0) return getPlaylist(String.valueOf(streamId));
        ArrayList<Song> retval = new ArrayList<>();
        for (ArrayList<Song> activityList : _playlists.values()) {
            retval.addAll(activityList);
        }
        Collections.sort(retval); // Sort by time played - descending
        return retval;
    }

    public void addToPlaylist(String programName, Song song) {
        ArrayList<Song> playlist = _playlists.get(programName);
        if (playlist == null) {
            playlist = new ArrayList<>(26);
            _playlists.put(programName, playlist);
        }
        // Skips the song when it equals the current head by artist and title, so repeated reports
        // of the same track add only one entry. A new song goes to the front and the list is cut
        // back to 25, so a 26th entry drops the one at index 25; the initial capacity of 26 leaves
        // room for that momentary extra.
        if (playlist.size() == 0 || !song.equals(playlist.get(0))) {
            playlist.add(0, song);
            while (playlist.size() > 25) playlist.remove(25);
            // The list is saved and broadcast only when it changed.
            savePlaylist(programName, playlist);
            Log.d(SongManager.class.getSimpleName(), "About to broadcast: "+Uri.fromParts("quavaren-playlist", programName, null));
            // The program key travels as the data URI, for example "quavaren-playlist:7", so
            // receivers can filter by program.
            _broadcastManager.sendBroadcast(new Intent("com.quavaren.media.ACTION_PLAYLIST_CHANGED",
                Uri.fromParts("quavaren-playlist", programName, null)));
        }
    }

    @SuppressWarnings({"unused", "WeakerAccess"})
    public void addToPlaylist(int streamId, Song song) {
        addToPlaylist(String.valueOf(streamId), song);
    }

    /**
     * Favorites match by artist and title, as Song.equals does.
     */
    public boolean isFavorite(Song song) {
        return _favorites.contains(song);
    }

    public void addFavorite(Song song) {
        // Preferences and the broadcast are touched only when the set actually changed, so adding
        // an existing favorite does nothing.
        if (_favorites.add(song)) {
            try {
                // The key is artist, newline, title, the same form removeFavorite builds; a null
                // artist or title becomes the text "null" in the key.
                _favoritePreferences.edit().putString(song.getArtistName() + "\n" + song.getTitle(),
                        song.toJson().toString()).apply();
            } catch (JSONException ex) {
                // ignore
            }
            _broadcastManager.sendBroadcast(new Intent("com.quavaren.wallaby.ACTION_SONG_FAVORITES_CHANGED"));
        }
    }

    public void removeFavorite(Song song) {
        if (_favorites.remove(song)) {
            _favoritePreferences.edit().remove(song.getArtistName() + "\n" + song.getTitle()).apply();
            _broadcastManager.sendBroadcast(new Intent("com.quavaren.wallaby.ACTION_SONG_FAVORITES_CHANGED"));
        }
    }

    private void savePlaylist(String programName, ArrayList<Song> playlist) {
        // Rewrites the whole list under its program key; a song whose toJson fails is left out
        // rather than aborting the save.
        final JSONArray json = new JSONArray();
        for (Song item : playlist) {
            try {
                json.put(item.toJson());
            } catch (JSONException ex) {
                // ignore
            }
        }
        _playlistPreferences.edit().putString(programName, json.toString()).apply();
    }


}
