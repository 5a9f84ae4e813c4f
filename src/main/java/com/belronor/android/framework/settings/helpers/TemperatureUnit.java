/*
 * Ties each temperature unit to a stored preference value resource and a display name resource.
 * Config text is matched by constant name, while saved preferences are matched by the resolved
 * value string, so each source has its own lookup. Neither lookup falls back to a default unit:
 * both return null when nothing matches.
 */
package com.belronor.android.framework.settings.helpers;

import android.content.Context;

import com.belronor.android.framework.ui.utils.IHaveNameAndValueIds;
import com.belronor.android.weather.R;

/**
 * Temperature units. The config names them by constant name, the preferences by the string of
 * getValueResId.
 */
public enum TemperatureUnit implements IHaveNameAndValueIds {

    /**
     * The value resource comes first and the name resource second, in the order the constructor
     * expects.
     */
    F(R.string.temperature_unit_f_value, R.string.temperature_unit_f_name),
    C(R.string.temperature_unit_c_value, R.string.temperature_unit_c_name);

    /**
     * Resource ids; they are resolved to text only through a Context when looked up or shown.
     */
    private final int valueResId;
    private final int nameResId;

    private TemperatureUnit(int valueResId, int nameResId) {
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
    public static TemperatureUnit getUnitFromStringByName(String name) {
        if (name != null) {
            // The match is case-insensitive on the trimmed text, so "f" and " F " both give F.
            for (TemperatureUnit unit : values()) {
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
    public static TemperatureUnit getUnitFromStringByKey(Context context, String key) {
        if (key != null) {
            for (TemperatureUnit unit : values()) {
                // Resolves the resource on every call and compares it exactly, with no trimming or
                // case folding.
                if (key.equals(context.getString(unit.valueResId))) {
                    return unit;
                }
            }
        }
        return null;
    }
}
