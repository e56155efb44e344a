/*
 * Reads Nielsen test and production app ids and sfcodes plus asset id, provider and station type
 * from settings, and builds the JSON strings passed on for measurement: content metadata that is
 * cached, and app info built per call from either the test or production values.
 */
package com.quavaren.wallaby.api;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.feature.Feature;

/**
 * Nielsen API details
 */
public class Nielsen extends Api {
  protected String _metadata;
  protected String _testAppId;
  protected String _testSfcode;
  protected String _productionAppId;
  protected String _productionSfcode;
  protected String _assetId;
  protected String _provider;
  protected String _stationType;

  public Nielsen(JsonObject settings) {
    super(ApiType.NIELSEN, settings);

    // getSettingsObject returns null when the key is missing or is not an object, and that null is
    // passed straight to Feature.getSettingString.
    JsonObject json = getSettingsObject("test");
    _testAppId = Feature.getSettingString("app_id", json);
    _testSfcode = Feature.getSettingString("sfcode", json);

    json = getSettingsObject("prod");
    _productionAppId = Feature.getSettingString("app_id", json);
    _productionSfcode = Feature.getSettingString("sfcode", json);

    _assetId = getSettingString("asset_id");
    _provider = getSettingString("provider");
    _stationType = getSettingString("station_type");
  }

  public String getMetadata() {
    // Built on the first call and cached in _metadata, so later calls return the same string.
    if (_metadata == null) {
      JsonObject json = new JsonObject();
      json.addProperty("dataSrc", "cms");
      json.addProperty("type", "radio");
      json.addProperty("assetid", _assetId);
      json.addProperty("stationType", _stationType);
      json.addProperty("provider", _provider);

      _metadata = json.toString();
    }

    return _metadata;
  }

  public String getAppInfo(String appName, String appVersion, boolean production) {
    JsonObject json = new JsonObject();
    json.addProperty("appname", appName);
    json.addProperty("appid", production ? _productionAppId : _testAppId);
    json.addProperty("appversion", appVersion);
    json.addProperty("sfcode", production ? _productionSfcode : _testSfcode);

    // Only the test configuration adds the nol_devDebug flag.
    if (!production) {
      json.addProperty("nol_devDebug", "DEBUG");
    }

    return json.toString();
  }
}
