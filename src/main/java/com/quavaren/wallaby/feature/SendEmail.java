/*
 * Launches an email composer for a configured address. The three settings are read into fields
 * when the object is built. Selecting the feature wraps a mailto send intent in an app chooser,
 * and adds the subject and body only when those settings exist.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.R;

import java.util.List;

/**
 * Allows the user to send an email to the specified address.
 *
 */
@SuppressLint("ParcelCreator")
public class SendEmail extends EmptyFeature {

    /**
     * Field initializers run after the super(...) call returns, so these reads see the settings
     * passed to the constructor.
     */
    protected String _address = getSettingString("email");
    protected String _subject = getSettingString("subject");
    protected String _message = getSettingString("message");

    public SendEmail(int id, String name, DisplayType displayType, String imageLink, List<String> deepLinks, String userLevel,
                     int displayOrder, DetailDisplayType detailDisplayType, int parentId, JsonObject settings) {
        super(id, name, FeatureType.SEND_EMAIL, displayType, imageLink, deepLinks, userLevel, displayOrder, detailDisplayType, parentId, settings);
    }

    @Override
    public void onSelected(Context c, FeatureSupportInterface support) {
        // ACTION_SENDTO with a mailto URI restricts matching apps to ones that handle email.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + _address));
        if (_subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, _subject);
        }
        if (_message != null) {
            intent.putExtra(Intent.EXTRA_TEXT, _message);
        }
        c.startActivity(Intent.createChooser(intent, c.getString(R.string.feature_send_email_choose)));
    }

}
