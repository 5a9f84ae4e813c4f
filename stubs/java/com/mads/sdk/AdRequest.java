/*
 * Plain stand-in for the MADS ad SDK (com.mads.sdk), which cannot be had here. It offers only the
 * members the app calls and never delivers an ad: every request answers "no ad", so the app's own
 * no-ad path runs.
 */
package com.mads.sdk;

public class AdRequest {
    private String type;
    private String publisherId;
    private String secret;

    public AdRequest() {
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setPublisherId(String publisherId) {
        this.publisherId = publisherId;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    String getPublisherId() {
        return publisherId;
    }
}
