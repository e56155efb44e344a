/*
 * Reads the Triton partner name, secret, site id and launch flag from settings at construction,
 * and passes them to a new TritonClient on each getClient call.
 */
package com.quavaren.wallaby.api;

import android.support.v4.app.FragmentActivity;

import com.google.gson.JsonObject;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.registration.RegistrationFeatureProvider;
import com.quavaren.registration.TritonClient;
import com.quavaren.wallaby.feature.Registration;

public class TritonLoyalty extends Api implements RegistrationApi {
  private final String _partnerName;
  private final String _secret;
  private final String _siteId;
  private final boolean _showOnLaunch;

  public TritonLoyalty(JsonObject settings) {
    super(ApiType.TRITON_LOYALTY, settings);

    _partnerName = getSettingString("partner_name");
    _secret = getSettingString("secret");
    _siteId = getSettingString("site_id");

    _showOnLaunch = getSettingsBoolean("show_on_launch", true);
  }

  @Override
  public RegistrationClient getClient(FragmentActivity activity,
                                      RegistrationFeatureProvider provider,
                                      Registration feature) {
    // The site id goes before the secret here, the reverse of the order the fields are read in;
    // the arguments are positional, so keep this order when editing.
    return new TritonClient(activity, provider, feature, _partnerName, _siteId, _secret, _showOnLaunch);
  }
}
