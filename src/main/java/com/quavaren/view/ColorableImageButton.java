/*
 * Tints an image button with one of four colors chosen from its enabled, pressed and selected
 * state. The colors come from setColors, either directly or from a FeatureColors object. Each
 * state setter re-applies the tint after the superclass has updated the state.
 */
package com.quavaren.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.quavaren.wallaby.feature.FeatureColors;

public class ColorableImageButton extends ImageButton {
    /**
     * Any of these may be null; a null color for the current state leaves the last applied filter
     * in place.
     */
    private Integer _defaultColor, _pressedColor, _selectedColor, _disabledColor;
    
    public ColorableImageButton(Context context) {
        super(context);
    }
    
    public ColorableImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public ColorableImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public void setColors(FeatureColors colors) {
        setColors(colors.getButtonNormal(), colors.getButtonDisabled(), colors.getButtonPressed(), colors.getButtonSelected());
    }
    
    /**
     * Stores all four colors and applies the matching one at once, so the button does not have to
     * change state to pick them up.
     */
    public void setColors(Integer normal, Integer disabled, Integer pressed, Integer selected) {
        _defaultColor = normal;
        _disabledColor = disabled;
        _pressedColor = pressed;
        _selectedColor = selected;
        onStateChanged();
    }
    
    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        onStateChanged();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        onStateChanged();
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        onStateChanged();
    }
    
    /**
     * The tint is chosen by priority: disabled over pressed, pressed over selected, selected over
     * default. A disabled button that is also pressed gets the disabled color.
     */
    private void onStateChanged() {
        final int tint;
        if (!isEnabled()) {
            if (_disabledColor == null) return;
            tint = _disabledColor;
        } else if (isPressed()) {
            if (_pressedColor == null) return;
            tint = _pressedColor;
        } else if (isSelected()) {
            if (_selectedColor == null) return;
            tint = _selectedColor;
        } else {
            if (_defaultColor == null) return;
            tint = _defaultColor;
        }
        // MULTIPLY scales each image channel by the tint, so white pixels take the tint color and
        // transparent pixels stay transparent.
        setColorFilter(tint, PorterDuff.Mode.MULTIPLY);
    }
}
