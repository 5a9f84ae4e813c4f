/*
 * Holds an immutable outline size in pixels and its colour, passed unchanged to
 * StrokableTextView.setStroke.
 */
package com.belronor.android.framework.settings.skins;

/**
 * A text or panel outline of the skin (StrokeColor@size, already in pixels, and its colour).
 */
public class StrokeColor {

    /**
     * SkinHelper itself uses a size of 0 to clear an outline.
     */
    private final int sizePx;
    private final int color;

    public StrokeColor(int sizePx, int color) {
        this.sizePx = sizePx;
        this.color = color;
    }

    public int getSizePx() {
        return sizePx;
    }

    public int getColor() {
        return color;
    }
}
