/*
 * Defines the app-settings feature: the kinds of user setting it can show, a local-broadcast
 * protocol for announcing a setting's new value, and the list of settings this instance offers. A
 * change goes out through broadcastSettingChange as an intent that carries the change action, a
 * MIME type naming the setting and a "wbsetting:" URI holding the value. Receivers subscribe
 * through the two register methods and decode with the getter helpers, which all build the same
 * lower-cased type string. The constructor turns flags in the settings JSON into the configurable
 * entries, and getSettingsList adds the entries that depend on push and analytics APIs on its
 * first call. Selecting or embedding the feature shows an AppSettingsFragment built for this
 * instance.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.AppSettingsFragment;
import com.quavaren.wallaby.R;
import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.api.UrbanAirship;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@SuppressLint("ParcelCreator")
public class AppSettings extends Feature {

    private static final String TAG = AppSettings.class.getSimpleName();

    /**
     * Each constant carries string resource ids for its label and description, and a flag that is
     * true only for plain on/off toggles. The constant's name, lower-cased, is also the MIME
     * subtype of its change broadcast, so renaming a constant changes what receivers must match.
     */
    public enum SettingType {

        PUSH_NOTIFICATIONS(R.string.feature_app_settings_name_push_notifications, R.string.feature_app_settings_description_push_notifications, true),
        PUSH_SUBSCRIPTIONS(R.string.feature_app_settings_name_push_subscriptions, R.string.feature_app_settings_description_push_subscriptions, false),
        WEATHER(R.string.feature_app_settings_name_weather, R.string.feature_app_settings_description_weather, true),
        WEATHER_UNIT(R.string.feature_app_settings_name_weather_unit, R.string.feature_app_settings_description_weather_unit, false),
        AUTOSTART(R.string.feature_app_settings_name_autostart, R.string.feature_app_settings_description_autostart, true),
        REMEMBER_LAST_STREAM(R.string.feature_app_settings_name_remember_last_stream, R.string.feature_app_settings_description_remember_last_stream, true),
        AUTOPLAY_AUDIO(R.string.feature_app_settings_name_autoplay_audio, R.string.feature_app_settings_description_autoplay_audio, true),
        AUTOPLAY_VIDEO(R.string.feature_app_settings_name_autoplay_video, R.string.feature_app_settings_description_autoplay_video, true),
        PLAYBACK_QUALITY(R.string.feature_app_settings_name_playback_quality, R.string.feature_app_settings_description_playback_quality, false),
        QUANTCAST_PRIVACY(R.string.feature_app_settings_name_quantcast_privacy, R.string.feature_app_settings_description_quantcast_privacy, false),
        GOOGLE_PRIVACY(R.string.feature_app_settings_name_google_privacy, R.string.feature_app_settings_description_google_privacy, true),
        NIELSEN_OPT_OUT(R.string.feature_app_settings_name_nielsen, R.string.feature_app_settings_description_nielsen, false);

        private final int _nameId;
        private final int _descriptionId;
        private final boolean _isOnOff;

        SettingType(int nameId, int descriptionId, boolean isOnOff) {
            _nameId = nameId;
            _descriptionId = descriptionId;
            _isOnOff = isOnOff;
        }

        public int getNameId() {
            return _nameId;
        }

        public int getDescriptionId() {
            return _descriptionId;
        }

        public boolean isOnOff() {
            return _isOnOff;
        }
    }

    /**
     * Boolean settings travel as the strings "on" and "off". The readers below treat only "on" as
     * true, so any other value decodes as false.
     */
    public static void broadcastSettingChange(Context context, SettingType setting, boolean newValue) {
        broadcastSettingChange(context, setting, newValue ? "on" : "off");
    }

    /**
     * The broadcast goes through the process-wide LocalBroadcastManager, so only receivers
     * registered with that manager, such as those added by the register methods below, see it.
     */
    public static void broadcastSettingChange(Context context, SettingType setting, String value) {
        final Intent intent = new Intent("com.quavaren.wallaby.SETTING_CHANGE");
        // The value rides in the scheme-specific part of a "wbsetting:" URI and the setting name
        // in the MIME subtype, so receivers can filter on either; for example PLAYBACK_QUALITY
        // with "HIGH" becomes type "vnd.quavaren.wbsetting/playback_quality" and data
        // "wbsetting:HIGH".
        intent.setDataAndType(Uri.parse("wbsetting:"+value), "vnd.quavaren.wbsetting/" + setting.name().toLowerCase(Locale.US));
        Log.d(TAG, "broadcastSettingChange: " + intent.getAction() + " " + intent.getType() + " " + intent.getDataString());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Returns a value only when the intent has the change action and its type names exactly this
     * setting; otherwise, or when the intent has no data, it returns null. For example, a WEATHER
     * broadcast queried for AUTOSTART gives null.
     */
    public static String getBroadcastValueForSetting(SettingType setting, Intent intent) {
        if ("com.quavaren.wallaby.SETTING_CHANGE".equals(intent.getAction())
                && ("vnd.quavaren.wbsetting/" + setting.name().toLowerCase(Locale.US)).equals(intent.getType())) {
            final Uri uri = intent.getData();
            if (uri != null) {
                return uri.getSchemeSpecificPart();
            }
        }
        return null;
    }

    /**
     * Three-way result: null when the intent is not a change for this setting, true for "on", and
     * false for any other value, including "off".
     */
    public static Boolean getBooleanBroadcastValueForSetting(SettingType setting, Intent intent) {
        final String value = getBroadcastValueForSetting(setting, intent);
        return value != null ? "on".equals(value): null;
    }

    /**
     * Recovers which setting a change broadcast names, so one receiver registered for several
     * settings can branch on it; the result is null when the action differs or the intent has no
     * type.
     */
    public static SettingType getSettingTypeFromBroadcast(Intent intent) {
        SettingType result = null;
        if ("com.quavaren.wallaby.SETTING_CHANGE".equals(intent.getAction())) {
            final String dataType = intent.getType();
            if (dataType != null) {
                try {
                    // Strips the fixed prefix and upper-cases the rest to recover the enum name,
                    // e.g. "vnd.quavaren.wbsetting/weather_unit" gives WEATHER_UNIT. A type without
                    // the prefix but at least as long is cut blindly, and an unknown name is
                    // logged and yields null.
                    result = SettingType.valueOf(dataType.substring("vnd.quavaren.wbsetting/".length()).toUpperCase(Locale.US));
                } catch (IllegalArgumentException e) {
                    Log.e(AppSettings.class.getSimpleName(), "Got bad MIME type: " + dataType, e);
                }
            }
        }
        return result;
    }

    /**
     * Unlike getBroadcastValueForSetting, this checks only the action and not which setting
     * changed, so a receiver listening for several settings pairs it with
     * getSettingTypeFromBroadcast.
     */
    public static String getStringValueFromBroadcast(Intent intent) {
        String result = null;
        if ("com.quavaren.wallaby.SETTING_CHANGE".equals(intent.getAction())) {
            final Uri uri = intent.getData();
            if (uri != null) {
                result = uri.getSchemeSpecificPart();
            }
        }
        return result;
    }

    /**
     * Decodes values the same three-way way as getBooleanBroadcastValueForSetting, but without
     * checking the setting.
     */
    public static Boolean getBooleanValueFromBroadcast(Intent intent) {
        final String value = getStringValueFromBroadcast(intent);
        return value != null ? "on".equals(value): null;
    }

    public static void registerSettingChangeReceiverForSetting(Context context, SettingType setting, BroadcastReceiver receiver) {
        try {
            final IntentFilter filter = new IntentFilter("com.quavaren.wallaby.SETTING_CHANGE",
                    "vnd.quavaren.wbsetting/" + (setting == null ? "*" : setting.name().toLowerCase(Locale.US)));
            filter.addDataScheme("wbsetting");
            Log.d(TAG, "registerSettingChangeReceiver: " + filter.getAction(0) + " " + filter.getDataType(0) + " " + filter.getDataScheme(0));
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            Log.e(TAG, "Bad MIME Type: vnd.quavaren.wbsetting/" + (setting == null ? "*" : setting.name().toLowerCase(Locale.US)), e);
        }
    }

    /**
     * Each listed setting adds one data type, so the receiver hears changes to any of them. An
     * explicit null array registers the wildcard for all settings, while an empty array adds no
     * data type at all.
     */
    public static void registerSettingChangeReceiverForSettings(Context context, BroadcastReceiver receiver, SettingType... settings) {
        try {
            final IntentFilter filter = new IntentFilter("com.quavaren.wallaby.SETTING_CHANGE");
            Log.d(TAG, "registerSettingChangeReceiver action: com.quavaren.wallaby.SETTING_CHANGE");
            if (settings == null) {
                filter.addDataType("vnd.quavaren.wbsetting/*");
                Log.d(TAG, "registerSettingChangeReceiver dataType: vnd.quavaren.wbsetting/*");
            } else for (SettingType setting: settings) {
                filter.addDataType("vnd.quavaren.wbsetting/" + setting.name().toLowerCase(Locale.US));
                Log.d(TAG, "registerSettingChangeReceiver dataType: vnd.quavaren.wbsetting/" + setting.name().toLowerCase(Locale.US));
            }
            filter.addDataScheme("wbsetting");
            Log.d(TAG, "registerSettingChangeReceiver dataScheme: wbsetting");
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            Log.e(TAG, "Bad MIME Type while registering change receiver: " + e.getMessage(), e);
        }
    }

    /**
     * Flags read once from the settings JSON. Credits and version are exposed only through their
     * getters; the others decide which SettingType entries the constructor lists.
     */
    private boolean _hasCredits;
    private boolean _hasVersion;
    private boolean _hasWeather;
    private boolean _hasWeatherUnit;
    private boolean _hasAutostart;
    private boolean _hasRememberLastStream;
    private boolean _hasAutoplayAudio;
    private boolean _hasAutoplayVideo;
    private boolean _hasPlaybackQuality;
    /**
     * Guards getSettingsList so the API-dependent entries are inserted on the first call only.
     */
    private boolean _addedStaticSettings = false;
    /**
     * Ordered entries shown to the user. getSettingsList returns this list itself, not a copy, so
     * every caller shares it.
     */
    private List<SettingType> _allSettings;

    public AppSettings(int id, String name, DisplayType displayType, String image, List<String> deepLinks, String userLevel, int order, DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
        super(id, name, FeatureType.APP_SETTINGS, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
        _hasCredits = getSettingBoolean("quavaren_credits");
        _hasVersion = getSettingBoolean("versioning");
        _hasWeather = getSettingBoolean("weather");
        _hasWeatherUnit = getSettingBoolean("weather_unit");
        _hasAutostart = getSettingBoolean("autostart");
        _hasRememberLastStream = getSettingBoolean("remember_last");
        _hasAutoplayAudio = getSettingBoolean("autoplay_audio");
        _hasAutoplayVideo = getSettingBoolean("autoplay_video");
        _hasPlaybackQuality = getSettingBoolean("playback_quality");
        // The JSON entry count is only a capacity hint; the list starts empty.
        _allSettings = new ArrayList<>(_settings.entrySet().size());
        // WEATHER_UNIT is listed only when WEATHER is also enabled, directly after it; a
        // weather_unit flag on its own adds nothing.
        if (_hasWeather) {
            _allSettings.add(SettingType.WEATHER);
            if (_hasWeatherUnit) {
                _allSettings.add(SettingType.WEATHER_UNIT);
            }
        }
        if (_hasAutostart) {
            _allSettings.add(SettingType.AUTOSTART);
        }
        if (_hasRememberLastStream) {
            _allSettings.add(SettingType.REMEMBER_LAST_STREAM);
        }
        if (_hasAutoplayAudio) {
            _allSettings.add(SettingType.AUTOPLAY_AUDIO);
        }
        if (_hasAutoplayVideo) {
            _allSettings.add(SettingType.AUTOPLAY_VIDEO);
        }
        if (_hasPlaybackQuality) {
            _allSettings.add(SettingType.PLAYBACK_QUALITY);
        }
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface support) {
        // With EXTERNAL detail display, selecting the feature only logs an error and shows
        // nothing.
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            support.showFeatureFragment(this, AppSettingsFragment.newInstance(this));
        } else {
            Log.e(AppSettings.class.getSimpleName(), "App Settings Feature cannot be used with external detail display type.");
        }
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface support, boolean isInScroller) {
        return AppSettingsFragment.newInstance(this);
    }

    public boolean hasCredits() {
        return _hasCredits;
    }

    public boolean hasVersion() {
        return _hasVersion;
    }

    /**
     * The support object is consulted only on the first call; later calls return the cached list
     * even if given a different support. Example: with push messaging and tags, a GOOGLE_ANALYTICS
     * API, and a feature flagged for weather and autostart, the result is PUSH_NOTIFICATIONS,
     * PUSH_SUBSCRIPTIONS, WEATHER, AUTOSTART, GOOGLE_PRIVACY.
     */
    public List<SettingType> getSettingsList(FeatureSupportInterface support) {
        if (!_addedStaticSettings) {
            if (support.hasPushMessaging()) {
                // Push entries go at the front, ahead of the constructor's entries, while the
                // privacy entries below are appended at the end.
                _allSettings.add(0, SettingType.PUSH_NOTIFICATIONS);
                final Api api = support.getApiOfType(Api.ApiType.URBAN_AIRSHIP);
                // The API returned for this type is cast to its concrete class to ask whether it
                // has tags. Only then does the subscriptions entry go in, at index 1, right after
                // notifications.
                if (api != null && ((UrbanAirship) api).hasTags()) {
                    _allSettings.add(1, SettingType.PUSH_SUBSCRIPTIONS);
                }
            }
            if (support.getApiOfType(Api.ApiType.QUANTCAST) != null) {
                _allSettings.add(SettingType.QUANTCAST_PRIVACY);
            }
            if (support.getApiOfType(Api.ApiType.GOOGLE_ANALYTICS) != null) {
                _allSettings.add(SettingType.GOOGLE_PRIVACY);
            }
            if (support.getApiOfType(Api.ApiType.NIELSEN) != null) {
                _allSettings.add(SettingType.NIELSEN_OPT_OUT);
            }
            // Set only after all insertions, so repeated calls never add the same entries twice.
            _addedStaticSettings = true;
        }
        return _allSettings;
    }
}
