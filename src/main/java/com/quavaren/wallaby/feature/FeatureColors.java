/*
 * Reads a feature's color theme from JSON keys, falling back to fixed defaults, and carries it
 * across a Parcel. It also supplies static helpers that build color state lists, translucent
 * copies of a text color, inset divider drawables and tinted compound drawables. The JSON
 * constructor and the private Parcel constructor fill the same final fields, and writeToParcel
 * must write them in exactly the order the Parcel constructor reads them back. The button
 * background drawable is built lazily from the button colors, cached, and handed out as a fresh
 * copy on each call.
 */
package com.quavaren.wallaby.feature;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.Log;
import android.util.StateSet;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quavaren.wallaby.R;

@SuppressWarnings("SameParameterValue")
public class FeatureColors implements Parcelable {
    private static final String TAG = FeatureColors.class.getSimpleName();

    /**
     * Rebuilds an instance through the private Parcel constructor, so reads there must stay in
     * step with writeToParcel.
     */
    public static final Parcelable.Creator<FeatureColors> CREATOR = new Creator<FeatureColors>() {
        @Override
        public FeatureColors createFromParcel(Parcel parcel) {
            return new FeatureColors(parcel);
        }

        @Override
        public FeatureColors[] newArray(int numItems) {
            return new FeatureColors[numItems];
        }
    };

    /**
     * @param color An integer or null.
     * @param defaultColor The value to use if color is null.
     * @return <code>color</code> if non-null, <code>defaultColor</code> otherwise.
     */
    public static int getColorOrDefault(Integer color, int defaultColor) {
        return color != null ? color : defaultColor;
    }
    /**
     * Colors are boxed so a Parcel can restore null; from the JSON constructor they are never
     * null, because parseColor falls back to its default.
     */
    private final Integer _foreground;
    private final Integer _background;
    /**
     * True when the "section_light" key is absent; otherwise the key's boolean value.
     */
    private final Boolean _isLight;
    private final Integer _highlight;
    private final Integer _header;
    private final Integer _headerButtons;

    private final Integer _buttonNormal;
    private final Integer _buttonPressed;
    private final Integer _buttonSelected;
    private final Integer _buttonDisabled;

    /**
     * Null when the "<prefix>normal" key is missing or unparseable; see getColorStateList.
     */
    private final ColorStateList _buttonText;
    private final ColorStateList _buttonBackground;

    /**
     * Lazily built cache for getButtonBackgroundDrawable; it is not written to the Parcel, so it
     * is rebuilt after unparceling.
     */
    private StateListDrawable _buttonBackgroundDrawable;

    /**
     * Each color value is a hex string without '#', e.g. "section_text": "ff0000" becomes opaque
     * red. Missing or invalid values take the default given here.
     */
    public FeatureColors(JsonObject json) {
        _foreground = parseColor("section_text", json, 0xff000000);
        _background = parseColor("section_color", json, 0xffffffff);
        _isLight = !json.has("section_light") || json.get("section_light").getAsBoolean();
        _highlight = parseColor("highlight_color", json, 0xff000000);
        _header = parseColor("section_header", json, 0xffffffff);
        _headerButtons = parseColor("section_header_buttons", json, 0xff000000);

        _buttonNormal = parseColor("button_normal", json, 0xff000000);
        _buttonPressed = parseColor("button_pressed", json, 0xff000000);
        _buttonSelected = parseColor("button_selected", json, 0xff000000);
        _buttonDisabled = parseColor("button_disabled", json, 0xff000000);

        _buttonText = getColorStateList("button_text_", json);
        // The "button_" prefix reads the same button_normal/disabled/pressed/selected keys as the
        // four button fields above, while "button_text_" reads keys such as button_text_normal.
        _buttonBackground = getColorStateList("button_", json);
    }

    private FeatureColors(Parcel in) {
        _foreground = readInteger(in);
        _background = readInteger(in);
        // The flag is stored as an int, 1 for true and 0 for false, matching writeToParcel.
        _isLight = in.readInt() != 0;
        _highlight = readInteger(in);
        _header = readInteger(in);
        _headerButtons = readInteger(in);

        _buttonNormal = readInteger(in);
        _buttonPressed = readInteger(in);
        _buttonSelected = readInteger(in);
        _buttonDisabled = readInteger(in);

        // A null list written by writeParcelable comes back as null here.
        _buttonText = in.readParcelable(ColorStateList.class.getClassLoader());
        _buttonBackground = in.readParcelable(ColorStateList.class.getClassLoader());
    }

    public Integer getForeground() {
        return _foreground;
    }

    public Integer getBackground() {
        return _background;
    }

    public Integer getHighlight() {
        return _highlight;
    }

    public Integer getHeader() {
        return _header;
    }

    public Integer getButtonNormal() {
        return _buttonNormal;
    }

    public Integer getButtonPressed() {
        return _buttonPressed;
    }

    public Integer getButtonSelected() {
        return _buttonSelected;
    }

    public Integer getButtonDisabled() {
        return _buttonDisabled;
    }

