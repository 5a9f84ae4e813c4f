package com.belronor.android.framework.settings;

/**
 * A base-map layer (BasemapLayers/Layer), drawn under the weather layers.
 */
public class BasemapLayer extends Layer {
}
