/*
 * Immutable value key of a latitude and longitude in integer microdegrees, equal exactly when both
 * coordinates match, so it can serve as a hash map key in place of point objects.
 */
package com.belronor.android.framework.wxdata.utils.helpers;

/**
 * Value key of a point in microdegrees, for maps that share GeoPoint instances.
 */
public class GeoPointKey {
    private final int latE6;
    private final int lonE6;

    public GeoPointKey(int latE6, int lonE6) {
        this.latE6 = latE6;
        this.lonE6 = lonE6;
    }

    @Override
    public int hashCode() {
        // The sum may wrap on overflow, and distinct points can share a hash, e.g. (0, 31) and (1,
        // 0) both give 31; equals still tells them apart.
        return 31 * latE6 + lonE6;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GeoPointKey)) {
            return false;
        }
        GeoPointKey other = (GeoPointKey) obj;
        return latE6 == other.latE6 && lonE6 == other.lonE6;
    }
}
