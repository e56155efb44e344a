/*
 * Opens a configured website either in an external app or inside an embedded web fragment,
 * depending on the detail display type. The URL and the section text and background colours are
 * read once from settings in the constructor and reused for every fragment created.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.EmptyFeatureFragment;
import com.quavaren.wallaby.R;
import com.quavaren.wallaby.WebLinkFragment;
import com.talvetix.view.AlertDialogFragment;

import java.util.List;

/**
 * Website feature implementation.
 */
@SuppressLint("ParcelCreator")
public class WebLink extends Feature {

    protected String _url;
    protected String _foregroundColor;
    protected String _backgroundColor;

    public WebLink(int id, String title, DisplayType displayType, String icon, List<String> deepLinks, String requiredLevel,
                      int sortValue, DetailDisplayType detailDisplayType, int buttonBarLocation, JsonObject rawSettings) {
        super(id, title, FeatureType.WEB_LINK, displayType, icon, deepLinks, requiredLevel, sortValue, detailDisplayType, buttonBarLocation, rawSettings);

        _url = getSettingString("url");
        _foregroundColor = getSettingString("section_text");
        _backgroundColor = getSettingString("section_color");
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface featureSupportInterface) {
        // For EXTERNAL, the ACTION_VIEW intent is checked with resolveActivity first, because
        // startActivity would throw if no app can handle the URL; in that case an alert dialog is
        // shown instead.
        if (_detailDisplayType == DetailDisplayType.EXTERNAL) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(_url));

            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
            } else {
                featureSupportInterface.showFeatureDialogFragment(this, AlertDialogFragment.newInstance(R.string.feature_web_link_no_activity, false));
            }
        } else {
            featureSupportInterface.showFeatureFragment(this, WebLinkFragment.newInstance(_url, _backgroundColor, _foregroundColor));
        }
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface featureSupportInterface, boolean isInScroller) {
        // Inside a scroller only a placeholder fragment is added. WebLinkFragment.newInstance
        // takes the background colour before the foreground colour.
        return isInScroller ? EmptyFeatureFragment.newInstance(this) : WebLinkFragment.newInstance(_url, _backgroundColor, _foregroundColor);
    }
}
