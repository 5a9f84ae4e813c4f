/*
 * Public-field holder for one category. isNone treats a category as "none" only when both ids
 * equal NONE_ID, which is how GeoOverlay.addDefaultNoneCategory sets them.
 */
package com.belronor.android.framework.settings;

/**
 * One selectable category of a geo overlay (Categories/Category). Filled through its public
 * fields by the parser.
 */
public class OverlayCategory {

    /** The identifiers of the "none" category that every overlay lists first. */
    public static final String NONE_ID = "none";

    /** Category@ID, the Tessera 3.0 feature id. */
    public String tesseraFeatureId;
    public String name;
    /** FeatureID, the Tessera 2.0 feature id. */
    public String featureId;
    public boolean onByDefault;

    /**
     * True for the "none" category: choosing it turns the overlay off.
     */
    public boolean isNone() {
        return NONE_ID.equals(featureId) && NONE_ID.equals(tesseraFeatureId);
    }

    @Override
    public String toString() {
        // Falls back to featureId when no name was set, and gives null when both are missing.
        return name != null ? name : featureId;
    }
}
