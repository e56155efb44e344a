/*
 * Wraps a registration feature whose screen comes from the RegistrationClient held by the
 * feature-support object, not from this class. The constructor reads the API type, the reason text
 * and the first legal link's name and URL from settings. Selection shows the client's loyalty
 * fragment only when a client exists and the display type is not EXTERNAL. Embedding in a
 * container returns an empty placeholder fragment, or null when no client is configured.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.google.gson.JsonObject;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.wallaby.EmptyFeatureFragment;
import com.quavaren.wallaby.api.Api;

import java.util.List;

@SuppressLint("ParcelCreator")
public class Registration extends Feature {
	
	private Api.ApiType _apiType;
	private String _reasonText;
	private String _legalButtonText;
	private String _legalButtonLink;
	
	public Registration(int id, String name, DisplayType displayType, String image, List<String> deepLinks, String userLevel, int order, DetailDisplayType detailDisplayType, int parent, JsonObject settings) {
		super(id, name, FeatureType.REGISTRATION, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);
		
		// The stored integer is mapped to an enum through Api.ApiType.getForValue.
		_apiType = Api.ApiType.getForValue(getSettingInt("api_type"));
		_reasonText = getSettingString("reason_text");
		// Only the first legal entry, the keys ending in _1, is read.
		_legalButtonText = getSettingString("legal_name_1");
		_legalButtonLink = getSettingString("legal_url_1");
	}
	
	@Override
	public void onSelected(Context context, FeatureSupportInterface featureSupport) {
		RegistrationClient registrationClient = featureSupport.getRegistrationClient();
		// Both conditions must hold, and one error message covers either failure.
		if (registrationClient != null && _detailDisplayType != DetailDisplayType.EXTERNAL) {
			featureSupport.showFeatureFragment(this, registrationClient.getLoyaltyFragment());
		} else {
			Log.e(Registration.class.getSimpleName(), "Registration Feature cannot be used with external detail display type or without a configured RegistrationClient.");
		}
	}
	
	@Override
	public Fragment fragmentForContainer(Context context, FeatureSupportInterface featureSupport, boolean isInScroller) {
		// Stays null when no client is configured, so callers of this method must handle a null
		// fragment.
		Fragment fragment = null;
		RegistrationClient registrationClient = featureSupport.getRegistrationClient();
		if (registrationClient != null) {
			fragment = EmptyFeatureFragment.newInstance(this);
		} else {
			Log.e(Registration.class.getSimpleName(), "Registration Feature cannot be used without a configured RegistrationClient.");
		}
		return fragment;
	}
	
	public String getReasonText() {
		return _reasonText;
	}
	
	public String getLegalButtonText() {
		return _legalButtonText;
	}
	
	public String getLegalButtonLink() {
		return  _legalButtonLink;
	}
}
