/*
 * Two modes the holder reads to pick, per layer, the observed Tessera ID or, when set, the
 * forecast ID.
 */
package com.belronor.android.framework.wxdata.utils.tessera;

/**
 * Which tile times a layer shows: the observed past frames, or the forecast frames of a model run
 * (FUTURE).
 */
public enum LayerDisplayMode {
    PAST,
    FUTURE
}
