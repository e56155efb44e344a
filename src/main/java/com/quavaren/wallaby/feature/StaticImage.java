/*
 * Describes a feature that shows one image from a configured URL. It has an optional link target
 * and scale, size and alignment options, all read from the settings when the object is built. Both
 * display paths hand this instance and the content area height from support to
 * StaticImageFragment. Under the external detail display type, selecting it only logs an error.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.StaticImageFragment;

import java.util.List;

/**
 * Displays a static image from a URL.
 *
 */
@SuppressLint("ParcelCreator")
public class StaticImage extends Feature {

    private String _imageLink = getSettingString("image");
    private String _link = getSettingString("link_to");
    private DetailDisplayType _contentDisplayType = DetailDisplayType.getForValue(getSettingInt("content_display_type"));
    /**
     * True only for the exact string fill. A missing or different scale value, including null,
     * gives false, because the literal is the receiver of equals.
     */
    private boolean _isScaleFill = "fill".equals(getSettingString("scale"));
    /**
     * Size and alignment stay raw integer codes; their meaning is left to whatever reads the
     * getters.
     */
    private int _size = getSettingInt("size");
    private int _align = getSettingInt("align");

    public StaticImage(int id, String name, DisplayType displayType, String imageLink, List<String> deepLinks, String userLevel,
                       int displayOrder, DetailDisplayType detailDisplayType, int parentId, JsonObject settings) {
        super(id, name, FeatureType.STATIC_IMAGE, displayType, imageLink, deepLinks, userLevel, displayOrder, detailDisplayType, parentId, settings);
    }

    @Override
    public void onSelected(Context c, FeatureSupportInterface support) {
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            support.showFeatureFragment(this, StaticImageFragment.newInstance(this, support.getContentAreaHeight()));
        } else {
            Log.e(StaticImage.class.getSimpleName(), "Static Image Feature cannot be used with external detail display type.");
        }
    }

    @Override
    public Fragment fragmentForContainer(Context c, FeatureSupportInterface support, boolean isInScroller) {
        return StaticImageFragment.newInstance(this, support.getContentAreaHeight());
    }

    public String getImageLink() {
        return _imageLink;
    }

    public String getLink() {
        return _link;
    }

    public DetailDisplayType getContentDisplayType() {
        return _contentDisplayType;
    }

    public boolean isScaleFill() {
        return _isScaleFill;
    }

    public int getSize() {
        return _size;
    }

    public int getAlign() {
        return _align;
    }

}
