/*
 * Reads the Gigya key, secret, data center, redirect and launch flag from the settings object at
 * construction, and passes them to a new GigyaClient on each getClient call.
 */
package com.quavaren.wallaby.api;

import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.quavaren.registration.GigyaClient;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.registration.RegistrationFeatureProvider;
import com.quavaren.wallaby.feature.Registration;

public class Gigya extends Api implements RegistrationApi {
  private final String _key;
  private final String _secret;
  private final String _dataCenter;
  private final String _redirect;
  private final boolean _showOnLaunch;


  public Gigya(JsonObject settings) {
    super(ApiType.GIGYA, settings);

    _key = getSettingString("api_key");
    _secret = getSettingString("api_secret");

    String dc = getSettingString("data_center");
    // TextUtils.isEmpty treats both a missing key (null) and an empty string as absent, so either
    // case falls back to the us1 data center.
    if (TextUtils.isEmpty(dc)) {
      dc = "us1";
    }
    _dataCenter = dc;

    _redirect = getSettingString("redirect");

    // Defaults to true when the key is absent.
    _showOnLaunch = getSettingsBoolean("show_on_launch", true);
  }

  @Override
  public RegistrationClient getClient(FragmentActivity activity,
                                      RegistrationFeatureProvider provider,
                                      Registration feature) {
    return new GigyaClient(activity, provider, feature, _key, _secret, _dataCenter, _redirect, _showOnLaunch);
  }
}
