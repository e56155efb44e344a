/*
 * Banner advertisement feature: the constructor reads the content display type, provider code,
 * provider-specific settings object, refresh rate and height, and BannerAdFragment reads them
 * through the getters. getAdUnit and getLink pick provider-specific values out of
 * provider_settings: an ad-unit id for GOOGLE and OPEN_X, and a filled-in link template for
 * LIVE_247.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.BannerAdFragment;
import com.talvetix.util.EnumConverter;
import com.talvetix.util.ReverseEnumMap;

import java.util.List;

@SuppressLint("ParcelCreator")
public class BannerAd extends Feature {

    /**
     * The provider codes 1 to 3 from the "provider" setting map to constants through REVERSEMAP,
     * keyed by each constant's convert() value.
     */
    public enum AdProvider  implements EnumConverter<AdProvider,Integer> {
        GOOGLE(1),
        OPEN_X(2),
        LIVE_247(3);

        public static AdProvider getForValue(int value) {
            return REVERSEMAP.get(value);
        }

        private static ReverseEnumMap<AdProvider,Integer> REVERSEMAP = new ReverseEnumMap<>(AdProvider.class);

        private final int _value;

        AdProvider(int value) {
            _value = value;
        }

        @Override
        public Integer convert() {
            return _value;
        }
    }

    /**
     * Decoded from "content_display_type", separately from the feature's own detail display type.
     */
    private DetailDisplayType _contentDisplayType;
    private AdProvider _adProvider;
    /**
     * Kept as raw JSON so getAdUnit and getLink can look up provider-specific keys on demand.
     */
    private JsonObject _providerSettings;
    private int _refreshRate;
    private int _height;

    public BannerAd(int id, String name, DisplayType displayType, String image, List<String> deepLinks, String userLevel, int order, DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        super(id, name, FeatureType.BANNER_AD, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
        _contentDisplayType = DetailDisplayType.getForValue(getSettingInt("content_display_type"));
        _adProvider = AdProvider.getForValue(getSettingInt("provider"));
        _providerSettings = getSettingObject("provider_settings");
        _refreshRate = getSettingInt("refresh_rate");
        _height = getSettingInt("height");
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface support) {
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            support.showFeatureFragment(this, BannerAdFragment.newInstance(this));
        } else {
            Log.e(BannerAd.class.getSimpleName(), "Banner Ad Feature cannot be used with external detail display type.");
        }
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface support, boolean isInScroller) {
        return BannerAdFragment.newInstance(this);
    }

    public DetailDisplayType getContentDisplayType() {
        return _contentDisplayType;
    }

    public AdProvider getAdProvider() {
        return _adProvider;
    }

    public int getRefreshRate() {
        return _refreshRate;
    }

    /**
     * The height is treated as density-independent and scaled by density, then truncated by the
     * int cast. For example, 50 becomes 100 at density 2.0 and 66 at 1.33 (from 66.5); with null
     * metrics the raw value is returned.
     */
    public int getHeight(DisplayMetrics displayMetrics) {
        return displayMetrics == null ? _height : (int) (_height * displayMetrics.density);
    }

    /**
     * GOOGLE and OPEN_X both read "ad_unit" from the provider settings; LIVE_247 gets null.
     */
    public String getAdUnit() {
        switch (_adProvider) {
            case GOOGLE:
                return getSettingString("ad_unit", _providerSettings);
            case OPEN_X:
                return getSettingString("ad_unit", _providerSettings);
            default:
                return null;
        }
    }

    /**
     * Fills the [randomNo], [ipaddress] and [simpleplatform] placeholders in the provider's
     * full_link, the last always with "Android". For example, "r=[randomNo]&p=[simpleplatform]"
     * with randomNo "42" becomes "r=42&p=Android". Providers other than LIVE_247 get null.
     */
    public String getLink(String randomNo, String ipAddress) {
        return _adProvider != AdProvider.LIVE_247 ? null :
                getSettingString("full_link", _providerSettings)
                        .replace("[randomNo]", randomNo)
                        .replace("[ipaddress]", ipAddress)
                        .replace("[simpleplatform]", "Android");
    }


}
