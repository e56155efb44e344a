/*
 * Reads the Auth0 client id, domain and launch flag from the entry's settings object once, at
 * construction, and hands them to a new Auth0Client on each getClient call.
 */
package com.quavaren.wallaby.api;

import android.support.v4.app.FragmentActivity;

import com.google.gson.JsonObject;
import com.quavaren.registration.Auth0Client;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.registration.RegistrationFeatureProvider;
import com.quavaren.wallaby.feature.Registration;

public class Auth0 extends Api implements RegistrationApi {
  private final String _clientId;
  private final String _domain;
  private final boolean _showOnLaunch;

  public Auth0(JsonObject settings) {
    super(ApiType.AUTH0, settings);

    _clientId = getSettingString("client_id");
    _domain = getSettingString("domain");
    // A missing show_on_launch key yields true, so the client shows on launch unless the settings
    // turn it off.
    _showOnLaunch = getSettingsBoolean("show_on_launch", true);
  }

  @Override
  public RegistrationClient getClient(FragmentActivity activity,
                                      RegistrationFeatureProvider provider,
                                      Registration feature) {
    return new Auth0Client(activity, provider, feature, _clientId, _domain, "Username-Password-Authentication", _showOnLaunch);
  }
}
