/*
 * Opens an SMS composer addressed to a configured number and prefills the body when a message
 * setting exists. When no installed app can handle the sms: intent, it shows an alert dialog
 * instead.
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
 * Allows the user to send an SMS text message to the specified number.
 *
 */
@SuppressLint("ParcelCreator")
public class SmsPhoneNumber extends EmptyFeature {

    protected String _phoneNumber = getSettingString("number");
    protected String _message = getSettingString("message");

    public SmsPhoneNumber(int id, String name, DisplayType displayType, String imageLink, List<String> deepLinks, String userLevel,
                          int displayOrder, DetailDisplayType detailDisplayType, int parentId, JsonObject settings) {
        super(id, name, FeatureType.SMS_PHONE_NUMBER, displayType, imageLink, deepLinks, userLevel, displayOrder, detailDisplayType, parentId, settings);
    }

    @Override
    public void onSelected(Context c, FeatureSupportInterface support) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + _phoneNumber));
        if (_message != null) {
            // sms_body is the extra key messaging apps read for prefilled text.
            intent.putExtra("sms_body", _message);
        }
        // Checking resolveActivity first avoids the ActivityNotFoundException that startActivity
        // throws when no app matches. The dialog gets the number and a localized message.
        if (intent.resolveActivity(c.getPackageManager()) != null) {
            c.startActivity(intent);
        } else {
            support.showFeatureDialogFragment(this,
                    AlertDialogFragment.newInstance(_phoneNumber, c.getString(R.string.feature_sms_phone_number_no_activity), false));
        }
    }

}
