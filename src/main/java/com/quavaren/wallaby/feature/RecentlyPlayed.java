/*
 * Reads display flags, a stream id, a limit and a share link from the feature's JSON settings for
 * RecentlyPlayedFragment, which receives this object. Selecting the feature opens the fragment
 * full screen, passing false for the scrollable-container flag. fragmentForContainer embeds it and
 * passes the caller's flag. EXTERNAL detail display is refused and only logged.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.RecentlyPlayedFragment;

import java.util.List;

@SuppressLint("ParcelCreator")
public class RecentlyPlayed extends Feature {
	
	private final boolean _hasImage;
	private final boolean _hasShare;
	private final boolean _hasFavorite;
	private final boolean _hasInfo;
	private final boolean _hasBuy;
	
	private final boolean _hasName;
	
	private final int _streamId;
	private final int _limit;
	private final String _alternateShareLink;

	public RecentlyPlayed(int id, String name, DisplayType displayType, String launchImage, List<String> deepLinks, String permission, int pass, DetailDisplayType detailDisplayType, int parent, JsonObject object) {
		super(id, name, FeatureType.RECENTLY_PLAYED, displayType, launchImage, deepLinks, permission, pass, detailDisplayType, parent, object);

		_hasImage = getSettingBoolean("image");
		_hasShare = getSettingBoolean("share");
		_hasFavorite = getSettingBoolean("favorite");
		// The "tune_genie" setting backs hasInfo.
		_hasInfo = getSettingBoolean("tune_genie");
		// Not read from settings, so hasBuy always returns false.
		_hasBuy = false;
		
		// Passes true as the second argument, unlike the other flags, which use the one-argument
		// form.
		_hasName = getSettingBoolean("include_name", true);
		
		_streamId = getSettingInt("stream_id");
		_limit = getSettingInt("limit");
		_alternateShareLink = getSettingString("share_link");
	}
	
	@Override
	public void onSelected(Context context, FeatureSupportInterface activity) {
		// EXTERNAL display is not supported; the selection is only logged.
		if (_detailDisplayType != DetailDisplayType.EXTERNAL)
			activity.showFeatureFragment(this, RecentlyPlayedFragment.newInstance(this, false));
		else
			Log.e(RecentlyPlayed.class.getSimpleName(), "Recently Played Feature cannot be used with external detail display type.");
	}
	
	@Override
	public Fragment fragmentForContainer(Context context, FeatureSupportInterface activity, boolean inScrollableContainer) {
		// Forwards the container's scrollable flag; onSelected always passes false instead.
		return RecentlyPlayedFragment.newInstance(this, inScrollableContainer);
	}
	
	public boolean hasImage() {
		return _hasImage;
	}
	
	public boolean hasShare() {
		return _hasShare;
	}
	
	public boolean hasFavorite() {
		return _hasFavorite;
	}
	
	public boolean hasInfo() {
		return _hasInfo;
	}
	
	public boolean hasBuy() {
		return _hasBuy;
	}
	
	public boolean hasName() {
		return _hasName;
	}
	
	public int getStreamId() {
		return _streamId;
	}
	
	public int getLimit() {
		return _limit;
	}
	
	public String getAlternateShareLink() {
		return _alternateShareLink;
	}

}
