/*
 * Plain stand-in for the MADS ad SDK (com.mads.sdk), which cannot be had here. It offers only the
 * members the app calls and never delivers an ad: every request answers "no ad", so the app's own
 * no-ad path runs.
 */
package com.mads.sdk;

public class ClickBehaviour {
    private final String type;
    private final String url;
    private final String protocol;

    ClickBehaviour(String type, String url, String protocol) {
        this.type = type;
        this.url = url;
        this.protocol = protocol;
    }

    /**
     * @return "httpclick" or "click2call"
     */
    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    /**
     * @return the URL with its scheme, e.g. "tel:" and a number for click2call
     */
    public String getProtocolWithUrl() {
        return protocol + url;
    }
}
