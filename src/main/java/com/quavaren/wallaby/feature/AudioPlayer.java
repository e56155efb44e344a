/*
 * Configures an audio stream player feature from its settings JSON and hands the result to
 * AudioPlayerFragment, which is shown when the feature is selected or embedded in a container. The
 * constructor reads the player size, toggles, play-button alignment, album-art background color,
 * buttons and streams once, and the getters return those fields, including the lists themselves.
 * Static helpers read and write the user's playback preferences (autostart, remember last stream,
 * stream quality) in a SharedPreferences the caller supplies. The defaults are autostart allowed,
 * last stream remembered and DEFAULT quality.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quavaren.wallaby.AudioPlayerFragment;
import com.quavaren.wallaby.data.Stream;
import com.talvetix.util.EnumConverter;
import com.talvetix.util.ReverseEnumMap;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ParcelCreator")
public class AudioPlayer extends Feature {

    /**
     * The integers 0 to 8 from the "size" setting map to these layout variants through REVERSEMAP,
     * which is keyed by each constant's convert() value.
     */
    public enum PlayerSize implements EnumConverter<PlayerSize,Integer> {
        SMALL(0),
        SMALL_WITH_BUTTONS(1),
        SMALL_WITH_ALBUM_ART(2),
        MEDIUM_WITH_ALBUM_ART(3),
        LARGE_WITH_ALBUM_ART(4),
        MEDIUM_WITH_ALBUM_ART_ON_TOP(5),
        LARGE_WITH_ALBUM_ART_ON_TOP(6),
        MEDIUM_NO_ALBUM_ART(7),
        LARGE_NO_ALBUM_ART(8);

        public static PlayerSize getForValue(int value) {
            return REVERSEMAP.get(value);
        }

        /**
         * Enum constants are initialised before later static fields, so every constant exists by
         * the time this map is built.
         */
        private static ReverseEnumMap<PlayerSize,Integer> REVERSEMAP = new ReverseEnumMap<>(PlayerSize.class);

        private final int _value;

        PlayerSize(int value) {
            _value = value;
        }

        @Override
        public Integer convert() {
            return _value;
        }
    }

    /**
     * Stored in preferences by name. Renaming a constant makes valueOf in getStreamQuality throw
     * IllegalArgumentException for values saved under the old name.
     */
    public enum StreamQuality { DEFAULT, LOW, HIGH };

    /**
     * Returns true when the preference has never been written.
     */
    public static boolean isAutostartAllowed(SharedPreferences mainSharedPreferences) {
        return mainSharedPreferences.getBoolean("com.quavaren.wallaby.ALLOW_AUTOSTART", true);
    }

    public static void setAutostartAllowed(SharedPreferences mainSharedPreferences, boolean isAllowed) {
        mainSharedPreferences.edit().putBoolean("com.quavaren.wallaby.ALLOW_AUTOSTART", isAllowed).apply();
    }

    public static boolean isRememberLastStreamEnabled(SharedPreferences mainSharedPreferences) {
        return mainSharedPreferences.getBoolean("com.quavaren.wallaby.SAVE_LAST_STREAM", true);
    }

    public static void setRememberLastStreamEnabled(SharedPreferences mainSharedPreferences, boolean isEnabled) {
        mainSharedPreferences.edit().putBoolean("com.quavaren.wallaby.SAVE_LAST_STREAM", isEnabled).apply();
    }

    /**
     * A missing key yields DEFAULT; a stored string must match a constant name exactly.
     */
    public static StreamQuality getStreamQuality(SharedPreferences mainSharedPreferences) {
        return StreamQuality.valueOf(mainSharedPreferences.getString("com.quavaren.wallaby.STREAM_QUALITY", StreamQuality.DEFAULT.name()));
    }

    /**
     * apply() writes to disk asynchronously, but the in-memory preferences update at once, so an
     * immediate getStreamQuality sees the new value.
     */
    public static void setStreamQuality(SharedPreferences mainSharedPreferences, StreamQuality quality) {
        mainSharedPreferences.edit().putString("com.quavaren.wallaby.STREAM_QUALITY", quality.name()).apply();
    }

    private PlayerSize _playerSize;
    private boolean _hasFavorite;
    private boolean _hasShare;
    private boolean _isAutoplay;
    private boolean _isPlayButtonCentered;
    private int _albumArtBackgroundColor;
    private ArrayList<AudioPlayerButton> _buttons;
    private ArrayList<Stream> _streams;

    public AudioPlayer(int id, String name, DisplayType displayType, String image, List<String> deepLinks, String userLevel, int order, Feature.DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        super(id, name, FeatureType.AUDIO_PLAYER, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
        _playerSize = PlayerSize.getForValue(getSettingInt("size"));
        _hasFavorite = getSettingBoolean("favorite");
        _hasShare = getSettingBoolean("share");
        _isAutoplay = getSettingBoolean("autoplay");
        // Only the exact string "center" centers the play button; a missing or different value
        // leaves it false.
        _isPlayButtonCentered = "center".equals(getSettingString("play_align"));
        // The feature's background color is passed as the fallback for a missing art_back_color.
        _albumArtBackgroundColor = getSettingColor("art_back_color", getColors().getBackground());
        final JsonArray buttons = getSettingArray("buttons");
        if (buttons != null) {
            _buttons = new ArrayList<>(buttons.size());
            for (JsonElement buttonElement: buttons) {
                final JsonObject buttonObject = buttonElement.getAsJsonObject();
                // Every button object must have "type", while "icon" defaults to 1. Buttons of
                // type 2 are dropped, so getButtons never holds one; for example,
                // [{type:1},{type:2,icon:3}] gives a single button with type 1 and icon 1.
                final AudioPlayerButton button = new AudioPlayerButton(buttonObject.get("type").getAsInt(),
                        buttonObject.has("icon") ? buttonObject.get("icon").getAsInt() : 1);
                if (button.type != 2) {
                    _buttons.add(button);
                }
            }
        } else {
            // An absent array gives an empty list, so getButtons never returns null; streams are
            // handled the same way below.
            _buttons = new ArrayList<>(0);
        }
        final JsonArray streams = getSettingArray("streams");
        if (streams != null) {
            _streams = new ArrayList<>(streams.size());
            for (JsonElement streamElement: streams) {
                _streams.add(new Stream(streamElement.getAsJsonObject()));
            }
        } else {
            _streams = new ArrayList<>(0);
        }
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface support) {
        // With EXTERNAL detail display, selecting the feature only logs an error.
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            support.showFeatureFragment(this, AudioPlayerFragment.newInstance(this));
        } else {
            Log.e(AudioPlayer.class.getSimpleName(), "Audio Stream Player Feature cannot be used with external detail display type.");
        }
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface support, boolean isInScroller) {
        return AudioPlayerFragment.newInstance(this);
    }

    public PlayerSize getPlayerSize() {
        return _playerSize;
    }

    public boolean hasFavorite() {
        return _hasFavorite;
    }

    public boolean hasShare() {
        return _hasShare;
    }

    public boolean isAutoplay() {
        return _isAutoplay;
    }
    public boolean isPlayButtonCentered() {
        return _isPlayButtonCentered;
    }

    public int getAlbumArtBackgroundColor() {
        return _albumArtBackgroundColor;
    }

    /**
     * Returns the internal list, so changes a caller makes are seen by everyone using this
     * feature.
     */
    public ArrayList<AudioPlayerButton> getButtons() {
        return _buttons;
    }

    public ArrayList<Stream> getStreams() {
        return _streams;
    }

    /**
     * The constructor is private, so only AudioPlayer creates buttons, while the final fields stay
     * public for the fragment to read.
     */
    public static class AudioPlayerButton {
        public final int type;
        public final int icon;

        private AudioPlayerButton(int type, int icon) {
            this.type = type;
            this.icon = icon;
        }
    }
}
