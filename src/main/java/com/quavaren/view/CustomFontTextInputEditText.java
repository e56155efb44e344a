/*
 * Base for material text input fields that replaces each typeface set on them with an asset font
 * for the same style. The regular font comes from a required subclass path, and the bold, italic
 * and bold-italic paths are optional, with the regular font used when they are null. Typefaces are
 * cached in a static array per concrete subclass that all its instances share, separate from the
 * other custom-font bases.
 */
package com.quavaren.view;

import android.content.Context;
import android.graphics.Typeface;
import android.support.design.widget.TextInputEditText;
import android.util.AttributeSet;

import java.util.HashMap;
import java.util.Map;

/**
 * Base for text input fields that draw every text style from font assets. The cache is static
 * and kept per subclass, so every instance of one subclass shares it.
 */
public abstract class CustomFontTextInputEditText extends TextInputEditText {
    /**
     * Per subclass, an array indexed by the Typeface style constants NORMAL to BOLD_ITALIC, which
     * are 0 to 3. Each entry is filled lazily.
     */
    private static final Map<Class<?>, Typeface[]> _typefacesByClass = new HashMap<>();

    /**
     * Regular font asset path; it is also the fallback for any style whose path getter returns
     * null.
     */
    protected abstract String getFontPathName();

    /**
     * Null by default, which makes bold text reuse the regular font.
     */
    protected String getBoldFontPathName() {
        return null;
    }

    protected String getItalicFontPathName() {
        return null;
    }

    protected String getBoldItalicFontPathName() {
        return null;
    }

    @SuppressWarnings("unused")
    protected CustomFontTextInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The requested typeface is applied first so that its style is readable from getTypeface. The
     * replacement then goes through super.setTypeface, not this override.
     */
    @Override
    public void setTypeface(Typeface tf, int style) {
        super.setTypeface(tf, style);
        initializeCustomFontEditText();
    }

    private void initializeCustomFontEditText() {
        // No fonts are loaded in the layout editor; the typeface from the superclass stays.
        if (!isInEditMode()) {
            final Typeface typeface = getTypeface();
            // A field with no typeface is treated as style 0, NORMAL.
            final int style = (typeface == null) ? 0 : typeface.getStyle();
            switch (style) {
                case Typeface.BOLD:
                    if (getTypefaces()[Typeface.BOLD] == null) {
                        final String filename = getBoldFontPathName();
                        getTypefaces()[Typeface.BOLD] = (filename != null) ?
                                Typeface.createFromAsset(getContext().getAssets(), filename) :
                                getNormalTypeface();
                    }
                    super.setTypeface(getTypefaces()[Typeface.BOLD], Typeface.BOLD);
                    break;

                case Typeface.ITALIC:
                    // A null italic path caches the regular font under ITALIC, so the getter is
                    // not asked again for this subclass.
                    if (getTypefaces()[Typeface.ITALIC] == null) {
                        final String filename = getItalicFontPathName();
                        getTypefaces()[Typeface.ITALIC] = (filename != null) ?
                                Typeface.createFromAsset(getContext().getAssets(), filename) :
                                getNormalTypeface();
                    }
                    // The ITALIC flag lets the superclass slant the text when the chosen font is
                    // upright.
                    super.setTypeface(getTypefaces()[Typeface.ITALIC], Typeface.ITALIC);
                    break;

                case Typeface.BOLD_ITALIC:
                    if (getTypefaces()[Typeface.BOLD_ITALIC] == null) {
                        final String filename = getBoldItalicFontPathName();
                        getTypefaces()[Typeface.BOLD_ITALIC] = (filename != null) ?
                                Typeface.createFromAsset(getContext().getAssets(), filename) :
                                getNormalTypeface();
                    }
                    super.setTypeface(getTypefaces()[Typeface.BOLD_ITALIC], Typeface.BOLD_ITALIC);
                    break;

                case Typeface.NORMAL:
                // Other style values share the regular font, and their value is kept.
                default:
                    super.setTypeface(getNormalTypeface(), style);
                    break;
            }
        }
    }

    /**
     * The typefaces of this view's subclass, created empty on first use.
     */
    private Typeface[] getTypefaces() {
        Typeface[] typefaces = _typefacesByClass.get(getClass());
        if (typefaces == null) {
            typefaces = new Typeface[]{null, null, null, null};
            _typefacesByClass.put(getClass(), typefaces);
        }
        return typefaces;
    }

    /**
     * The regular typeface is read from assets once per subclass and reused by every instance
     * after that.
     */
    private Typeface getNormalTypeface() {
        if (getTypefaces()[Typeface.NORMAL] == null) {
            getTypefaces()[Typeface.NORMAL] = Typeface.createFromAsset(getContext().getAssets(), getFontPathName());
        }
        return getTypefaces()[Typeface.NORMAL];
    }
}