    public ColorStateList getButtonText() {
        return _buttonText;
    }

    public ColorStateList getButtonBackground() {
        return _buttonBackground;
    }

    /**
     * Returns null when there is no normal button color. The order of addState matters, because
     * StateListDrawable uses the first entry that matches: disabled wins over pressed, and pressed
     * wins over selected.
     */
    public StateListDrawable getButtonBackgroundDrawable() {
        if (_buttonBackgroundDrawable == null) {
            if (_buttonNormal == null) {
                return null;
            } else {
                StateListDrawable drawable = new StateListDrawable();
                if (_buttonDisabled != null) {
                    drawable.addState(new int[]{-android.R.attr.state_enabled}, new ColorDrawable(_buttonDisabled));
                }
                if (_buttonPressed != null) {
                    drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(_buttonPressed));
                }
                if (_buttonSelected != null) {
                    drawable.addState(new int[]{android.R.attr.state_selected}, new ColorDrawable(_buttonSelected));
                }
                // The wildcard entry matches every state, so it must be added last or it would
                // hide the entries after it.
                drawable.addState(StateSet.WILD_CARD, new ColorDrawable(_buttonNormal));

                _buttonBackgroundDrawable = drawable;
            }
        }

        // A new drawable made from the shared ConstantState gives each caller its own state
        // tracking, so views using the result do not show each other's pressed or selected state.
        return (StateListDrawable) _buttonBackgroundDrawable.getConstantState().newDrawable();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The write order must match the read order in the Parcel constructor field by field.
        writeInteger(_foreground, parcel);
        writeInteger(_background, parcel);
        parcel.writeInt(_isLight ? 1 : 0);
        writeInteger(_highlight, parcel);
        writeInteger(_header, parcel);
        writeInteger(_headerButtons, parcel);

        writeInteger(_buttonNormal, parcel);
        writeInteger(_buttonPressed, parcel);
        writeInteger(_buttonSelected, parcel);
        writeInteger(_buttonDisabled, parcel);

