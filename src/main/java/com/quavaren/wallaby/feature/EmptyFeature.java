/*
 * Base for features that act only through onSelected and show nothing when embedded: every
 * container request returns an empty placeholder fragment for the feature. Subclasses pass their
 * own FeatureType through to the Feature constructor.
 */
package com.quavaren.wallaby.feature;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.EmptyFeatureFragment;

import java.util.List;

/**
 * An abstract feature whose container fragment is empty, for subclassing.
 */
public abstract class EmptyFeature extends Feature {
	public EmptyFeature(
			final int               id,
			final String            name,
			final FeatureType       type,
			final DisplayType       displayType,
			final String            image,
			final List<String>      deepLinks,
			final String            userLevel,
			final int               order,
			final DetailDisplayType detailDisplayType,
			final int               parent,
			final JsonObject        settings) {
		super(id, name, type, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
	}

	/**
	 * Ignores context, featureSupport and isInList, so the result is the same in a list or out of
	 * one.
	 */
	@Override
	public Fragment fragmentForContainer(final Context context, final FeatureSupportInterface featureSupport, final boolean isInList) {
		return EmptyFeatureFragment.newInstance(this);
	}
}
