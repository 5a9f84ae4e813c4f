/*
 * Ties each wind speed unit to two string resources: a stored value used in the preferences and a
 * display name. It offers two lookups because the two sources spell the unit differently: the
 * config uses the constant name, and the preferences use the resource value string. Both lookups
 * return null rather than a default, so callers choose the fallback.
 */
package com.belronor.android.framework.settings.helpers;

import android.content.Context;

import com.belronor.android.framework.ui.utils.IHaveNameAndValueIds;
import com.belronor.android.weather.R;

/**
 * Speed (wind) units. The config names them by constant name (WindUnit), the preferences by the string of
 * getValueResId.
 */
public enum SpeedUnit implements IHaveNameAndValueIds {

    /**
     * Each constant takes its value resource first and its name resource second, in the order the
     * constructor expects.
     */
    MPH(R.string.speed_unit_mph_value, R.string.speed_unit_mph_name),
    KPH(R.string.speed_unit_kph_value, R.string.speed_unit_kph_name);

    /**
     * Resource ids; they are resolved to text only through a Context at lookup or display time.
     */
    private final int valueResId;
    private final int nameResId;

    private SpeedUnit(int valueResId, int nameResId) {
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
     * Matches the constant name, ignoring case and surrounding blanks; null when nothing matches.
     */
    public static SpeedUnit getUnitFromStringByName(String name) {
        // Checks case-insensitively against the constant name, after trimming; for example, " kph
        // " gives KPH.
        if (name != null) {
            for (SpeedUnit unit : values()) {
                if (unit.name().equalsIgnoreCase(name.trim())) {
                    return unit;
                }
            }
        }
        return null;
    }

    /**
     * Matches the stored preference value (the string of getValueResId); null when nothing matches.
     */
    public static SpeedUnit getUnitFromStringByKey(Context context, String key) {
        if (key != null) {
            for (SpeedUnit unit : values()) {
                // Resolves the resource string on each call and compares it exactly:
                // case-sensitive and untrimmed, unlike the by-name lookup.
                if (key.equals(context.getString(unit.valueResId))) {
                    return unit;
                }
            }
        }
        return null;
    }
}
