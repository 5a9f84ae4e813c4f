/*
 * Picks between single tiles and loop frames for one tile request.
 */
package com.belronor.android.framework.wxdata.controller.helpers;

/**
 * How a tile request shows its tiles: one image per tile (STATIC) or the frames of the loop
 * (ANIMATION).
 */
public enum UITileMode {
    STATIC,
    ANIMATION
}
