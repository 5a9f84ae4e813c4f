/*
 * Stand-in for the Brightcove media API's Rendition model (com.brightcove.mobile.mediaapi.model):
 * plain outside-code replacement, one encoding of a video (its URL and bit rate).
 */
package com.brightcove.mobile.mediaapi.model;

public class Rendition {

    private final String url;
    private final int encodingRate;

    public Rendition(String url, int encodingRate) {
        this.url = url;
        this.encodingRate = encodingRate;
    }

    public String getUrl() {
        return url;
    }

    /** Bits per second. */
    public int getEncodingRate() {
        return encodingRate;
    }
}
