/*
 * Reads recording limits, example and email details, texts and colors from the feature's JSON
 * settings for RecordAudioFragment. Selecting the feature shows that fragment unless the detail
 * display type is EXTERNAL, which is only logged. fragmentForContainer returns the same kind of
 * fragment and ignores the scrollable flag. Most values are read once in the constructor; the
 * button background color and drawable are read from settings on each getter call.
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
import com.quavaren.wallaby.RecordAudioFragment;

import java.util.List;

@SuppressLint("ParcelCreator")
public class RecordAudio extends Feature {

	/**
	 * Protected, so subclasses can read these settings directly.
	 */
	protected final int _saveCount;
	protected final int _duration;

	protected final String _exampleUrl;
	protected final String _emailAddress;
	protected final String _emailSubject;
	protected final String _emailMessage;

	protected final String _directions;
	protected final String _disclaimer;

	protected final int _headerColor;
	protected final int _foregroundColor;
	protected final int _backgroundColor;
	protected final ColorStateList _buttonTextColor;

	public RecordAudio(int id, String name, DisplayType displayType, String launchImage, List<String> deepLinks, String permission, int pass, DetailDisplayType detailDisplayType, int parent, JsonObject object) {
		super(id, name, FeatureType.RECORD_AUDIO, displayType, launchImage, deepLinks, permission, pass, detailDisplayType, parent, object);

		_saveCount = getSettingInt("save_recordings");
		_duration = getSettingInt("duration");

		_exampleUrl = getSettingString("example");

		_emailAddress = getSettingString("email");
		_emailSubject = getSettingString("subject");
		_emailMessage = getSettingString("message");

		_directions = getSettingString("directions_text");
		_disclaimer = getSettingString("disclaimer_text");

		// Section header and text default to black and the background to white when the setting
		// gives no color.
		_headerColor = getSettingColor("section_header", Color.BLACK);
		_foregroundColor = getSettingColor("section_text", Color.BLACK);
		_backgroundColor = getSettingColor("section_color", Color.WHITE);
		// A ColorStateList built from settings whose keys start with "button_text_".
		_buttonTextColor = getSettingColorStateList("button_text_");
	}

	@Override
	public void onSelected(Context context, FeatureSupportInterface activity) {
		// EXTERNAL display is not supported; nothing is shown.
		if (_detailDisplayType != DetailDisplayType.EXTERNAL)
			activity.showFeatureFragment(this, RecordAudioFragment.newInstance(this));
		else
			Log.e(RecordAudio.class.getSimpleName(), "Record Audio Feature cannot be used with external detail display type.");
	}

	@Override
	public Fragment fragmentForContainer(Context context, FeatureSupportInterface activity, boolean inScrollableContainer) {
		// inScrollableContainer is not passed on; the fragment is created the same way as in
		// onSelected.
		return RecordAudioFragment.newInstance(this);
	}

	public int getSaveCount() {
		return _saveCount;
	}

	public int getDuration() {
		return _duration;
	}

	public String getExampleUrl() {
		return _exampleUrl;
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

	/**
	 * Read from settings on every call instead of being stored, with black as the fallback.
	 */
	public int getDefaultButtonBackgroundColor() {
		return getSettingColor("button_normal", Color.BLACK);
	}

	/**
	 * Built from settings whose keys start with "button_" on every call;
	 * getDefaultButtonBackgroundColor reads "button_normal", which shares that prefix.
	 */
	public StateListDrawable getButtonBackgroundDrawable() {
		return getSettingStateListDrawable("button_");
	}

	public ColorStateList getButtonTextColor() {
		return _buttonTextColor;
	}

}
