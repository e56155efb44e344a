/*
 * Holds the Cast application id read from the application_id setting; it is null when that key is
 * absent.
 */
package com.quavaren.wallaby.api;

import com.google.gson.JsonObject;

public class GoogleCast extends Api {
  private final String _applicationId;

  public GoogleCast(JsonObject settings) {
    super(ApiType.GOOGLE_CAST, settings);

    _applicationId = getSettingString("application_id");
  }

  public String getApplicationId() {
    return _applicationId;
  }
}
