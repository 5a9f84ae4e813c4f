/*
 * Holds the parsed objects of one type in insertion order, in a single list that lasts as long as
 * the collection; subclasses sort that list and hand it to a listener.
 */
package com.belronor.android.framework.wxdata.geodata.items;

import com.belronor.android.framework.wxdata.controller.helpers.GeoDataUpdateListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The parsed objects of one geo data type.
 */
public abstract class GeoDataCollection<T extends GeoObject> {

    private final List<T> data = new ArrayList<T>();

    /**
     * The live list; subclasses sort it in place.
     */
    public List<T> getData() {
        return data;
    }

    public void add(T geoObject) {
        // Always appends at the end, with no check for duplicates or null.
        data.add(geoObject);
    }

    /**
     * Hands the data to the listener in the form its overlay draws.
     */
    public abstract void notifyGeoDataUpdated(GeoDataUpdateListener listener);
}
