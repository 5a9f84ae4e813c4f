/*
 * Holds two start-up facts for the app: a fixed flag, given at construction, for whether stations
 * are chosen from a list, and a one-way flag that turns true when setInitialized is called and
 * never goes back.
 */
package com.belronor.android.weather.utils;

/**
 * Tells whether the application finished its start-up (settings, skin and data layer are built) and
 * whether the build offers a list of stations to choose from.
 */
public class WxAppInitializationGuardian {

    private final boolean hasStations;
    /**
     * Volatile so a thread that polls isInitialized sees the write made by setInitialized on
     * another thread without any locking.
     */
    private volatile boolean initialized;

    /**
     * @param hasStations true when the user chooses the station from a list; false when the build
     *            serves a single, fixed station
     */
    public WxAppInitializationGuardian(boolean hasStations) {
        this.hasStations = hasStations;
    }

    public boolean hasStations() {
        return hasStations;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Called by the application once the settings and the data layer are in place.
     */
    public void setInitialized() {
        initialized = true;
    }
}
