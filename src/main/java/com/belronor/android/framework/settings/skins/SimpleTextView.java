/*
 * Describes how one text element is styled: a font, an optional outline and an on or off shadow.
 * SkinHelper.skinTextView reads all three.
 */
package com.belronor.android.framework.settings.skins;

/**
 * The look of a single text of the skin: font, outline and shadow (@isShadow).
 */
public class SimpleTextView {

    /**
     * When true, SkinHelper adds a fixed black shadow; when false, it removes any shadow.
     */
    private boolean withShadow;
    private StrokeColor strokeColor;
    /**
     * Null leaves the view's font untouched.
     */
    private TextFont currentTextFont;

    public boolean isWithShadow() {
        return withShadow;
    }

    public void setWithShadow(boolean withShadow) {
        this.withShadow = withShadow;
    }

    /**
     * Null when the text has no outline.
     */
    public StrokeColor getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(StrokeColor strokeColor) {
        this.strokeColor = strokeColor;
    }

    public TextFont getCurrentTextFont() {
        return currentTextFont;
    }

    public void setCurrentTextFont(TextFont currentTextFont) {
        this.currentTextFont = currentTextFont;
    }
}
