/*
 * Holds one preroll configuration read from a Gson object: a shared id, type, wifi-only flag and
 * limit, followed by only the settings relevant to its type. The constructor picks a branch by
 * type code and fills the other type-specific fields with null or false, so getters meant for
 * another type return null or false. The is-methods test the stored type code, and isValid rejects
 * entries that lack an id or a type.
 */
package com.quavaren.wallaby.data;

import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quavaren.wallaby.feature.Feature;

/**
 * Data model for Preroll items.  This class handles all the acceptable preroll types.
 * Type values: 1 = QUAVAREN, 2 = VAST, 3 = ABACAST, 4 = XAPP, 5 = QUAVAREN_XML, 6 = DFP.
 */
public class Preroll {

    private final int _id;
    private final int _type;
    private final boolean _isWifiOnly;
    private final int _limit;

    // QUAVAREN fields
    private final String _audioLink;
    private final String _videoLink;
    private final String _webLink;
    private final String _webLinkText;
    private final boolean _isWebLinkExternal;
    private final String _imageLink;

    // VAST, ABACAST and DFP link
    private final String _link;

    private final XappSettings _xappSettings;
    private final PrerollXmlFeed _xmlFeed;

    /**
     * Top-level values are read through Feature's setting helpers, and the nested "settings"
     * object then selects the per-type fields. Every final field must be assigned in each branch,
     * so adding a field means adding it to all five paths.
     */
    Preroll(JsonObject jsonObject) {
        _id = Feature.getSettingInt("id", jsonObject);
        _type = Feature.getSettingInt("type", jsonObject);
        _isWifiOnly = Feature.getSettingBoolean("wifionly", jsonObject);
        _limit = Feature.getSettingInt("limit", jsonObject);

        JsonElement jsonSettings = jsonObject.get("settings");
        // Without a settings object every type-specific field stays empty, even for a known type.
        if (jsonSettings == null) {
            _audioLink = null;
            _videoLink = null;
            _webLink = null;
            _webLinkText = null;
            _isWebLinkExternal = false;
            _imageLink = null;
            _link = null;
            _xappSettings = null;
            _xmlFeed = null;
        } else {
            // Gson's getAsJsonObject throws IllegalStateException if "settings" is not a JSON
            // object.
            JsonObject settings = jsonSettings.getAsJsonObject();

            if (_type == 1) {
                _audioLink = Feature.getSettingString("audio_link", settings);
                _videoLink = Feature.getSettingString("video_link", settings);
                _webLink = Feature.getSettingString("web_link", settings);
                _webLinkText = Feature.getSettingString("web_link_text", settings);
                _isWebLinkExternal = Feature.getSettingBoolean("web_link_external", settings);
                _imageLink = Feature.getSettingString("image_link", settings);
                _link = null;
                _xappSettings = null;
                _xmlFeed = null;
            } else if (_type == 4) {
                _xappSettings = new XappSettings(settings);
                _audioLink = null;
                _videoLink = null;
                _webLink = null;
                _webLinkText = null;
                _isWebLinkExternal = false;
                _imageLink = null;
                _link = null;
                _xmlFeed = null;
            } else if (_type == 5) {
                _xmlFeed = new PrerollXmlFeed(settings);
                _audioLink = null;
                _videoLink = null;
                _webLink = null;
                _webLinkText = null;
                _isWebLinkExternal = false;
                _imageLink = null;
                _link = null;
                _xappSettings = null;
            } else {
                _link = Feature.getSettingString("link", settings);
                _audioLink = null;
                _videoLink = null;
                _webLink = null;
                _webLinkText = null;
                _isWebLinkExternal = false;
                _imageLink = null;
                _xappSettings = null;
                _xmlFeed = null;
            }
        }
    }

    /**
     * Builds a type 1 preroll directly from values, with no link, XappSettings or PrerollXmlFeed.
     */
    Preroll(int id, boolean wifiOnly, int limit, String audioLink,
            String videoLink, String webLink, String webLinkText, boolean webLinkExternal,
            String companionImageLink) {
        _id = id;
        _type = 1;
        _isWifiOnly = wifiOnly;
        _limit = limit;
        _audioLink = audioLink;
        _videoLink = videoLink;
        _webLink = webLink;
        _webLinkText = webLinkText;
        _isWebLinkExternal = webLinkExternal;
        _imageLink = companionImageLink;
        _link = null;
        _xappSettings = null;
        _xmlFeed = null;
    }
    public int getId() {
        return _id;
    }

    public int getLimit() {
        return _limit;
    }

    public boolean isWifiOnly() {
        return _isWifiOnly;
    }

    public boolean isQuavaren() {
        return _type == 1;
    }

    public boolean isVast() {
        return _type == 2;
    }

    public boolean isAbacast() {
        return _type == 3;
    }

    public boolean isQuavarenXml() {
        return _type == 5;
    }

    public boolean isDfp() {
        return _type == 6;
    }

    public boolean isXapp() {
        return _type == 4;
    }

    /**
     * getVastLink and getDfpLink return the same field; the stored type decides which meaning
     * applies.
     */
    public String getVastLink() {
        return _link;
    }

    public String getDfpLink() {
        return _link;
    }

    public PrerollXmlFeed getXmlFeed() {
        return _xmlFeed;
    }

    public String getVideoLink() {
        return _videoLink;
    }

    public String getAudioLink() {
        return _audioLink;
    }

    public String getWebLink() {
        return _webLink;
    }

    public String getWebLinkText() {
        return _webLinkText;
    }

    public boolean isWebLinkExternal() {
        return _isWebLinkExternal;
    }

    public boolean isCompanionImage() {
        return !TextUtils.isEmpty(_imageLink);
    }

    /**
     * Prefers the companion image when one is set, and otherwise returns the web link. For
     * example, with an empty image link and a web link set, the web link is returned.
     */
    public String getCompanionLink() {
        return isCompanionImage() ? _imageLink : _webLink;
    }

    public XappSettings getXappSettings() {
        return _xappSettings;
    }

    /**
     * True only for type 1 with a non-empty audio link and an empty video link.
     */
    public boolean isAudioOnly() {
        return _type == 1
                && !TextUtils.isEmpty(_audioLink)
                && TextUtils.isEmpty(_videoLink);
    }

    /**
     * Returns true if both the preroll IDs and types are available (not zero).
     * @return  True if the preroll has both an id and type.
     */
    boolean isValid() {
        return _id != 0 && _type != 0;
    }

}
