package com.belronor.android.framework.ui.overlay;

/**
 * How a ManagableOverlay follows the map while its scale changes.
 */
public enum ZoomReaction {
    /** Drawn on the map's canvas and scaled with it. */
    SCALE,
    /** Drawn unscaled; only its positions follow the map. */
    STATIC
}
