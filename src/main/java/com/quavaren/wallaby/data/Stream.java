/*
 * Builds an immutable description of one audio stream from a Gson JsonObject: the constructor
 * reads every field once through the static getJson helpers, which supply a default when a key is
 * absent, and the getters only return those stored values. The nested preroll and triton_values
 * blocks are parsed into their own objects and kept only when their isValid check passes. A null
 * from getPreroll or getTritonValues therefore means the block was either absent or rejected, and
 * isTritonStream rests on that same null check.
 */
package com.quavaren.wallaby.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/*
  Represents a streaming audio source.
 */
public class Stream {
    private final int _id;
    private final String _name;
    private final String _imageLink;
    private final boolean _isImageScaleFill;

    private final String _url;
    private final String _urlLowBandwidth;
    private final String _aacUrl;
    private final String _aacUrlLowBandwidth;

    private final boolean _hasAlbumArt;

    private final String _playingDisplayText;
    private final String _stoppedDisplayText;
    private final String _metadataDelimiter;
    private final boolean _isArtistFirst;

    private final String _alternateShareLink;

    private final String _tuneGenieLink;

    private final boolean _excludeFromAuto;

    private final Preroll _preroll;

    private final TritonValues _tritonValues;

    public Stream(JsonObject json) {
        _id = getJsonInt(json, "id", 0);
        _name = getJsonString(json, "name", "");
        _imageLink = getJsonString(json, "image", null);
        // Only the exact string "fill" enables fill scaling; an absent key gives null and any
        // other value, such as "fit", gives false.
        _isImageScaleFill = "fill".equals(getJsonString(json, "image_scale", null));
        _url = getJsonString(json, "stream_hq", null);
        _urlLowBandwidth = getJsonString(json, "stream_lq", null);
        _aacUrl = getJsonString(json, "stream_aac_hq", null);
        _aacUrlLowBandwidth = getJsonString(json, "stream_aac_lq", null);
        _hasAlbumArt = getJsonBoolean(json, "pull_art", false);
        _playingDisplayText = getJsonString(json, "play_display", "");
        _stoppedDisplayText = getJsonString(json,"stop_display", "");
        _metadataDelimiter = getJsonString(json,"meta_delimiter", "");
        // meta_order is an integer flag: 1, or an absent key, means artist first, while any other
        // number, such as 0 or 2, gives false.
        _isArtistFirst = 1 == getJsonInt(json, "meta_order", 1);
        _alternateShareLink = getJsonString(json, "share_link", null);
        _tuneGenieLink = getJsonString(json, "tune_genie", null);
        _excludeFromAuto = getJsonBoolean(json, "exclude_from_auto", false);
        // A preroll block that fails its own isValid check is dropped rather than stored, so
        // callers see the same null as when the key is missing.
        JsonObject preroll = getJsonObject(json, "preroll");
        Preroll checkPreroll = null;
        if (preroll != null) {
            checkPreroll = new Preroll(preroll);
            if (!checkPreroll.isValid()) {
                checkPreroll = null;
            }
        }
        _preroll = checkPreroll;

        // Same validate-or-drop pattern as the preroll: a block missing any of its four keys
        // yields null here and makes isTritonStream false.
        JsonObject tritonValues = getJsonObject(json, "triton_values");
        TritonValues checkTritonValues = null;
        if (tritonValues != null) {
            checkTritonValues = new TritonValues(tritonValues);
            if (!checkTritonValues.isValid()) {
                checkTritonValues = null;
            }
        }
        _tritonValues = checkTritonValues;

    }

    public int getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    public String getImageLink() {
        return _imageLink;
    }

    public boolean isImageScaleFill() {
        return _isImageScaleFill;
    }

    public String getUrl() {
        return _url;
    }

    public String getUrlLowBandwidth() {
        return _urlLowBandwidth;
    }

    public String getAacUrl() {
        return _aacUrl;
    }

    public String getAacUrlLowBandwidth() {
        return _aacUrlLowBandwidth;
    }

    public boolean isHasAlbumArt() {
        return _hasAlbumArt;
    }

    public String getPlayingDisplayText() {
        return _playingDisplayText;
    }

    public String getStoppedDisplayText() {
        return _stoppedDisplayText;
    }

    public String getMetadataDelimiter() {
        return _metadataDelimiter;
    }

    public boolean isArtistFirst() {
        return _isArtistFirst;
    }

    public String getAlternateShareLink() {
        return _alternateShareLink;
    }

    public Preroll getPreroll() {
        return _preroll;
    }

    public String getTuneGenieLink() {
        return _tuneGenieLink;
    }

    public boolean excludeFromAuto() {
        return _excludeFromAuto;
    }

    /**
     * True only when triton_values was present and every one of its four keys was found.
     */
    public boolean isTritonStream() {
        return _tritonValues != null;
    }
    
    public TritonValues getTritonValues() {
        return _tritonValues;
    }

    /**
     * Only an absent key yields the default; a key that is present, even with a JSON null value,
     * is still converted with getAsString, so the stored value's type must allow that conversion.
     */
    private static String getJsonString(JsonObject json, String name, String defaultValue) {
        JsonElement element = json.get(name);
        return element != null ? element.getAsString() : defaultValue;
    }

    /**
     * Same absent-key rule as getJsonString, converting the present value with getAsInt.
     */
    private static int getJsonInt(JsonObject json, String name, int defaultValue) {
        JsonElement element = json.get(name);
        return element != null ? element.getAsInt() : defaultValue;
    }

    /**
     * Same absent-key rule as getJsonString, converting the present value with getAsBoolean.
     */
    private static boolean getJsonBoolean(JsonObject json, String name, boolean defaultValue) {
        JsonElement element = json.get(name);
        return element != null ? element.getAsBoolean() : defaultValue;
    }

    /**
     * Returns null only for an absent key; a present value must be a JSON object for
     * getAsJsonObject to succeed.
     */
    private static JsonObject getJsonObject(JsonObject json, String name) {
        JsonElement element = json.get(name);
        return element == null ? null : element.getAsJsonObject();
    }

    /**
     * Holds four string keys from the triton_values block; the private constructor means instances
     * come only from the Stream constructor above.
     */
    public static class TritonValues {

        public final String stationId;
        public final String appId;
        public final String broadcasterId;
        public final String callSign;

        private TritonValues(JsonObject json) {
            stationId = getJsonString(json, "station_id_key", null);
            appId = getJsonString(json, "app_id_key", null);
            broadcasterId = getJsonString(json, "broadcaster_id_key", null);
            callSign = getJsonString(json, "call_sign_key", null);

        }

        /**
         * A missing key leaves its field null, so any one absent key fails the check and the whole
         * block is discarded by Stream.
         */
        public boolean isValid() {
            return stationId != null
                    && appId != null
                    && broadcasterId != null
                    && callSign != null;
        }
    }
}
