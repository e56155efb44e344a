/*
 * Configures a Twitter posts feature from its JSON settings: the constructor passes the common
 * fields to Feature, then reads handles, limit, colors and flags once, and the getters hand those
 * values out afterwards. Both selection and container embedding build the list screen through
 * TwitterPostListFragment.newIntance with this object, so that fragment reads its configuration
 * back through the getters.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.TwitterPostListFragment;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ParcelCreator")
public class TwitterPosts extends Feature {

	private static final int TWITTER_BLUE = Color.rgb(85, 172, 238);

	private ArrayList<String>         _handles;
	private DetailDisplayType _contentDisplayType;
	private int                       _limit;
	private int                       _birdColor;
	private int                       _linkColor;
	private boolean                   _hasPosting;
	private boolean                   _showReplies;

	public TwitterPosts(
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
		super(id, name, FeatureType.TWITTER_POSTS, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);

		// Handles are a comma list of screen names or #hashtags, e.g. "kxyz, #kxyzlive", trimmed.
		String   handleSetting = getSettingString("handles");
		// A missing handles setting yields no handles rather than a failure; split keeps inner
		// blank entries, so "a,,b" gives three handles, the middle one empty after trimming.
		String[] handleArray   = handleSetting != null ? handleSetting.split(",") : new String[0];
		_handles = new ArrayList<String>(handleArray.length);

		for (String handle : handleArray) {
			_handles.add(handle.trim());
		}

		_contentDisplayType = DetailDisplayType.getForValue(getSettingInt("content_display_type"));
		_limit              = getSettingInt("limit");
		// The bird defaults to the Twitter blue.
		_birdColor          = getSettingColor("logo_color", TWITTER_BLUE);

		// The links color falls back to the feature's foreground color, and that in turn to black
		// when the colors give none.
		int foregroundColor = FeatureColors.getColorOrDefault(getColors().getForeground(), Color.BLACK);
		_linkColor = getSettingColor("links_color", foregroundColor);

		_hasPosting         = getSettingBoolean("allow_posting");
		_showReplies        = getSettingBoolean("show_replies");
	}

	@Override
	public void onSelected(final Context context, final FeatureSupportInterface featureSupport) {
		// _detailDisplayType comes from the Feature constructor; for EXTERNAL this method only
		// logs, so selecting the feature shows nothing.
		if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
			featureSupport.showFeatureFragment(this, TwitterPostListFragment.newIntance(this, false));
		}
		else {
			Log.e(TwitterPosts.class.getSimpleName(),
					"Twitter Posts Feature cannot be used with external detail display type.");
		}
	}

	@Override
	public Fragment fragmentForContainer(final Context context, final FeatureSupportInterface featureSupport, final boolean isInScroller) {
		// Unlike onSelected, which always passes false, this passes whether the fragment sits in a
		// scroller.
		return TwitterPostListFragment.newIntance(this, isInScroller);
	}

	/**
	 * Returns the list held by this feature, not a copy.
	 */
	public List<String> getHandles() {
		return _handles;
	}

	public DetailDisplayType getContentDisplayType() {
		return _contentDisplayType;
	}

	public int getLimit() {
		return _limit;
	}

	public int getBirdColor() {
		return _birdColor;
	}

	public int getLinkColor() {
		return _linkColor;
	}

	public boolean hasPosting() {
		return _hasPosting;
	}

	public boolean showReplies() {
		return _showReplies;
	}
}
