/*
 * Immutable pair of unit and value. getAlpha turns either scale into an alpha from 0 to 255, and
 * applyToDrawable sets that alpha on a tile drawable only when it is below fully opaque.
 */
package com.belronor.android.framework.settings;

import android.graphics.drawable.Drawable;

import com.belronor.android.framework.settings.helpers.TransparencyUnit;

import java.util.Set;

/**
 * The transparency of a layer's tiles (Transparency@units). A PERCENT value (also used when the
 * unit is missing) runs from 0, opaque, to 100, invisible; an ALPHA value is the drawable alpha
 * from 0, invisible, to 255, opaque. Values out of range are clamped.
 */
public class LayerTransparency {

    /** No transparency, for layers without a Transparency element. */
    public static final LayerTransparency OPAQUE = new LayerTransparency(TransparencyUnit.PERCENT, 0);

    private static final int MAX_ALPHA = 255;

    private final TransparencyUnit unit;
    private final int value;

    public LayerTransparency(TransparencyUnit unit, int value) {
        this.unit = unit;
        this.value = value;
    }

    /**
     * The drawable alpha this transparency stands for.
     */
    public int getAlpha() {
        int alpha;
        if (unit == TransparencyUnit.ALPHA) {
            alpha = value;
        } else {
            // Percent is clamped to 0..100 and inverted. Example: 25 gives 255 × 75 / 100 =
            // 191.25, rounded to 191, and 150 clamps to 100 and gives 0. A null unit also takes
            // this branch.
            alpha = Math.round(MAX_ALPHA * (100 - Math.max(0, Math.min(100, value))) / 100.0f);
        }
        // Clamps ALPHA values, so 300 becomes 255 and -5 becomes 0.
        return Math.max(0, Math.min(MAX_ALPHA, alpha));
    }

    /**
     * Returns the tile drawable with this transparency applied. The tile carries the images of
     * the active layers already drawn together, so the alpha applies to the whole drawable. The
     * drawable is mutated first, so drawables sharing its state keep their alpha.
     */
    public Drawable applyToDrawable(Drawable marker, Set<String> activeLayerIDsInDrawingSequence) {
        int alpha = getAlpha();
        // At 255 the drawable is returned as given, without being mutated.
        if (alpha < MAX_ALPHA) {
            marker = marker.mutate();
            marker.setAlpha(alpha);
        }
        return marker;
    }
}
