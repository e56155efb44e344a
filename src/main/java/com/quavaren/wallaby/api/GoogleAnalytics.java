/*
 * Holds the Google Analytics id and exception flag from settings, and keeps the user's opt-out
 * choice in shared preferences while also passing it to the Google Analytics SDK.
 */
package com.quavaren.wallaby.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;

public class GoogleAnalytics extends Api {
  /**
   * Stores the opt-out rather than the enabled state, so a missing key reads as false and
   * analytics counts as enabled.
   */
  private static final String GOOGLE_ANALYTICS_OPTED_OUT_KEY = "com.quavaren.wallaby.GOOGLE_ANALYTICS_OPT_OUT";

  public static boolean isGoogleAnalyticsEnabled(SharedPreferences mainSharedPreferences) {
    return !mainSharedPreferences.getBoolean(GOOGLE_ANALYTICS_OPTED_OUT_KEY, false);
  }

  public static void setGoogleAnalyticsEnabled(Context context,
                                               SharedPreferences mainSharedPreferences,
                                               boolean isEnabled) {
    // apply() saves asynchronously, while the SDK opt-out below takes effect at once.
    mainSharedPreferences.edit()
        .putBoolean(GOOGLE_ANALYTICS_OPTED_OUT_KEY, !isEnabled)
        .apply();
    com.google.android.gms.analytics.GoogleAnalytics.getInstance(context)
        .setAppOptOut(!isEnabled);
  }

  private final String _id;
  private final boolean _trackExceptions;

  public GoogleAnalytics(JsonObject settings) {
    super(ApiType.GOOGLE_ANALYTICS, settings);

    _id = getSettingString("id");
    _trackExceptions = getSettingsBoolean("exceptions", false);
  }

  public String getId() {
    return _id;
  }
}
