/*
 * Holds one configured layer's settings, filled through setters. Names and legend images are kept
 * in maps whose null key holds the fallback, and getName and getLegendImageName resolve them.
 * Equality and hash code use the runtime class plus the identifiers, URL and names, so MultiLayer
 * can extend them with its sublayers while a plain Layer never equals a subclass instance.
 */
package com.belronor.android.framework.settings;

import com.google.android.maps.GeoPoint;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One map layer of the config (RasterLayers/Layer, BasemapLayers/Layer, MultiLayer/Layer).
 * Equality covers the identifiers, the URL and the names, so the parser's set keeps one entry
 * per configured layer.
 */
public class Layer {

    private String tesseraID;
    private String futureID;
    private String url;
    /** Names by locale (language such as "en", or a full locale such as "en_US"); the key null holds the default. */
    private final Map<String, String> localizedNames = new HashMap<String, String>();
    private Polling polling;
    private boolean showLegend;
    private boolean showLoop;
    /** Legend image names by units; the key null holds the one without units. */
    private final Map<String, String> legendImageNames = new HashMap<String, String>();
    private boolean unitDependentImage;
    private LayerTransparency transparency;
    private boolean bumpMapping;
    private String warningText;
    private int logoNameResource = -1;
    private GeoPoint sweepArmPosition;
    private SweepArmSpeed sweepArmSpeed;
    private SweepArmLength sweepArmLength;
    private float sweepArmOpaqueness = -1.0f;
    private boolean onByDefault;
    private GeoOverlays additionalOverlays;

    /**
     * The name for the current locale: the full locale first, then its language, then the name
     * without locale, then any name. Null when the layer has no name.
     */
    public String getName() {
        Locale locale = Locale.getDefault();
        // Locale.toString gives forms such as "en_US", matching the full-locale keys. Example:
        // with keys "en" and null and a default locale of en_US, this lookup misses, the language
        // lookup finds "en", and the null-key name is never reached.
        String name = localizedNames.get(locale.toString());
        if (name == null) {
            name = localizedNames.get(locale.getLanguage());
        }
        if (name == null) {
            // HashMap accepts a null key, which putLocalizedName(null, name) fills.
            name = localizedNames.get(null);
        }
        if (name == null && !localizedNames.isEmpty()) {
            // A HashMap has no fixed order, so when there are several names and no match, the one
            // chosen is not tied to the order they were put in.
            name = localizedNames.values().iterator().next();
        }
        return name;
    }

    /**
     * A second name for the same locale key replaces the first.
     */
    public void putLocalizedName(String locale, String name) {
        localizedNames.put(locale, name);
    }

    public String getTesseraID() {
        return tesseraID;
    }

    public void setTesseraID(String tesseraID) {
        this.tesseraID = tesseraID;
    }

    public String getFutureID() {
        return futureID;
    }

    public void setFutureID(String futureID) {
        this.futureID = futureID;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Polling getPolling() {
        return polling;
    }

    public void setPolling(Polling polling) {
        this.polling = polling;
    }

    public boolean isShowLegend() {
        return showLegend;
    }

    public void setShowLegend(boolean showLegend) {
        this.showLegend = showLegend;
    }

    public boolean isShowLoop() {
        return showLoop;
    }

    public void setShowLoop(boolean showLoop) {
        this.showLoop = showLoop;
    }

    /**
     * The legend image for the units, else the one without units, else null.
     */
    public String getLegendImageName(String units) {
        // Example: with images under "metric" and under null, units "imperial" misses and gets the
        // null-key image. Units null hit the null key on the first lookup.
        String name = legendImageNames.get(units);
        return name != null ? name : legendImageNames.get(null);
    }

    public void setLegendImageName(String units, String name) {
        legendImageNames.put(units, name);
    }

    public boolean isUnitDependentImage() {
        return unitDependentImage;
    }

    public void setUnitDependentImage(boolean unitDependentImage) {
        this.unitDependentImage = unitDependentImage;
    }

    /**
     * Never null: a layer without a Transparency element is drawn opaque.
     */
    public LayerTransparency getTransparency() {
        // Returning the shared OPAQUE constant also covers setTransparency(null).
        return transparency != null ? transparency : LayerTransparency.OPAQUE;
    }

    public void setTransparency(LayerTransparency transparency) {
        this.transparency = transparency;
    }

    public void setBumpMapping(boolean bumpMapping) {
        this.bumpMapping = bumpMapping;
    }

    public String getWarningText() {
        return warningText;
    }

    public void setWarningText(String warningText) {
        this.warningText = warningText;
    }

    /**
     * A drawable id; a value > 0 marks a local layer with a logo, -1 none.
     */
    public int getLogoNameResource() {
        return logoNameResource;
    }

    public void setLogoNameResource(int logoNameResource) {
        this.logoNameResource = logoNameResource;
    }

    /**
     * Null when the layer has no sweeping radar.
     */
    public GeoPoint getSweepArmPosition() {
        return sweepArmPosition;
    }

    public void setSweepArmPosition(GeoPoint sweepArmPosition) {
        this.sweepArmPosition = sweepArmPosition;
    }

    public void setSweepArmSpeed(SweepArmSpeed sweepArmSpeed) {
        this.sweepArmSpeed = sweepArmSpeed;
    }

    public void setSweepArmLength(SweepArmLength sweepArmLength) {
        this.sweepArmLength = sweepArmLength;
    }

    public void setSweepArmOpaqueness(float sweepArmOpaqueness) {
        this.sweepArmOpaqueness = sweepArmOpaqueness;
    }

    public boolean isOnByDefault() {
        return onByDefault;
    }

    public void setOnByDefault(boolean onByDefault) {
        this.onByDefault = onByDefault;
    }

    public GeoOverlays getAdditionalOverlays() {
        return additionalOverlays;
    }

    public void setAdditionalOverlays(GeoOverlays additionalOverlays) {
        this.additionalOverlays = additionalOverlays;
    }

    /**
     * The name, as list adapters show it.
     */
    @Override
    public String toString() {
        // Null when the layer has no names, since getName gives null then.
        return getName();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing classes instead of using instanceof keeps equals symmetric. A BasemapLayer and
        // a Layer with equal fields stay different, and MultiLayer's extra sublayer check cannot
        // be skipped from the Layer side.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        Layer other = (Layer) o;
        // Polling, legends, transparency, the sweep arm and the other display fields are left out.
        // Two layers that differ only in those are equal, and a set keeps the one added first.
        return eq(tesseraID, other.tesseraID) && eq(futureID, other.futureID)
                && eq(url, other.url) && localizedNames.equals(other.localizedNames);
    }

    @Override
    public int hashCode() {
        // The class hash mirrors the class check in equals, and the other terms use the same
        // fields as equals, so equal layers always hash alike.
        int h = getClass().hashCode();
        h = 31 * h + (tesseraID == null ? 0 : tesseraID.hashCode());
        h = 31 * h + (futureID == null ? 0 : futureID.hashCode());
        h = 31 * h + (url == null ? 0 : url.hashCode());
        return 31 * h + localizedNames.hashCode();
    }

    /**
     * Null-safe equality: two nulls are equal, and a null and a value are not.
     */
    protected static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
