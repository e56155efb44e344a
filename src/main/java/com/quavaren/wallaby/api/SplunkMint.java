/*
 * Holds the id read from the id setting, null when that key is absent.
 */
package com.quavaren.wallaby.api;

import com.google.gson.JsonObject;

public class SplunkMint extends Api {
  private final String _id;

  public SplunkMint(JsonObject settings) {
    super(ApiType.SPLUNK_MINT, settings);
    _id = getSettingString("id");
  }

  public String getId() {
    return _id;
  }
}
