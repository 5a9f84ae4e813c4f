/*
 * Immutable description of one skin font: its name, size, typeface name and colour are fixed at
 * construction and only read back through getters.
 */
package com.belronor.android.framework.settings.skins;

/**
 * A font of the skin (@fontName @fontSize @fontTypeface and red/green/blue). The size is in sp,
 * 0 keeps the view's size; the typeface is normal, bold, italic or bold_italic.
 */
public class TextFont {

    /**
     * All four fields are final, so once built, a font never changes, even when several panels
     * refer to it.
     */
    private final String fontName;
    private final int fontSize;
    private final String fontTypeface;
    private final int color;

    public TextFont(String fontName, int fontSize, String fontTypeface, int color) {
        this.fontName = fontName;
        this.fontSize = fontSize;
        this.fontTypeface = fontTypeface;
        this.color = color;
    }

    public String getFontName() {
        return fontName;
    }

    public int getFontSize() {
        return fontSize;
    }

    public String getFontTypeface() {
        return fontTypeface;
    }

    public int getColor() {
        return color;
    }
}
