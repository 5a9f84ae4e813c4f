/*
 * Plain holder for one tab: its id, name, title, optional ad and parameter map. Tabs keys each tab
 * by getId, so the id must be set before the tab is stored there.
 */
package com.belronor.android.framework.settings;

import java.util.Map;

/**
 * One tab of the config (Tabs/Tab). The id is the screen id the tab opens.
 */
public class Tab {

    private int id;
    private String name;
    private String title;
    private Advertising ad;
    /**
     * Held by reference: setParameters stores the caller's map without copying, so later changes
     * to that map show through getParameter.
     */
    private Map<String, String> parameters;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * May be null when the tab has no Ad.
     */
    public Advertising getAd() {
        return ad;
    }

    public void setAd(Advertising ad) {
        this.ad = ad;
    }

    /**
     * The live map (callers put into it); null until the first parameter.
     */
    public Map<String, String> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    /**
     * Null when the tab has no such parameter.
     */
    public String getParameter(String key) {
        // Null-safe lookup that works before any map is set.
        return parameters != null ? parameters.get(key) : null;
    }
}
