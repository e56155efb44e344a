/*
 * Feature that asks the hosting activity to quit when selected. It adds no settings of its own
 * beyond what EmptyFeature takes from the constructor arguments.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;

import com.google.gson.JsonObject;

import java.util.List;

@SuppressLint("ParcelCreator")
public class Quit extends EmptyFeature {

	public Quit(int id, String name, DisplayType displayType, String launchImage, List<String> deepLinks, String permission, int pass, DetailDisplayType detailDisplayType, int parent, JsonObject object) {
		super(id, name, FeatureType.QUIT, displayType, launchImage, deepLinks, permission, pass, detailDisplayType, parent, object);
	}

	@Override
	public void onSelected(Context context, FeatureSupportInterface activity) {
		activity.quit();
	}
}
