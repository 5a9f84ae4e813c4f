/*
 * Holds one frame's tile parameters and builds the download URL of any tile in it, and exposes the
 * frame's valid time, parsed once in init, as milliseconds. Each URL call advances a shared cache
 * modifier index, so the instance is mutable and every method locks it. Because instances are
 * reused, init overwrites every field, the time included, instead of leaving that to a
 * constructor.
 */
package com.belronor.android.framework.wxdata.tiles.tessera;

import android.util.Log;

import com.belronor.android.framework.wxdata.utils.DataStatics;
import com.belronor.android.framework.wxdata.utils.tessera.TesseraUrlBuilder;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * The tiles of one Tessera layer at one valid time (a frame), as the capability JSON lists them.
 * Successive tile URLs take the capability's cache modifiers round-robin, starting at the index
 * the parser gave. Instances are pooled, so they are filled through init.
 */
public class TileMap {

    private static final String TAG = TileMap.class.getSimpleName();

    /**
     * SimpleDateFormat instances are not thread-safe, so both are used only inside the lock taken
     * in parseTime.
     */
    private static final DateFormat LONG_TIME_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss", DataStatics.SERVICE_LOCALE);
    private static final DateFormat SHORT_TIME_FORMAT = new SimpleDateFormat("yyyyMMddHHmm", DataStatics.SERVICE_LOCALE);
    static {
        // Both formats parse in GMT, so the result does not depend on the device's time zone.
        LONG_TIME_FORMAT.setTimeZone(DataStatics.GMT);
        SHORT_TIME_FORMAT.setTimeZone(DataStatics.GMT);
    }

    private String uri;
    private String timeValue;
    private String dataExt;
    private int maxZoom;
    /**
     * The index of the modifier the next URL uses; it must lie within cacheModifiers, and the
     * array must not be empty, or getTileRequestUrl throws.
     */
    private int nextCacheModifierIdx;
    private int[] cacheModifiers;
    private int[] iterations;
    private String cipher;
    private String tesseraLayerId;
    private String modelRun;
    private long tileTime;

    /**
     * @param modelRun the model run time of a forecast frame; null for an observed one
     */
    public synchronized void init(String uri, String timeValue, String dataExt, int maxZoom,
                                  int cacheModifierIdx, int[] cacheModifiers, int[] iterations,
                                  String cipher, String tesseraLayerId, String modelRun) {
        this.uri = uri;
        this.timeValue = timeValue;
        this.dataExt = dataExt;
        this.maxZoom = maxZoom;
        this.nextCacheModifierIdx = cacheModifierIdx;
        this.cacheModifiers = cacheModifiers;
        this.iterations = iterations;
        this.cipher = cipher;
        this.tesseraLayerId = tesseraLayerId;
        this.modelRun = modelRun;
        // The time is parsed once per init, so a pooled instance never keeps the previous frame's
        // time.
        this.tileTime = parseTime(timeValue);
    }

    /**
     * The valid time in ms (GMT); 0 when the time value does not parse.
     */
    public synchronized long getTileTime() {
        return tileTime;
    }

    public synchronized String getTesseraLayerId() {
        return tesseraLayerId;
    }

    public synchronized int getMaxZoom() {
        return maxZoom;
    }

    public synchronized String getModelRun() {
        return modelRun;
    }

    /**
     * The URL of one tile, relative to the capability's uri: uri/layer[/modelRun]/time/zoom/x/y.ext
     * with the next cache modifier, the cipher and the iterations as query parameters.
     */
    public synchronized String getTileRequestUrl(int x, int y, int zoom) {
        StringBuilder url = new StringBuilder(uri);
        TesseraUrlBuilder.appendPathSegment(url, tesseraLayerId);
        // Only forecast frames add the model run segment, between the layer and the time.
        if (modelRun != null) {
            TesseraUrlBuilder.appendPathSegment(url, modelRun);
        }
        TesseraUrlBuilder.appendPathSegment(url, timeValue);
        TesseraUrlBuilder.appendPathSegment(url, String.valueOf(zoom));
        TesseraUrlBuilder.appendPathSegment(url, String.valueOf(x));
        TesseraUrlBuilder.appendPathSegment(url, String.valueOf(y) + "." + dataExt);
        // With a starting index of 1 and three modifiers, successive calls use the modifiers at 1,
        // 2, 0, 1 and so on.
        int cacheModifier = cacheModifiers[nextCacheModifierIdx];
        nextCacheModifierIdx = (nextCacheModifierIdx + 1) % cacheModifiers.length;
        return TesseraUrlBuilder.appendDataQuery(url, cacheModifier, cipher, iterations).toString();
    }

    /**
     * Reads "yyyyMMddHHmmss" or "yyyyMMddHHmm" (GMT).
     */
    private static long parseTime(String timeValue) {
        // The lock of the long format also covers the short one, because both are used only here.
        synchronized (LONG_TIME_FORMAT) {
            try {
                return LONG_TIME_FORMAT.parse(timeValue).getTime();
            } catch (ParseException pe) {
                try {
                    return SHORT_TIME_FORMAT.parse(timeValue).getTime();
                } catch (ParseException pes) {
                    Log.e(TAG, "Failed to parse the valid time '" + timeValue + "'");
                    return 0;
                }
            }
        }
    }

    @Override
    public synchronized String toString() {
        return "TileMap [layer=" + tesseraLayerId + ", time=" + timeValue + ", modelRun=" + modelRun + "]";
    }
}
