/*
 * Parses the settings for a feed of posts from one or more Facebook handles once, in the
 * constructor, and hands itself to FacebookPostListFragment, which reads them through the getters.
 * Selection shows the post list as a full fragment unless the detail display type is external, in
 * which case it only logs an error. Embedding passes isInList through, so the same fragment type
 * serves both cases.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.FacebookPostListFragment;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ParcelCreator")
public class FacebookPosts extends Feature {

	/**
	 * Passed as the fallback argument when reading logo_color.
	 */
	private static final int FACEBOOK_BLUE = Color.rgb(59, 89, 152);

	private ArrayList<String>         _handles;
	private DetailDisplayType _contentDisplayType;
	private int                       _limit;
	private int                       _logoColor;
	private int                       _linkColor;
	private boolean                   _hasPosting;

	public FacebookPosts(
			final int              id,
			final String           name,
			final DisplayType      displayType,
			final String           image,
			final List<String>     deepLinks,
			final String           userLevel,
			final int              order,
			final DetailDisplayType detailDisplayType,
			final int              parent,
			final JsonObject       settings) {
		super(id, name, FeatureType.FACEBOOK_POSTS, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);

		String   handleSetting = getSettingString("handles");
		// A missing handles setting gives no handles. Example: "a, b ,c" gives handles a, b
		// and c, trimmed.
		String[] handleArray   = handleSetting != null ? handleSetting.split(",") : new String[0];
		// Sized to the number of split pieces, since each piece becomes exactly one handle, blank
		// pieces included.
		_handles = new ArrayList<String>(handleArray.length);

		for (String handle : handleArray) {
			_handles.add(handle.trim());
		}

		// The setting is read as an integer and converted to a DetailDisplayType; how an unknown
		// number maps is left to getForValue.
		_contentDisplayType = DetailDisplayType.getForValue(getSettingInt("content_display_type"));
		_limit              = getSettingInt("limit");
		_logoColor          = getSettingColor("logo_color", FACEBOOK_BLUE);

		// The link color's fallback is the feature's foreground color, with black used when that
		// gives no color, so links default to matching the text.
		int foregroundColor = FeatureColors.getColorOrDefault(getColors().getForeground(), Color.BLACK);
		_linkColor = getSettingColor("links_color", foregroundColor);

		_hasPosting         = getSettingBoolean("allow_posting");
	}

	@Override
	public void onSelected(final Context context, final FeatureSupportInterface featureSupport) {
		if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
			// Passes false for isInList because selection shows the list as a full fragment.
			featureSupport.showFeatureFragment(this, FacebookPostListFragment.newInstance(this, false));
		}
		else {
			Log.e(FacebookPosts.class.getSimpleName(),
					"Facebook Posts Feature cannot be used with external detail display type.");

		}
	}

	@Override
	public Fragment fragmentForContainer(final Context context, final FeatureSupportInterface featureSupport, final boolean isInList) {
		return FacebookPostListFragment.newInstance(this, isInList);
	}

	/**
	 * Returns the field itself rather than a copy, so a caller that changes the list changes this
	 * feature's handles.
	 */
	public ArrayList<String> getHandles() {
		return _handles;
	}

	public DetailDisplayType getContentDisplayType() {
		return _contentDisplayType;
	}

	public int getLimit() {
		return _limit;
	}

	public int getLogoColor() {
		return _logoColor;
	}

	public boolean hasPosting() {
		return _hasPosting;
	}
}
