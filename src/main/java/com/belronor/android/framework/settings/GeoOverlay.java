/*
 * Holds one overlay's settings and its ordered category list, which starts with the "none"
 * category that the constructor adds. Code that rebuilds the list must call clearCategories, then
 * addDefaultNoneCategory, then addCategory for each configured category, or "none" is no longer
 * first.
 */
package com.belronor.android.framework.settings;

import com.belronor.android.framework.wxdata.geodata.helpers.GeoDataType;

import java.util.ArrayList;

/**
 * One geo-data overlay of the config (Overlays/Overlay, AdditionalOverlays/AddOverlay) with its
 * selectable categories. The "none" category always comes first; a new overlay holds only it.
 */
public class GeoOverlay {

    private GeoDataType type;
    private String name;
    private Polling polling;
    private boolean useDecluttering;
    private boolean onByDefault;
    private GeoOverlayFilter filter;
    /**
     * getCategories returns this list itself, so changes made through it change this overlay.
     */
    private final ArrayList<OverlayCategory> categories = new ArrayList<OverlayCategory>();

    public GeoOverlay() {
        addDefaultNoneCategory();
    }

    /**
     * May be null when the config has no OverlayID.
     */
    public GeoDataType getType() {
        return type;
    }

    public void setType(GeoDataType type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Polling getPolling() {
        return polling;
    }

    public void setPolling(Polling polling) {
        this.polling = polling;
    }

    public boolean isUseDecluttering() {
        return useDecluttering;
    }

    public void setUseDecluttering(boolean useDecluttering) {
        this.useDecluttering = useDecluttering;
    }

    public boolean isOnByDefault() {
        return onByDefault;
    }

    public void setOnByDefault(boolean onByDefault) {
        this.onByDefault = onByDefault;
    }

    /**
     * Null when the overlay has no ExcludeOptions.
     */
    public GeoOverlayFilter getFilter() {
        return filter;
    }

    public void setFilter(GeoOverlayFilter filter) {
        this.filter = filter;
    }

    public ArrayList<OverlayCategory> getCategories() {
        return categories;
    }

    /**
     * Removes the "none" entry too. Without a following addDefaultNoneCategory, the list no longer
     * starts with it.
     */
    public void clearCategories() {
        categories.clear();
    }

    /**
     * Appends rather than inserts, so it puts "none" first only on an empty list, and each call
     * adds another copy.
     */
    public void addDefaultNoneCategory() {
        OverlayCategory none = new OverlayCategory();
        // Both ids are set to NONE_ID because OverlayCategory.isNone checks both.
        none.featureId = OverlayCategory.NONE_ID;
        none.tesseraFeatureId = OverlayCategory.NONE_ID;
        none.name = OverlayCategory.NONE_ID;
        categories.add(none);
    }

    public void addCategory(OverlayCategory category) {
        categories.add(category);
    }

    @Override
    public String toString() {
        // Null when no name was set.
        return name;
    }
}
