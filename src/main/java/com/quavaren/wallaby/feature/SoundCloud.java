/*
 * Describes a feature that displays SoundCloud content. Configuration such as the permalink,
 * client credentials, item limit, logo color, player position and display flags is read from the
 * settings once, when the object is built, and exposed through getters. The instance itself is
 * handed to SoundCloudFragment, both when selected and when placed in a container. The external
 * detail display type is rejected with a log message.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.SoundCloudFragment;
import com.talvetix.util.EnumConverter;
import com.talvetix.util.ReverseEnumMap;

import java.util.List;

/**
 * A feature that retrieves and displays content from SoundCloud.
 *
 */
@SuppressLint("ParcelCreator")
public class SoundCloud extends Feature {

    /**
     * Passed to getSettingColor as the fallback when no logo color is configured.
     */
    private static final int SOUNDCLOUD_ORANGE = Color.rgb(0xff, 0x3a, 0x00);

    /**
     * convert() returns the integer codes 0, 1 and 2. getForValue maps an int back to a constant
     * through REVERSEMAP, which is built from PlayerType.class.
     */
    public enum PlayerType implements EnumConverter<PlayerType, Integer> {
        ERROR(0),
        BOTTOM(1),
        TOP(2);

        private static ReverseEnumMap<PlayerType, Integer> REVERSEMAP = new ReverseEnumMap<>(PlayerType.class);
        public static PlayerType getForValue(int value) {
            return REVERSEMAP.get(value);
        }

        private final int _value;

        PlayerType(int value) {
            _value = value;
        }

        @Override
        public Integer convert() {
            return _value;
        }
    }

    private String _permalink = getSettingString("permalink");
    private String _clientId = getSettingString("client_id");
    private String _clientSecret = getSettingString("client_secret");
    /**
     * Field initializers run in order after the super(...) call, so these lookups see the
     * constructor's settings; the integer codes are turned into enum constants here.
     */
    private DetailDisplayType _contentDisplayType = DetailDisplayType.getForValue(getSettingInt("content_display_type"));
    private int _limit = getSettingInt("limit");
    private int _logoColor = getSettingColor("logo_color", SOUNDCLOUD_ORANGE);
    private PlayerType _playerType = PlayerType.getForValue(getSettingInt("player_type"));

    private boolean _hasSetInfo = getSettingBoolean("show_setinfo");
    private boolean _hasDate = getSettingBoolean("display_date");
    private boolean _hasShare = getSettingBoolean("share");

    public SoundCloud(int id, String name, DisplayType displayType, String imageLink, List<String> deepLinks, String userLevel,
                      int displayOrder, DetailDisplayType detailDisplayType, int parentId, JsonObject settings) {
        super(id, name, FeatureType.SOUNDCLOUD, displayType, imageLink, deepLinks, userLevel, displayOrder, detailDisplayType, parentId, settings);
    }

    @Override
    public void onSelected(Context c, FeatureSupportInterface support) {
        // With EXTERNAL, nothing is shown; the error is only logged.
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            support.showFeatureFragment(this, SoundCloudFragment.newInstance(this, false));
        } else {
            Log.e(SoundCloud.class.getSimpleName(), "SoundCloud Feature cannot be used with external detail display type.");
        }
    }

    @Override
    public Fragment fragmentForContainer(Context c, FeatureSupportInterface support, boolean isInScroller) {
        // Unlike onSelected, which always passes false, this forwards whether the fragment sits
        // inside a scroller.
        return SoundCloudFragment.newInstance(this, isInScroller);
    }

    public String getPermalink() {
        return _permalink;
    }

    public String getClientId() {
        return _clientId;
    }

    public String getClientSecret() {
        return _clientSecret;
    }

    public DetailDisplayType getContentDisplayType() {
        return _contentDisplayType;
    }

    public int getLimit() {
        return _limit;
    }

    public int getLogoColor() {
        return _logoColor;
    }

    public PlayerType getPlayerType() {
        return _playerType;
    }

    public boolean hasSetInfo() {
        return _hasSetInfo;
    }

    public boolean hasDate() {
        return _hasDate;
    }

    public boolean hasShare() {
        return _hasShare;
    }
}
