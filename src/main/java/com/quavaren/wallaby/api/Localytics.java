/*
 * Holds the Localytics key and timeout from settings, and stores the user's push choice in shared
 * preferences while also passing it to the Localytics SDK.
 */
package com.quavaren.wallaby.api;

import android.content.SharedPreferences;

import com.google.gson.JsonObject;

public class Localytics extends Api {
  /** The stored flag is true when push is disabled; a missing key means push is enabled. */
  private static final String LOCALYTICS_PUSH_DISABLED_KEY = "com.quavaren.wallaby.LOCALYTICS_PUSH_DISABLED";

  public static boolean isLocalyticsPushEnabled(SharedPreferences mainSharedPreferences) {
    return !mainSharedPreferences.getBoolean(LOCALYTICS_PUSH_DISABLED_KEY, false);
  }

  /**
   * Persists the inverse of isEnabled, then tells the SDK to disable notifications by that same
   * inverted value.
   */
  public static void setLocalyticsPushEnabled(SharedPreferences mainSharedPreferences, boolean isEnabled) {
    mainSharedPreferences.edit()
        .putBoolean(LOCALYTICS_PUSH_DISABLED_KEY, !isEnabled)
        .apply();
    com.localytics.android.Localytics.setNotificationsDisabled(!isEnabled);
  }

  private final String _key;
  private final int _timeout;

  public Localytics(JsonObject settings) {
    super(ApiType.LOCALYTICS, settings);

    _key = getSettingString("key");
    // A missing timeout key yields 0.
    _timeout = getSettingsInt("timeout");
  }

  public String getKey() {
    return _key;
  }

  public int getTimeout() {
    return _timeout;
  }

}
