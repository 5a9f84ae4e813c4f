/*
 * LinkedHashMap from tab id to Tab, iterating in insertion order.
 */
package com.belronor.android.framework.settings;

import java.util.LinkedHashMap;

/**
 * The configured tabs by tab id, in document order.
 */
public class Tabs extends LinkedHashMap<Integer, Tab> {

    private static final long serialVersionUID = 1L;

    public Tabs(int initialCapacity) {
        super(initialCapacity);
    }

    /**
     * Stores the tab under its id; a later tab with the same id replaces it.
     */
    public void putTab(Tab tab) {
        // The id is read once, at put time. Putting an existing id again keeps the tab's first
        // position.
        put(tab.getId(), tab);
    }

    public boolean containsTab(int id) {
        return containsKey(id);
    }

    public Tab get(int id) {
        return super.get(id);
    }
}
