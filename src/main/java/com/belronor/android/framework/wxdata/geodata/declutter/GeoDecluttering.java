/*
 * Assigns each geo object a minimum zoom level and builds per-level visibility lists.
 * prepareDeclutter first projects every object to level-0 world pixels. It then walks the sorted
 * list in order, raising each object's level until it keeps clear of all earlier objects. Finally
 * it gathers the cumulative per-level lists. prepareDeclutter must run before the lists or
 * statistics are read, and it writes the levels into the objects themselves.
 */
package com.belronor.android.framework.wxdata.geodata.declutter;

import android.util.Log;

import com.belronor.android.framework.wxdata.geodata.items.GeoObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Chooses for each zoom level the geo objects that can be shown there without overlapping: an
 * object's zoom level becomes the lowest level at which it keeps a marker's distance from every
 * object placed before it that shows at that level. Earlier objects of the sorted list win. An
 * object shown at one level stays shown at every higher one; at the highest level all are shown.
 */
public class GeoDecluttering<T extends GeoObject & Comparable<T>> {

    private static final String TAG = GeoDecluttering.class.getSimpleName();

    /**
     * Levels 0..15: the overlay reads at most level 15.
     */
    private static final int ZOOM_LEVELS_COUNT = 16;
    /**
     * The least distance in pixels between the centres of two markers shown together.
     */
    private static final double MIN_DISTANCE_PX = 32;
    /**
     * The width of the world in pixels at zoom level 0.
     */
    private static final double WORLD_SIZE_PX = 256;

    /**
     * Stored as given. The order of this list decides which object wins a conflict, and the
     * objects in it are mutated by prepareDeclutter.
     */
    private final List<T> sortedData;
    /**
     * Null until prepareDeclutter runs. Until then getGeoObjectsForAllZoomLevels returns null and
     * logStatistics logs nothing.
     */
    private List<List<T>> geoObjectsByZoomLevels;

    public GeoDecluttering(List<T> sortedData) {
        this.sortedData = sortedData;
    }

    public void prepareDeclutter() {
        // Each object is projected once, so the conflict checks below compare precomputed
        // coordinates. An empty list yields 16 empty level lists.
        int count = sortedData.size();
        double[] x = new double[count];
        double[] y = new double[count];
        for (int i = 0; i < count; i++) {
            T geoObject = sortedData.get(i);
            x[i] = getWorldX(geoObject.getGeoX());
            y[i] = getWorldY(geoObject.getGeoY());
        }

        int lastLevel = ZOOM_LEVELS_COUNT - 1;
        for (int i = 0; i < count; i++) {
            T geoObject = sortedData.get(i);
            // The reset drops any level left from an earlier run. Stale levels on later objects do
            // no harm, because hasConflict only reads objects before i, and those are already
            // final.
            geoObject.setZoomLevel(0);
            // Example: an earlier neighbour 10 units away conflicts at level 0 (needs 32) and
            // level 1 (needs 16), but not at level 2 (needs 8), so the object gets level 2. The
            // cap at 15 means every object shows at the top level, even if it still overlaps
            // there.
            while (geoObject.getZoomLevel() < lastLevel
                    && hasConflict(i, geoObject.getZoomLevel(), x, y)) {
                geoObject.increaseZoomLevel();
            }
        }

        // An object whose level is at or below the current one is in that level's list, so the
        // lists only grow with the level and keep the sorted order.
        geoObjectsByZoomLevels = new ArrayList<List<T>>(ZOOM_LEVELS_COUNT);
        for (int level = 0; level < ZOOM_LEVELS_COUNT; level++) {
            List<T> levelObjects = new ArrayList<T>();
            for (T geoObject : sortedData) {
                if (geoObject.getZoomLevel() <= level) {
                    levelObjects.add(geoObject);
                }
            }
            geoObjectsByZoomLevels.add(levelObjects);
        }
    }

    /**
     * True when an object before the i-th one shows at the level and lies too close to it there.
     */
    private boolean hasConflict(int i, int level, double[] x, double[] y) {
        // distances double with each level
        double minDistance = MIN_DISTANCE_PX / (1 << level);
        double minDistanceSquared = minDistance * minDistance;
        for (int j = 0; j < i; j++) {
            if (sortedData.get(j).getZoomLevel() <= level) {
                // Example: longitudes 179 and -179 project to x values of about 255.29 and 0.71.
                // The raw dx of 254.58 becomes 256 - 254.58 = 1.42 after wrapping.
                double dx = Math.abs(x[i] - x[j]);
                // across the 180th meridian
                dx = Math.min(dx, WORLD_SIZE_PX - dx);
                double dy = y[i] - y[j];
                // Comparing squared distances avoids a square root. A pair exactly at the minimum
                // distance does not count as a conflict.
                if (dx * dx + dy * dy < minDistanceSquared) {
                    return true;
                }
            }
        }
        return false;
    }

    private static double getWorldX(float longitude) {
        // Example: longitude -180 maps to 0, longitude 0 to 128 and longitude 90 to 192.
        return (longitude + 180.0) / 360.0 * WORLD_SIZE_PX;
    }

    /**
     * Web Mercator; latitudes are clamped to the map's limits.
     */
    private static double getWorldY(float latitude) {
        double lat = Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude)));
        // Example: latitude 0 gives tan 0 + 1/cos 0 = 1, whose log is 0, so y = 0.5 * 256 = 128,
        // the middle of the world. The clamp keeps the log finite near the poles.
        return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * WORLD_SIZE_PX;
    }

    public void logStatistics() {
        if (geoObjectsByZoomLevels == null) {
            return;
        }
        for (int level = 0; level < geoObjectsByZoomLevels.size(); level++) {
            Log.i(TAG, "zoom level " + level + ": " + geoObjectsByZoomLevels.get(level).size() + " of "
                    + sortedData.size() + " objects");
        }
    }

    /**
     * One list per zoom level 0..15, each in the sorted order.
     */
    public List<List<T>> getGeoObjectsForAllZoomLevels() {
        return geoObjectsByZoomLevels;
    }
}