        parcel.writeParcelable(_buttonText, flags);
        parcel.writeParcelable(_buttonBackground, flags);
    }

    /**
     * Prefixes '#' before parsing, so "80ff0000" becomes #80ff0000, i.e. half-alpha red. An absent
     * key returns defaultColor silently. An unparseable value logs a warning and also returns
     * defaultColor.
     */
    private static Integer parseColor(String name, JsonObject json, int defaultColor) {
        Integer retval = defaultColor;
        String str = getString(name, json);
        if (str != null) {
            try {
                int color = Color.parseColor("#" + str);
                retval = color;
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Invalid color: " + str);
            }
        }

        return retval;
    }

    /**
     * Always builds four entries. Because the first matching entry wins, a disabled view shows the
     * disabled color even while pressed, and the empty state set at the end catches every other
     * state.
     */
    public static ColorStateList createColorStateList(int normal, int disabled, int pressed, int selected) {
        final int[][] states = new int[4][];
        final int[] colors = new int[4];
        int i = 0;

        states[i] = new int[] { -android.R.attr.state_enabled };
        colors[i] = disabled;
        i++;

        states[i] = new int[] { android.R.attr.state_pressed };
        colors[i] = pressed;
        i++;

        states[i] = new int[] { android.R.attr.state_selected };
        colors[i] = selected;
        i++;

        // Default for all of above
        states[i] = new int[] {};
        colors[i] = normal;
        i++;

        return new ColorStateList(states, colors);
    }

    /**
     * Keeps the RGB of textColor and sets alpha to 85 of 255 (about a third). For example,
     * 0xff336699 becomes 0x55336699.
     */
    public static int createHintColor(int textColor) {
        return Color.argb(85, Color.red(textColor), Color.green(textColor), Color.blue(textColor));
    }

    /**
     * Same as the hint color but with alpha 26 (about a tenth). For example, 0xff336699 becomes
     * 0x1a336699.
     */
    public static int createBorderColor(int textColor) {
        return Color.argb(26, Color.red(textColor), Color.green(textColor), Color.blue(textColor));
    }

    public enum ImagePosition { NONE, LEFT, RIGHT }
    /**
     * Insets the divider line by the list_divider_horizontal_padding dimension on each side that
     * has no image. LEFT drops the left inset, RIGHT drops the right inset, and NONE insets both
     * sides.
     */
    public static Drawable createDividerDrawable(Resources resources, int textColor, ImagePosition imagePosition) {
        ColorDrawable dividerDrawable = new ColorDrawable(createBorderColor(textColor));
        final InsetDrawable divider;
        final int padding = resources.getDimensionPixelSize(R.dimen.list_divider_horizontal_padding);

        switch (imagePosition) {
            // Any unlisted position is treated like NONE.
            default:
            case NONE:
                divider = new InsetDrawable(dividerDrawable, padding, 0, padding, 0);
                break;
            case LEFT:
                divider = new InsetDrawable(dividerDrawable, 0, 0, padding, 0);
                break;
            case RIGHT:
                divider = new InsetDrawable(dividerDrawable, padding, 0, 0, 0);
                break;
        }

        return divider;
    }

    /**
     * Tints all four compound drawables with the color and sets them again with their intrinsic
     * bounds. The text color changes only when setTextColor is true.
     */
    public static void setButtonColor(TextView view, int color, boolean setTextColor) {
        if (setTextColor) {
            view.setTextColor(color);
        }

        // The array holds the left, top, right and bottom drawables in that order, and any of them
        // may be null.
        Drawable[] drawables = view.getCompoundDrawables();
        view.setCompoundDrawablesWithIntrinsicBounds(
                drawableWithColor(drawables[0], color),
                drawableWithColor(drawables[1], color),
                drawableWithColor(drawables[2], color),
                drawableWithColor(drawables[3], color)
        );
    }

    /**
     * A null drawable passes through as null. Otherwise DrawableCompat.wrap makes the drawable
     * tintable on older platforms, and SRC_IN keeps its alpha shape while replacing its color.
     */
    public static Drawable drawableWithColor(Drawable drawable, int color) {
        Drawable result;

        if (drawable == null) {
            result = null;
        } else {
            result = DrawableCompat.wrap(drawable);
            DrawableCompat.setTint(result, color);
            DrawableCompat.setTintMode(result, PorterDuff.Mode.SRC_IN);
        }

        return result;
    }

    /**
     * Same as the single-color version, but the tint follows the view's state through the list.
     */
    public static Drawable drawableWithColor(Drawable drawable, ColorStateList colorStateList) {
        Drawable result;

        if (drawable == null) {
            result = null;
        } else {
            result = DrawableCompat.wrap(drawable);
            DrawableCompat.setTintList(result, colorStateList);
            DrawableCompat.setTintMode(result, PorterDuff.Mode.SRC_IN);
        }

        return result;
    }

    /**
     * The normal color is required: if it is missing the method returns null, and if it is invalid
     * it logs an error and returns null. The other states are optional and are skipped when
     * missing or invalid. Example: with only button_normal "000000" and button_pressed "ff0000",
     * the list has two entries, pressed and then the catch-all black.
     */
    private static ColorStateList getColorStateList(String prefix, JsonObject json) {
        ColorStateList list = null;

        // Counts the colors actually parsed, so the arrays below get exactly one slot per entry.
        int numInColors = 0;
        String str = getString(prefix + "normal", json);
        final int normalColor;
        if (str == null) {
            return null;
        }

        try {
            normalColor = Color.parseColor("#" + str);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Invalid normal color: " + str);
            return null;
        }
        numInColors++;


        // Integer.MIN_VALUE marks a state whose color was not parsed.
        int disabledColor = Integer.MIN_VALUE;
        int pressedColor = Integer.MIN_VALUE;
        int selectedColor = Integer.MIN_VALUE;

        str = getString(prefix + "disabled", json);
        if (str != null) {
            try {
                disabledColor = Color.parseColor("#" + str);
                numInColors++;
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Invalid color: " + str);
            }
        }

        str = getString(prefix + "pressed", json);
        if (str != null) {
            try {
                pressedColor = Color.parseColor("#" + str);
                numInColors++;
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Invalid color: " + str);
            }
        }

        str = getString(prefix + "selected", json);
        if (str != null) {
            try {
                selectedColor = Color.parseColor("#" + str);
                numInColors++;
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Invalid color: " + str);
            }
        }

        // The entries follow the same disabled, pressed, selected, then default order as
        // createColorStateList, so the earlier state wins when several apply.
        final int[][] states = new int[numInColors][];
        final int[] colors = new int[numInColors];
        int i = 0;

        if (disabledColor != Integer.MIN_VALUE) {
            states[i] = new int[] { -android.R.attr.state_enabled };
            colors[i] = disabledColor;
            i++;
        }

        if (pressedColor != Integer.MIN_VALUE) {
            states[i] = new int[] { android.R.attr.state_pressed };
            colors[i] = pressedColor;
            i++;
        }

        if (selectedColor != Integer.MIN_VALUE) {
            states[i] = new int[] { android.R.attr.state_selected };
            colors[i] = selectedColor;
            i++;
        }

        if (normalColor != Integer.MIN_VALUE) {
            // Default for all of above
            states[i] = new int[] { };
            colors[i] = normalColor;
            i++;
        }

        list = new ColorStateList(states, colors);

        return list;
    }

    /**
     * Returns null only when the key is absent. A present element is read as its string form.
     */
    private static String getString(String name, JsonObject json) {
        JsonElement value = json.get(name);
        return value != null ? value.getAsString() : null;
    }

    /**
     * Writes a presence flag before the value: null becomes [0], and 5 becomes [1, 5].
     */
    private static void writeInteger(Integer value, Parcel out) {
        if (value == null) {
            out.writeInt(0);
        } else {
            out.writeInt(1);
            out.writeInt(value);
        }
    }

    /**
     * Mirrors writeInteger: it reads the flag and reads a value only when the flag is non-zero.
     */
    private static Integer readInteger(Parcel in) {
        return (in.readInt() != 0) ? in.readInt() : null;
    }
}
