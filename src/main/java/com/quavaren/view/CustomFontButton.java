package com.quavaren.view;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

/**
 * Base for buttons that draw every text style from font assets named by subclasses. The cache is
 * static, so every instance of every subclass shares it.
 */
public abstract class CustomFontButton extends AppCompatButton {
    /**
     * Indexed by the Typeface style constants NORMAL, BOLD, ITALIC and BOLD_ITALIC, which are 0 to
     * 3. Each entry is filled lazily on first use.
     */
    private static Typeface[] _typefaces = new Typeface[]{null, null, null, null};
    
    /**
     * Asset path of the regular font. It must not be null, because it is loaded without a check.
     */
    protected abstract String getFontPathName();
    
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
    protected CustomFontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setTypeface(Typeface tf, int style) {
        super.setTypeface(tf, style);
        initializeCustomFontButton();
    }
    
    private void initializeCustomFontButton() {
        // The layout preview skips asset loading.
        if (!isInEditMode()) {
            final Typeface typeface = getTypeface();
            final int style = (typeface == null) ? 0 : typeface.getStyle();
            switch (style) {
                case Typeface.BOLD:
                    if (_typefaces[Typeface.BOLD] == null) {
                        final String filename = getBoldFontPathName();
                        // If a style has no font path, it falls back to the regular font, and that
                        // fallback is then cached in the style's slot.
                        _typefaces[Typeface.BOLD] = (filename != null) ? 
                                Typeface.createFromAsset(getContext().getAssets(), filename) :
                                    getNormalTypeface();
                    }
                    super.setTypeface(_typefaces[Typeface.BOLD], Typeface.BOLD);
                    break;
                    
                case Typeface.ITALIC:
                    if (_typefaces[Typeface.ITALIC] == null) {
                        final String filename = getItalicFontPathName();
                        _typefaces[Typeface.ITALIC] = (filename != null) ? 
                                Typeface.createFromAsset(getContext().getAssets(), filename) :
                                    getNormalTypeface();
                    }
                    super.setTypeface(_typefaces[Typeface.ITALIC], Typeface.ITALIC);
                    break;
                    
                case Typeface.BOLD_ITALIC:
                    if (_typefaces[Typeface.BOLD_ITALIC] == null) {
                        final String filename = getBoldItalicFontPathName();
                        _typefaces[Typeface.BOLD_ITALIC] = (filename != null) ? 
                                Typeface.createFromAsset(getContext().getAssets(), filename) :
                                    getNormalTypeface();
                    }
                    super.setTypeface(_typefaces[Typeface.BOLD_ITALIC], Typeface.BOLD_ITALIC);
                    break;
                
                case Typeface.NORMAL:
                default:
                    super.setTypeface(getNormalTypeface(), style);
                    break;
            }
        }
    }
    
    /**
     * Loads the regular font once and reuses it for all later calls.
     */
    private Typeface getNormalTypeface() {
        if (_typefaces[Typeface.NORMAL] == null) {
            _typefaces[Typeface.NORMAL] = Typeface.createFromAsset(getContext().getAssets(), getFontPathName());
        }
        return _typefaces[Typeface.NORMAL];
    }
}
