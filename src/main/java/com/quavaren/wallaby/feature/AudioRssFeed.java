/*
 * RSS feed variant whose content fragment is an AudioRssFeedFragment; it adds an audio player type
 * and a flag for leaving the feed out of automatic handling. On the first getPlayerType call, the
 * player type is read from the nested "audio_options" object and cached; a missing object gives
 * ERROR. Static helpers hold the user's audio auto-play preference, which is off until set.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.AudioRssFeedFragment;
import com.talvetix.util.EnumConverter;
import com.talvetix.util.ReverseEnumMap;

import java.util.List;

@SuppressLint("ParcelCreator")
public class AudioRssFeed extends RssFeed {

    /**
     * The integers of "player_type" map to constants through REVERSEMAP; 0 is ERROR, which is also
     * the fallback when the options object is missing.
     */
    public enum PlayerType implements EnumConverter<PlayerType,Integer> {
        ERROR(0), FULLSCREEN(1), TOP(2), BOTTOM(3);

        public static PlayerType getForValue(int value) {
            return REVERSEMAP.get(value);
        }

        private static ReverseEnumMap<PlayerType,Integer> REVERSEMAP = new ReverseEnumMap<>(PlayerType.class);

        private final int _value;

        PlayerType(int value) {
            _value = value;
        }

        @Override
        public Integer convert() {
            return _value;
        }
    }

    /**
     * Defaults to false, unlike AudioPlayer's autostart preference, which defaults to true.
     */
    public static boolean isAudioAutoPlayEnabled(SharedPreferences mainSharedPreferences) {
        return mainSharedPreferences.getBoolean("com.quavaren.wallaby.AUDIO_AUTO_PLAY", false);
    }

    public static void setAudioAutoPlayEnabled(SharedPreferences mainSharedPreferences, boolean isEnabled) {
        mainSharedPreferences.edit().putBoolean("com.quavaren.wallaby.AUDIO_AUTO_PLAY", isEnabled).apply();
    }

    protected PlayerType _playerType;
    protected boolean _excludeFromAuto;

    public AudioRssFeed(int id, String name, DisplayType displayType, String image, List<String> deepLinks, String userLevel, int order, DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        super(id, name, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
        // False when the key is absent.
        _excludeFromAuto = getSettingBoolean("exclude_from_auto", false);
    }

    @Override
    protected Fragment createContentFragment(boolean isInScroller) {
        return AudioRssFeedFragment.newInstance(this, isInScroller);
    }

    /**
     * The value is computed lazily and cached in _playerType. "player_type" is read from inside
     * audio_options rather than from the top-level settings.
     */
    public PlayerType getPlayerType() {
        if (_playerType == null) {
            JsonObject audioOptions = getSettingObject("audio_options");
            if (audioOptions != null) {
                _playerType = PlayerType.getForValue(getSettingInt("player_type", audioOptions));
            } else {
                _playerType = PlayerType.ERROR;
            }
        }
        return _playerType;
    }

    public boolean excludeFromAuto() {
        return _excludeFromAuto;
    }
}
