/*
 * Represents a feature the app has no display for: it passes every constructor argument unchanged
 * to Feature and ignores selection, so tapping it opens nothing.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;

import com.google.gson.JsonObject;

import java.util.List;

/**
 * Feature which cannot be displayed.
 */

@SuppressLint("ParcelCreator")
public class UnknownFeature extends Feature {

    public UnknownFeature(int id, String title, FeatureType featureType, DisplayType displayType, String icon, List<String> deepLinks,
                          String requiredLevel, int sortValue, DetailDisplayType detailDisplayType, int buttonBarLocation, JsonObject rawSettings) {
        super(id, title, featureType, displayType, icon, deepLinks, requiredLevel, sortValue, detailDisplayType, buttonBarLocation, rawSettings);
    }

    /**
     * Empty on purpose: selecting this feature neither shows a fragment nor starts an activity,
     * and makes no feature support call.
     */
    @Override
    public void onSelected(Context context, FeatureSupportInterface featureSupportInterface) {
        // nothing to do
    }
}
