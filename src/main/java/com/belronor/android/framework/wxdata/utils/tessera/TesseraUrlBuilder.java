/*
 * Static helpers that build Tessera request URLs in steps: path segments, then the per-request
 * data query, then resolution against the configured server with the token added. Callers build
 * segments and the data query in one StringBuilder and call resolveRequestUrl last. That method
 * adds key and member with '&' once a query exists.
 */
package com.belronor.android.framework.wxdata.utils.tessera;

import android.util.Log;

import com.belronor.android.framework.wxdata.utils.ServiceUtils;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Builds the request URLs of Tessera tiles and geo features. The capability's "uri" is the base
 * path: tiles are uri/layer[/modelRun]/time/zoom/x/y.ext and geo features uri/feature/time.ext.
 * The values the capability gives for the time (cache modifier, cipher, iterations) and the
 * config's token (shared key, member id) go along as query parameters.
 */
public class TesseraUrlBuilder {

    private static final String TAG = TesseraUrlBuilder.class.getSimpleName();

    private static final String P_CACHE_MODIFIER = "cm";
    private static final String P_CIPHER = "cipher";
    private static final String P_ITERATIONS = "iterations";
    private static final String P_SHARED_KEY = "key";
    private static final String P_MEMBER_ID = "member";

    private TesseraUrlBuilder() {
    }

    /**
     * Appends "/" and the segment, unless the builder already ends with "/".
     */
    public static StringBuilder appendPathSegment(StringBuilder url, String segment) {
        // An empty builder gets no leading slash, so a relative uri stays relative; each segment
        // is URL-encoded.
        if (url.length() > 0 && url.charAt(url.length() - 1) != '/') {
            url.append('/');
        }
        return url.append(ServiceUtils.encodeForUrl(segment));
    }

    /**
     * Appends the query of one request: the cache modifier, the cipher and the iterations
     * (comma-separated).
     */
    public static StringBuilder appendDataQuery(StringBuilder url, int cacheModifier, String cipher, int[] iterations) {
        // Always opens with '?', so call it once, after the last path segment. With cacheModifier
        // 3 and iterations {2, 5} the query reads ?cm=3&cipher=…&iterations=2,5. An empty array
        // leaves iterations= with no value, and a null array throws NullPointerException.
        url.append('?').append(P_CACHE_MODIFIER).append('=').append(cacheModifier);
        url.append('&').append(P_CIPHER).append('=').append(ServiceUtils.encodeForUrl(cipher));
        url.append('&').append(P_ITERATIONS).append('=');
        for (int i = 0; i < iterations.length; i++) {
            if (i > 0) {
                url.append(',');
            }
            url.append(iterations[i]);
        }
        return url;
    }

    /**
     * Resolves a URL built from the capability's uri against the tile server of the config (a
     * relative uri is taken below it, an absolute one as is) and adds the token of the config.
     * 
     * @return the URL, or null when a relative uri has no server to resolve against
     */
    public static String resolveRequestUrl(String layerTilesUrl, String sharedKey, String memberId, String url) {
        String resolved;
        try {
            // java.net.URL(base, spec) resolves a relative spec under the base and keeps an
            // absolute spec as it is. With no base, a relative url throws MalformedURLException
            // and the method returns null, as it also does for a malformed base.
            resolved = (layerTilesUrl == null ? new URL(url) : new URL(new URL(layerTilesUrl), url)).toString();
        } catch (MalformedURLException e) {
            Log.e(TAG, "Cannot resolve the Tessera URL [" + url + "] against [" + layerTilesUrl + "]", e);
            return null;
        }
        StringBuilder result = new StringBuilder(resolved);
        if (sharedKey != null && sharedKey.length() > 0) {
            // Checks for an existing query, so the token joins the data query with '&' or starts a
            // query with '?'. Null or empty values add nothing.
            result.append(result.indexOf("?") < 0 ? '?' : '&');
            result.append(P_SHARED_KEY).append('=').append(ServiceUtils.encodeForUrl(sharedKey));
        }
        if (memberId != null && memberId.length() > 0) {
            result.append(result.indexOf("?") < 0 ? '?' : '&');
            result.append(P_MEMBER_ID).append('=').append(ServiceUtils.encodeForUrl(memberId));
        }
        return result.toString();
    }
}
