/*
 * A container feature whose fragment is built from the child features returned by
 * featureSupport.getFeaturesWithParent for this feature's id. Selecting it shows that fragment
 * unless the display type is EXTERNAL, which only logs an error. When a fragment is requested for
 * a scroller, it returns an empty placeholder instead.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.EmptyFeatureFragment;
import com.quavaren.wallaby.ScrollingContainerFragment;

import java.util.List;

@SuppressLint("ParcelCreator")
public class ScrollingContainer extends Feature {
	public ScrollingContainer(int id, String name, DisplayType displayType, String image, List<String> deepLinks, String userLevel, int order, DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
		super(id, name, FeatureType.SCROLLING_CONTAINER, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
	}
	
	@Override
	public void onSelected(Context context, FeatureSupportInterface featureSupport) {
		if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
			featureSupport.showFeatureFragment(this, prepareFragment(featureSupport));
		} else {
			Log.e(ScrollingContainer.class.getSimpleName(), "Scrolling Container Feature cannot be used with external detail display type.");
		}
	}
	
	@Override
	public Fragment fragmentForContainer(Context context, FeatureSupportInterface featureSupport, boolean isInScroller) {
		// Inside a scroller it returns a placeholder, so one scrolling container is never built
		// inside another.
		return isInScroller ? EmptyFeatureFragment.newInstance(this) : prepareFragment(featureSupport);
	}
	
	/**
	 * Looks up the child features on each call, so every new fragment gets the list as it is when
	 * the fragment is built.
	 */
	private ScrollingContainerFragment prepareFragment(FeatureSupportInterface featureSupport) {
		return ScrollingContainerFragment.newInstance(this, featureSupport.getFeaturesWithParent(_id));
	}
}
