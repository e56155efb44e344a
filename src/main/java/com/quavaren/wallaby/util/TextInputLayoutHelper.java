package com.quavaren.wallaby.util;

import android.content.res.ColorStateList;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.ViewCompat;
import android.view.ViewParent;
import android.widget.EditText;

/**
 * Helpers for an EditText inside a TextInputLayout.
 */
public class TextInputLayoutHelper {

    /**
     * The TextInputLayout that holds the field (the layout puts it in a frame of its own, so it is
     * looked for up the parents), or null when it is in none.
     */
    public static TextInputLayout getTextInputLayout(EditText editText) {
        ViewParent parent = editText.getParent();
        // Stops at the root, where getParent() returns null.
        while (parent != null) {
            if (parent instanceof TextInputLayout) {
                return (TextInputLayout) parent;
            }
            parent = parent.getParent();
        }
        return null;
    }

    /**
     * Tints the field's underline with the color.
     */
    public static void setColor(EditText editText, int color) {
        // Tinting the background recolors the underline without replacing the drawable.
        ViewCompat.setBackgroundTintList(editText, ColorStateList.valueOf(color));
    }

    /**
     * Shows the error under the field, on its TextInputLayout when it has one (ErrorTextWatcher
     * clears it there), else on the field itself.
     */
    public static void setError(EditText editText, String error) {
        TextInputLayout textInputLayout = getTextInputLayout(editText);
        if (textInputLayout != null) {
            textInputLayout.setErrorEnabled(true);
            textInputLayout.setError(error);
        } else {
            // Without a layout, the field shows the error itself.
            editText.setError(error);
        }
    }
}
