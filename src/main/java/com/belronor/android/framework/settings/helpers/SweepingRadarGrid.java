/*
 * Lists the grid choices for a sweeping-radar layer, each tied to a stored preference value and a
 * display name resource. Only a preference lookup is offered, matching the stored value text, and
 * it returns null rather than NONE when nothing matches.
 */
package com.belronor.android.framework.settings.helpers;

import android.content.Context;

import com.belronor.android.framework.ui.utils.IHaveNameAndValueIds;
import com.belronor.android.weather.R;

/**
 * The grid drawn over a sweeping-radar layer.
 */
public enum SweepingRadarGrid implements IHaveNameAndValueIds {

    /**
     * The value resource comes first and the name resource second, in the order the constructor
     * expects.
     */
    NONE(R.string.sweeping_radar_grid_none_value, R.string.sweeping_radar_grid_none_name),
    RANGE_RINGS(R.string.sweeping_radar_grid_range_rings_value, R.string.sweeping_radar_grid_range_rings_name);

    private final int valueResId;
    private final int nameResId;

    private SweepingRadarGrid(int valueResId, int nameResId) {
        this.valueResId = valueResId;
        this.nameResId = nameResId;
    }

    @Override
    public int getValueResId() {
        return valueResId;
    }

    @Override
    public int getNameResId() {
        return nameResId;
    }

    /**
     * Matches the stored preference value; null when nothing matches.
     */
    public static SweepingRadarGrid getGridFromStringByKey(Context context, String key) {
        if (key != null) {
            for (SweepingRadarGrid grid : values()) {
                // Compares exactly, case-sensitive and untrimmed, against the resource string that
                // the Context resolves on each call.
                if (key.equals(context.getString(grid.valueResId))) {
                    return grid;
                }
            }
        }
        // An unknown value gives null, not NONE, so the caller decides whether a missing grid
        // means no grid.
        return null;
    }
}
