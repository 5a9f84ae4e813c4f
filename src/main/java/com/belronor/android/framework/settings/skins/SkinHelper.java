/*
 * Pushes skin settings onto Android text views. applyFontConfig sets typeface, size and colour,
 * and skinTextView builds on it to add background, outline and shadow. The class holds no state,
 * and each skinTextView call sets the outline and shadow either on or off, so reskinning a reused
 * view never keeps an earlier look.
 */
package com.belronor.android.framework.settings.skins;

import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.TextView;

import com.belronor.android.framework.ui.controlls.StrokableTextView;

/**
 * Applies skin values to views. Null skin values leave the view as it is.
 */
public class SkinHelper {

    /**
     * The skin can only switch the shadow on or off; it is always a 2-pixel blur, shifted 1 pixel
     * right and down, in black.
     */
    private static final float SHADOW_RADIUS = 2.0f;
    private static final float SHADOW_OFFSET = 1.0f;
    private static final int SHADOW_COLOR = Color.BLACK;

    private SkinHelper() {
    }

    /**
     * Sets the typeface (family fontName, style fontTypeface), the size in sp (unless 0) and the
     * colour of the font. A null font changes nothing.
     */
    public static void applyFontConfig(TextFont font, TextView view) {
        // A null view is ignored as well as a null font.
        if (font == null || view == null) {
            return;
        }
        // The typeface changes only when a family or style is given. A null family passed to
        // Typeface.create falls back to the default family in the chosen style.
        if (font.getFontName() != null || font.getFontTypeface() != null) {
            view.setTypeface(Typeface.create(font.getFontName(), getTypefaceStyle(font.getFontTypeface())));
        }
        // A size of 0 or less keeps the view's size; otherwise the number is taken as sp.
        if (font.getFontSize() > 0) {
            view.setTextSize(font.getFontSize());
        }
        // Unlike size and typeface, the colour is set without an unset check.
        view.setTextColor(font.getColor());
    }

    /**
     * Applies everything: see {@link #skinTextView(SimpleTextView, StrokableTextView, boolean)}
     * with a transparent background.
     */
    public static void skinTextView(SimpleTextView skin, StrokableTextView view) {
        skinTextView(skin, view, true);
    }

    /**
     * Applies the font, the outline and the shadow of the skin. With clearBackground the view's
     * background becomes transparent, so the panel behind it shows; false keeps a background the
     * caller has set.
     */
    public static void skinTextView(SimpleTextView skin, StrokableTextView view, boolean clearBackground) {
        if (skin == null || view == null) {
            return;
        }
        if (clearBackground) {
            view.setBackgroundColor(Color.TRANSPARENT);
        }
        applyFontConfig(skin.getCurrentTextFont(), view);
        StrokeColor stroke = skin.getStrokeColor();
        if (stroke != null) {
            view.setStroke(stroke.getSizePx(), stroke.getColor());
        } else {
            // Clears any outline left from an earlier skin.
            view.setStroke(0, 0);
        }
        if (skin.isWithShadow()) {
            view.setShadowLayer(SHADOW_RADIUS, SHADOW_OFFSET, SHADOW_OFFSET, SHADOW_COLOR);
        } else {
            // A radius of 0 removes the shadow layer, so a shadow from an earlier skin does not
            // persist.
            view.setShadowLayer(0, 0, 0, 0);
        }
    }

    /**
     * Ignores case and outer blanks. For example, " Bold_Italic " becomes "bold_italic" and gives
     * BOLD_ITALIC, while unknown text such as "light" gives NORMAL.
     */
    private static int getTypefaceStyle(String typeface) {
        if (typeface == null) {
            return Typeface.NORMAL;
        }
        String t = typeface.trim().toLowerCase();
        if ("bold_italic".equals(t) || "bolditalic".equals(t)) {
            return Typeface.BOLD_ITALIC;
        } else if ("bold".equals(t)) {
            return Typeface.BOLD;
        } else if ("italic".equals(t)) {
            return Typeface.ITALIC;
        }
        return Typeface.NORMAL;
    }
}
