/*
 * Used for types lacking a dedicated subclass; the type may be null.
 */
package com.quavaren.wallaby.api;

import com.google.gson.JsonObject;

public class UnknownApi extends Api {

  public UnknownApi(ApiType type, JsonObject settings) {
    super(type, settings);
  }

}
