package com.quavaren.wallaby.api;

import com.google.gson.JsonObject;

/**
 * Facebook API details
 */
public class Facebook extends Api {
  /**
   * Both values are null when the matching setting key is absent.
   */
  protected String _applicationId;
  protected String _applicationSecret;

  public Facebook(JsonObject settings) {
    super(ApiType.FACEBOOK, settings);

    _applicationId = getSettingString("application_id");
    _applicationSecret = getSettingString("secret");
  }

  /**
   * Returns Facebook application key.
   * @return Facebook ID
   */
  public String getApplicationId() {
    return _applicationId;
  }

  /**
   * Returns Facebook application secret.
   * @return Facebook Secret
   */
  public String getApplicationSecret() {
    return _applicationSecret;
  }
}
