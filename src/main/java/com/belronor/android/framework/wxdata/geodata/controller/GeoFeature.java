/*
 * Holds one geo layer's request parameters, which init sets in a single step, and turns them into
 * data URLs. Each getRequestUrl call advances a shared index into the cache modifiers, so
 * successive requests cycle through them. All methods lock the instance, so a URL is never built
 * from a mix of two init calls.
 */
package com.belronor.android.framework.wxdata.geodata.controller;

import com.belronor.android.framework.wxdata.utils.tessera.TesseraUrlBuilder;

/**
 * A geo data layer of the capability JSON (type GEO or GEOTILE) at its current valid time: the
 * data one overlay requests. Successive request URLs take the capability's cache modifiers
 * round-robin. Instances are pooled, so they are filled through init.
 */
public class GeoFeature {
    private String uri;
    private String timeValue;
    private String dataExt;
    /**
     * Index of the modifier the next URL uses. It is read and then advanced only inside the
     * synchronized getRequestUrl.
     */
    private int nextCacheModifierIdx;
    private int[] cacheModifiers;
    private int[] iterations;
    private String cipher;
    private String tesseraId;

    /**
     * cacheModifiers must be non-empty, and cacheModifierIdx must be a valid index into it;
     * otherwise the lookup in getRequestUrl throws. The arrays are stored as given.
     */
    public synchronized void init(String uri, String timeValue, String dataExt, int cacheModifierIdx,
                                  int[] cacheModifiers, int[] iterations, String cipher, String tesseraId) {
        this.uri = uri;
        this.timeValue = timeValue;
        this.dataExt = dataExt;
        this.nextCacheModifierIdx = cacheModifierIdx;
        this.cacheModifiers = cacheModifiers;
        this.iterations = iterations;
        this.cipher = cipher;
        this.tesseraId = tesseraId;
    }

    public synchronized String getTesseraId() {
        return tesseraId;
    }

    /**
     * The URL of the feature's data, relative to the capability's uri: uri/feature/time.ext with
     * the next cache modifier, the cipher and the iterations as query parameters.
     */
    public synchronized String getRequestUrl() {
        StringBuilder url = new StringBuilder(uri);
        TesseraUrlBuilder.appendPathSegment(url, tesseraId);
        TesseraUrlBuilder.appendPathSegment(url, timeValue + "." + dataExt);
        // Example: with modifiers {3, 7, 9} and index 2, this URL gets 9 and the index wraps to (2
        // + 1) % 3 = 0, so the next URL gets 3.
        int cacheModifier = cacheModifiers[nextCacheModifierIdx];
        nextCacheModifierIdx = (nextCacheModifierIdx + 1) % cacheModifiers.length;
        return TesseraUrlBuilder.appendDataQuery(url, cacheModifier, cipher, iterations).toString();
    }

    @Override
    public synchronized String toString() {
        return "GeoFeature [id=" + tesseraId + ", time=" + timeValue + "]";
    }
}
