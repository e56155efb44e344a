/*
 * Opens the phone dialer filled in with the number from the "number" setting, and shows an alert
 * dialog with that number and a no-dialer message when no app can handle the dial intent. Its
 * container fragment is the empty one inherited from EmptyFeature.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.R;
import com.talvetix.view.AlertDialogFragment;

import java.util.List;

/**
 * A feature that opens the dialer with a configured phone number.
 */
@SuppressLint("ParcelCreator")
public class CallPhoneNumber extends EmptyFeature {

	protected String _phoneNumber;

	public CallPhoneNumber(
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
		super(id, name, FeatureType.CALL_PHONE_NUMBER, displayType, image, deepLinks, userLevel, order, detailDisplayType, parent, settings);

		_phoneNumber = getSettingString("number");
	}

	@Override
	public void onSelected(final Context context, final FeatureSupportInterface featureSupport) {
		// ACTION_DIAL only fills in the dialer, and the user still places the call.
		Intent dialer = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + _phoneNumber));
		// resolveActivity gives null when no installed activity takes the intent, and starting it
		// anyway would throw ActivityNotFoundException, so the dialog is shown instead.
		if (dialer.resolveActivity(context.getPackageManager()) != null) {
			context.startActivity(dialer);
		}
		else {
			featureSupport.showFeatureDialogFragment(
					this,
					AlertDialogFragment.newInstance(
							_phoneNumber,
							context.getString(R.string.feature_call_phone_number_no_dial),
							false));
		}
	}
}
