/*
 * Reads a record-media feature's settings once in the constructor into fields and hands them,
 * through getters, to the fragment built by RecordMediaFragment.newInstance. Selecting the feature
 * shows that fragment through the feature-support callback unless the detail display type is
 * EXTERNAL, in which case it only logs an error. Embedding in a container returns a new fragment
 * with no display-type check. The button background color and drawable are read from settings on
 * each call, while the button text color state list is built once in the constructor.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.RecordMediaFragment;

import java.util.List;

@SuppressLint("ParcelCreator")
public class RecordMedia extends Feature {
	
	protected boolean _savePhotos;
	protected boolean _saveVideos;
	protected int _duration;
	protected int _photoCount;
	protected int _videoCount;
	protected String _photoExample;
	protected String _videoExample;
	protected String _emailAddress;
	protected String _emailSubject;
	protected String _emailMessage;
	protected String _directions;
	protected String _disclaimer;
	
	protected int _headerColor;
	protected int _foregroundColor;
	protected int _backgroundColor;
	
	protected ColorStateList _buttonTextColor;
	
	public RecordMedia(int id, String name, DisplayType displayType, String image, List<String> deepLinks, String userLevel, int order, DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
		super(id, name, FeatureType.RECORD_MEDIA, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
		
		// media_type is a bit mask: 1 = photos, 2 = videos
		int mediaType = getSettingInt("media_type");
		// media_type carries two flags in its low bits, and each test compares against the masked
		// bit itself. For example, a value of 3 gives 3 & 1 = 1 and 3 & 2 = 2, so both flags are
		// set. A value of 2 sets only videos, and 0 or a missing setting sets neither.
		_savePhotos = (mediaType & 0x01) == 1;
		_saveVideos = (mediaType & 0x02) == 2;
		_duration = getSettingInt("duration_video");
		_photoCount = getSettingInt("save_photos");
		_videoCount = getSettingInt("save_videos");
		
		_photoExample = getSettingString("example_photo");
		_videoExample = getSettingString("example_video");
		_emailAddress = getSettingString("email");
		_emailSubject = getSettingString("subject");
		_emailMessage = getSettingString("message");
		_directions = getSettingString("directions_text");
		_disclaimer = getSettingString("disclaimer_text");
		
		// With no section colors configured, the result is black header and text on a white
		// background.
		_headerColor = getSettingColor("section_header", Color.BLACK);
		_foregroundColor = getSettingColor("section_text", Color.BLACK);
		_backgroundColor = getSettingColor("section_color", Color.WHITE);
		
		_buttonTextColor = getSettingColorStateList("button_text_");
	}
	
	@Override
	public void onSelected(Context context, FeatureSupportInterface featureSupport) {
		// Only EXTERNAL is refused; every other detail display type opens the fragment.
		if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
			featureSupport.showFeatureFragment(this, RecordMediaFragment.newInstance(this));
		} else {
			Log.e(RecordMedia.class.getSimpleName(), "Record Media Feature cannot be used with external detail display type.");
		}
	}
	
	@Override
	public Fragment fragmentForContainer(Context context, FeatureSupportInterface featureSupport, boolean isInScroller) {
		return RecordMediaFragment.newInstance(this);
	}
	
	public boolean savePhotos() {
		return _savePhotos;
	}
	
	public boolean saveVideos() {
		return _saveVideos;
	}
	
	public int getDuration() {
		return _duration;
	}
	
	public int getPhotoCount() {
		return _photoCount;
	}
	
	public int getVideoCount() {
		return _videoCount;
	}
	
	public String getPhotoExample() {
		return _photoExample;
	}
	
	public String getVideoExample() {
		return _videoExample;
	}
	
	public String getEmailAddress() {
		return _emailAddress;
	}
	
	public String getEmailSubject() {
		return _emailSubject;
	}
	
	public String getEmailMessage() {
		return _emailMessage;
	}
	
	public String getDirections() {
		return _directions;
	}
	
	public String getDisclaimer() {
		return _disclaimer;
	}
	
	public int getHeaderColor() {
		return _headerColor;
	}
	
	public int getForegroundColor() {
		return _foregroundColor;
	}
	
	public int getBackgroundColor() {
		return _backgroundColor;
	}
	
	public int getDefaultButtonBackgroundColor() {
		// Read from settings on every call with a black fallback, not cached like the section
		// colors.
		return getSettingColor("button_normal", Color.BLACK);
	}
	
	public StateListDrawable getButtonBackgroundDrawable() {
		return getSettingStateListDrawable("button_");
	}
	
	public ColorStateList getButtonTextColor() {
		return _buttonTextColor;
	}
	
	/**
	 * ColorStateList uses the first state set that matches, and the empty set matches any state,
	 * so it must stay last. Selected or pressed views get the background color, and all others get
	 * the foreground color, which swaps the section colors.
	 */
	public ColorStateList getInverseColorStateList() {
		int[][] states = new int[][]{
				new int[]{ android.R.attr.state_selected},
				new int[]{ android.R.attr.state_pressed},
				new int[0]
		};
		int[] colors = new int[]{_backgroundColor, _backgroundColor, _foregroundColor};
		return new ColorStateList(states, colors);
	}
}
