/*
 * Plain value holder for one Tessera layer's type, id, label and maximum zoom, of which only id
 * and maxZoom can be read.
 */
package com.belronor.android.framework.wxdata.utils.tessera.tessera30.settings;

/**
 * One layer of the Tessera settings JSON. Instances are pooled, so they are filled through init.
 */
public class TesseraLayerSettings {
    private TesseraLayerType type;
    private String id;
    private String label;
    private int maxZoom;

    /**
     * Sets all four fields every time, so a pooled instance carries nothing over from its earlier
     * use.
     */
    public void init(TesseraLayerType type, String id, String label, int maxZoom) {
        this.type = type;
        this.id = id;
        this.label = label;
        this.maxZoom = maxZoom;
    }

    public String getId() {
        return id;
    }

    public int getMaxZoom() {
        return maxZoom;
    }

    @Override
    public String toString() {
        return "TesseraLayerSettings [type=" + type + ", id=" + id + ", label=" + label + ", maxZoom=" + maxZoom + "]";
    }
}
