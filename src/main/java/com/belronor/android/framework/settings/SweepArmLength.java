/*
 * Immutable unit and value pair fixed by the constructor. The unit is stored as given, null
 * included.
 */
package com.belronor.android.framework.settings;

import com.belronor.android.framework.settings.helpers.SweepArmLengthUnit;

/**
 * The length of a sweeping-radar arm (SweepArmLength@unit); the value is -1 when not a number.
 */
public class SweepArmLength {

    private final SweepArmLengthUnit unit;
    private final int value;

    public SweepArmLength(SweepArmLengthUnit unit, int value) {
        this.unit = unit;
        this.value = value;
    }
}
