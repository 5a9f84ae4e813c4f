/*
 * Immutable unit and value pair fixed by the constructor, storing the unit as given, null
 * included.
 */
package com.belronor.android.framework.settings;

import com.belronor.android.framework.settings.helpers.SweepArmSpeedUnit;

/**
 * The speed of a sweeping-radar arm (SweepArmSpeed@unit); the value is -1 when not a number.
 */
public class SweepArmSpeed {

    private final SweepArmSpeedUnit unit;
    private final int value;

    public SweepArmSpeed(SweepArmSpeedUnit unit, int value) {
        this.unit = unit;
        this.value = value;
    }
}
