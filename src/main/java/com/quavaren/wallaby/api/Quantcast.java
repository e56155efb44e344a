/*
 * Reads the Quantcast key, network, streaming-label flag and a comma-separated static label list
 * from settings.
 */
package com.quavaren.wallaby.api;

import com.google.gson.JsonObject;

import java.util.ArrayList;

/**
 * Quantcast api details
 */
public class Quantcast extends Api {
  private final String _key;
  private final String _network;
  private final ArrayList<String> _staticLabels;
  private final boolean _isStreamingLabelEnabled;

  public Quantcast(JsonObject settings) {
    super(ApiType.QUANTCAST, settings);

    _key = getSettingString("key");
    _network = getSettingString("network");

    _isStreamingLabelEnabled = getSettingsBoolean("streaming_label", false);

    // For example "news, music," splits into "news" and " music", trimmed to music; split drops
    // the trailing empty piece, while an empty piece between commas, as in "a,,b", stays as an
    // empty label.
    String labelString = getSettingString("static_labels");
    if (labelString != null) {
      String[] labels = labelString.split(",");
      _staticLabels = new ArrayList<>(labels.length);
      for (String label : labels) {
        _staticLabels.add(label.trim());
      }
    } else {
      // A missing key gives an empty list, never null.
      _staticLabels = new ArrayList<>(0);
    }
  }


  public String getKey() {
    return _key;
  }

  public ArrayList<String> getStaticLabels() {
    return _staticLabels;
  }

  public boolean isStreamingLabelEnabled() {
    return _isStreamingLabelEnabled;
  }
}
