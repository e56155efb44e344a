/*
 * Holds four string settings read by key through Feature.getSettingString and compares them by
 * value, so two instances built from matching settings are equal and hash alike. getConfig copies
 * only the api and app keys into an SDK Config, leaving the two dfp values out of it.
 */
package com.quavaren.wallaby.data;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.feature.Feature;

import vallelin.sdk.Config;

public class XappSettings {
    public final String apiKey;
    public final String appKey;
    public final String dfpNetwork;
    public final String dfpAdUnit;



    public XappSettings(JsonObject jsonObject) {
        apiKey = Feature.getSettingString("api_key", jsonObject);
        appKey = Feature.getSettingString("app_key", jsonObject);
        dfpNetwork = Feature.getSettingString("dfp_network", jsonObject);
        dfpAdUnit = Feature.getSettingString("dfp_adunit", jsonObject);
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The classes must match exactly, so an instance of a subclass never equals an instance of
        // this class.
        if (o == null || getClass() != o.getClass()) return false;

        XappSettings that = (XappSettings) o;

        // Null-aware comparison of each field: two nulls count as equal, while a null and a
        // non-null do not.
        if (apiKey != null ? !apiKey.equals(that.apiKey) : that.apiKey != null) return false;
        if (appKey != null ? !appKey.equals(that.appKey) : that.appKey != null) return false;
        if (dfpNetwork != null ? !dfpNetwork.equals(that.dfpNetwork) : that.dfpNetwork != null)
            return false;
        return dfpAdUnit != null ? dfpAdUnit.equals(that.dfpAdUnit) : that.dfpAdUnit == null;
    }

    @Override
    public int hashCode() {
        // Combines the same four fields that equals compares with the usual 31 multiplier, a null
        // field adding 0, so equal objects always get equal hashes.
        int result = apiKey != null ? apiKey.hashCode() : 0;
        result = 31 * result + (appKey != null ? appKey.hashCode() : 0);
        result = 31 * result + (dfpNetwork != null ? dfpNetwork.hashCode() : 0);
        result = 31 * result + (dfpAdUnit != null ? dfpAdUnit.hashCode() : 0);
        return result;
    }

    public Config getConfig() {
        // A new Config is built on each call, so changes made to one returned object do not carry
        // into the next.
        Config config = new Config();
        config.apiKey(apiKey);
        config.appKey(appKey);

        return config;
    }


}
