/*
 * Immutable interval stored as given. Everything except toString works on the millisecond value,
 * so intervals in different units compare by duration.
 */
package com.belronor.android.framework.settings;

import com.belronor.android.framework.settings.helpers.PollingUnit;

/**
 * A polling interval of the config (Polling@units). A missing or unknown unit counts as minutes.
 */
public class Polling {

    private final PollingUnit unit;
    private final int value;

    public Polling(PollingUnit unit, int value) {
        this.unit = unit != null ? unit : PollingUnit.MINUTES;
        this.value = value;
    }

    public long getPollingIntervalInMilliseconds() {
        switch (unit) {
        case SECONDS:
            // The long literals make the product a long, so it cannot overflow int. Example: 2
            // HOURS gives 2 × 60 × 60 × 1000 = 7,200,000 ms.
            return value * 1000L;
        case HOURS:
            return value * 60L * 60L * 1000L;
        case MINUTES:
        default:
            return value * 60L * 1000L;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Polling)) {
            return false;
        }
        return getPollingIntervalInMilliseconds() == ((Polling) o).getPollingIntervalInMilliseconds();
    }

    @Override
    public int hashCode() {
        long ms = getPollingIntervalInMilliseconds();
        return (int) (ms ^ (ms >>> 32));
    }

    @Override
    public String toString() {
        // Shows the value and unit as given, so equal intervals such as 120 SECONDS and 2 MINUTES
        // print differently.
        return value + " " + unit;
    }
}
