/*
 * Stand-in for the Brightcove media API for Android (com.brightcove.mobile.mediaapi), which no
 * package registry serves. It is plain outside-code replacement, not the vendor's library: it has
 * only the members the app calls and looks the video up on the local stand-in server instead of
 * the vendor's read API.
 *
 * The server address is a setting given to it: the Java system property "brightcove.readapi.url"
 * (e.g. http://localhost:8765/brightcove/). findVideoById(id, ...) GETs <address>/<id>.json, a JSON
 * object {"id":..,"name":..,"FLVURL":..,"renditions":[{"url":..,"encodingRate":..}]}.
 * Without the property set, findVideoById fails with an IOException.
 */
package com.brightcove.mobile.mediaapi;

import com.brightcove.mobile.mediaapi.model.Video;
import com.brightcove.mobile.mediaapi.model.enums.MediaDeliveryTypeEnum;
import com.brightcove.mobile.mediaapi.model.enums.VideoFieldEnum;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.EnumSet;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class ReadAPI {

    /** Name of the system property that holds the stand-in server address. */
    public static final String URL_PROPERTY = "brightcove.readapi.url";

    private final String readToken;
    private Logger logger;
    private MediaDeliveryTypeEnum mediaDeliveryType = MediaDeliveryTypeEnum.DEFAULT;

    public ReadAPI(String readToken) {
        this.readToken = readToken;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public void setMediaDeliveryType(MediaDeliveryTypeEnum mediaDeliveryType) {
        this.mediaDeliveryType = mediaDeliveryType;
    }

    /**
     * @param fields the fields to fill; null or empty fills all the stand-in knows
     * @param customFields ignored (the stand-in has no custom fields)
     */
    public Video findVideoById(long videoId, EnumSet<VideoFieldEnum> fields, Set<String> customFields)
            throws IOException, JSONException {
        String base = System.getProperty(URL_PROPERTY);
        if (base == null || base.length() == 0) {
            throw new IOException("No read API address set (system property " + URL_PROPERTY + ")");
        }
        String url = (base.endsWith("/") ? base : base + "/") + videoId + ".json";
        // mediaDeliveryType only goes into this log line, and neither the URL nor the parsing
        // depends on it. Brightcove's read API passes it on as its media_delivery setting.
        if (logger != null) {
            logger.info("findVideoById " + videoId + " (" + mediaDeliveryType + ") -> " + url);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // The token is sent as a request header here, while Brightcove's read API takes it as
            // the token query parameter.
            connection.setRequestProperty("X-Read-Token", readToken == null ? "" : readToken);
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                JSONObject json = new JSONObject(new String(out.toByteArray(), "UTF-8"));
                return Video.fromJSON(json, fields);
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
