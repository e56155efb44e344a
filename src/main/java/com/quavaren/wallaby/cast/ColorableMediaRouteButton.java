/*
 * Tints the media route button's cast icon with a multiply colour filter. It reaches the
 * superclass's private "mRemoteIndicator" drawable through reflection and caches the drawable
 * after the first successful lookup. If the lookup fails, the error is logged and setColor does
 * nothing.
 */
package com.quavaren.wallaby.cast;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.app.MediaRouteButton;
import android.util.Log;

import java.lang.reflect.Field;

public class ColorableMediaRouteButton extends MediaRouteButton {

    private Drawable _drawable;

    public ColorableMediaRouteButton(Context context) {
        super(context);
    }

    public void setColor(int color) {
        Drawable drawable = getDrawableForColoring();
        if (drawable != null) {
            drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            refreshDrawableState();
        }
    }

    private Drawable getDrawableForColoring() {
        if (_drawable == null) {
            try {
                // mutate() gives this button its own drawable state, so the filter does not spread
                // to other drawables that share the resource. While _drawable stays null, each
                // call tries the lookup again.
                Field remoteIndicatorField = MediaRouteButton.class.getDeclaredField("mRemoteIndicator");
                remoteIndicatorField.setAccessible(true);
                Drawable remoteIndicatorDrawable = (Drawable) remoteIndicatorField.get(this);
                _drawable = remoteIndicatorDrawable.mutate();
            } catch (Exception e) {
                Log.e(ColorableMediaRouteButton.class.getSimpleName(), "Exception getting drawable:" + e.getMessage());
            }
        }
        return _drawable;
    }
}
