/*
 * Tints a SwitchCompat's track and thumb with color state lists built from three colors. Each list
 * resolves the disabled state first, then checked, then any other state. setColors wraps the
 * current drawables with DrawableCompat, applies the lists and sets the drawables back. The
 * thumb's disabled color is the background with its alpha scaled by the theme's disabledAlpha.
 */
package com.quavaren.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.quavaren.wallaby.feature.FeatureColors;

public class ColorableSwitch extends SwitchCompat {

    /**
     * Scratch value for theme lookups, reused by every getDisabledColor call and shared by all
     * instances, so no object is allocated per call.
     */
    private static final TypedValue TYPED_VALUE = new TypedValue();

    public ColorableSwitch(Context context) {
        super(context);
    }

    public ColorableSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorableSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setColors(FeatureColors colors) {
        // The foreground color drives the track, the normal button color drives the unchecked
        // thumb, and the highlight drives the checked state of both.
        setColors(colors.getForeground(), colors.getButtonNormal(), colors.getHighlight());
    }

    public void setColors(int foreground, int background, int highlight) {
        // The drawable is wrapped so that setTintList works through the support library, and the
        // wrapped copy must be set back on the switch to be drawn.
        Drawable drawable = DrawableCompat.wrap(getTrackDrawable());
        DrawableCompat.setTintList(drawable, createSwitchTrackColorStateList(foreground, highlight));
        setTrackDrawable(drawable);

        drawable = DrawableCompat.wrap(getThumbDrawable());
        DrawableCompat.setTintList(drawable, createSwitchThumbColorStateList(getContext(), background, highlight));
        // MULTIPLY keeps the thumb's own shading under the tint instead of replacing it, as the
        // default SRC_IN mode would.
        DrawableCompat.setTintMode(drawable, PorterDuff.Mode.MULTIPLY);
        setThumbDrawable(drawable);
    }

    private static int getDisabledColor(final Context context,
                                        final int color) {
        context.getTheme().resolveAttribute(android.R.attr.disabledAlpha,
                TYPED_VALUE, true);
        final float disabledAlpha = TYPED_VALUE.getFloat();
        return applyAlphaToColor(color, disabledAlpha);
    }

    /**
     * Scales the color's existing alpha by a factor and keeps its RGB bits. For 0xFF336699 and
     * 0.3: 255 × 0.3 = 76.5, which rounds to 77 (0x4D), giving 0x4D336699.
     */
    private static int applyAlphaToColor(final int color, final float alpha) {
        final int alpha8bit = Color.alpha(color);
        final int alpha6bit = Math.round((float) alpha8bit * alpha);
        return (color & 0x00FFFFFF) | (alpha6bit << 24);
    }

    private static ColorStateList createSwitchThumbColorStateList(
            final Context context,
            final int background, final int active) {
        // A ColorStateList returns the first entry that matches. The empty state set matches
        // everything, so it must come last, and disabled comes first so that a disabled checked
        // switch still shows the disabled color.
        final int[][] states = new int[3][];
        final int[] colors = new int[3];
        int i = 0;
        states[i] = new int[]{-android.R.attr.state_enabled};
        colors[i] = getDisabledColor(context, background);
        i++;
        states[i] = new int[]{android.R.attr.state_checked};
        colors[i] = active;
        i++;
        states[i] = new int[]{};
        colors[i] = background;
        return new ColorStateList(states, colors);
    }

    private static ColorStateList createSwitchTrackColorStateList(
            final int background, final int active) {
        final int[][] states = new int[3][];
        final int[] colors = new int[3];
        int i = 0;
        states[i] = new int[]{-android.R.attr.state_enabled};
        colors[i] = applyAlphaToColor(background, 0.1f);
        i++;
        states[i] = new int[]{android.R.attr.state_checked};
        colors[i] = applyAlphaToColor(active, 0.3f);
        i++;
        states[i] = new int[]{};
        colors[i] = applyAlphaToColor(background, 0.3f);
        return new ColorStateList(states, colors);
    }
}
