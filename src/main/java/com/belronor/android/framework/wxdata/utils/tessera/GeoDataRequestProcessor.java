/*
 * Runs one poll of one overlay type on a polling thread: it builds the feature URL, downloads and
 * parses the XML, filters the items and hands the collection back to the holder. Every step that
 * notifies listeners or schedules the next poll goes through the holder and is tied to the polling
 * token the holder sets before run, so a request whose polling has stopped or restarted ends
 * without effect. Any failure becomes a failure notice and a retry after the polling period.
 * Subclasses supply the parser and, for category overlays, the feature ID.
 */
package com.belronor.android.framework.wxdata.utils.tessera;

import android.util.Log;

import com.belronor.android.framework.settings.GeoOverlayFilter;
import com.belronor.android.framework.settings.helpers.ConfigInfo;
import com.belronor.android.framework.wxdata.exceptions.ConnectionException;
import com.belronor.android.framework.wxdata.exceptions.DataRequestException;
import com.belronor.android.framework.wxdata.exceptions.WrongResourceTypeException;
import com.belronor.android.framework.wxdata.exceptions.XmlParseException;
import com.belronor.android.framework.wxdata.geodata.helpers.GeoDataType;
import com.belronor.android.framework.wxdata.geodata.items.DeclutterableGeoDataCollection;
import com.belronor.android.framework.wxdata.geodata.items.GeoDataCollection;
import com.belronor.android.framework.wxdata.geodata.items.GeoObject;
import com.belronor.android.framework.wxdata.geodata.items.tides.Tide;
import com.belronor.android.framework.wxdata.geodata.parsers.GeoObjectDataParser;
import com.belronor.android.framework.wxdata.utils.ParserUtils;
import com.belronor.android.framework.wxdata.ws.WSIServerConnector;

import java.io.FileNotFoundException;
import java.util.List;

/**
 * One request of an overlay's geo data: it downloads and parses the data of the overlay's geo
 * feature, drops what the overlay's exclude options leave out, prepares the decluttering, stores
 * the collection in the holder, tells the listeners and schedules the next request. A new
 * processor is made for each request.
 */
public abstract class GeoDataRequestProcessor implements Runnable {

    private static final String TAG = GeoDataRequestProcessor.class.getSimpleName();

    protected GeoDataType geoDataType;
    protected OverlayDataHolder overlayDataHolder;
    protected boolean isDeclutteringEnabled;

    /**
     * The polling this request belongs to; set by the holder before the run.
     */
    Object pollingToken;

    public GeoDataRequestProcessor(GeoDataType geoDataType, OverlayDataHolder overlayDataHolder) {
        this.geoDataType = geoDataType;
        this.overlayDataHolder = overlayDataHolder;
        // Decluttering is read once here, so a settings change reaches only the next processor;
        // the constructor dereferences the holder, so it must not be null.
        this.isDeclutteringEnabled = overlayDataHolder.isGeoOverlayDeclutteringEnabled(geoDataType);
    }

    public GeoDataType getGeoDataType() {
        return geoDataType;
    }

    /**
     * A new parser for each response.
     */
    protected abstract GeoObjectDataParser<? extends GeoObject> createReponseParser();

    @Override
    public void run() {
        // A request whose polling stopped or restarted while it waited ends before touching the
        // activity indicator or the listeners.
        if (isCanceled()) {
            return;
        }
        // Marks the type in progress, starting the shared indicator when it is the first, and
        // posts onPreGeoDataUpdate; the finally block below always balances it.
        overlayDataHolder.onGeoDataRequestStarted(geoDataType);
        try {
            GeoDataCollection<? extends GeoObject> collection = retrieveGeoData();
            if (collection != null) {
                applyFilter(collection.getData());
                processCollection(collection);
            } else {
                // Null means no URL could be made for the overlay's feature; it is handled like a
                // failure, so polling still goes on.
                onRetrievalFailed();
            }
        } catch (Exception e) {
            // Any exception, including one from the second attempt in retrieveGeoData, is logged
            // and turned into a failure instead of ending the polling task.
            Log.e(TAG, "Failed to get the geo data of the type " + geoDataType, e);
            onRetrievalFailed();
        } finally {
            // Runs on every path; the holder ignores a second call for the same type, so
            // processCollection calling it as well does no harm.
            stopServerActivityIndicationForGeoDataType(geoDataType);
        }
    }

    /**
     * The listeners drop the type's data; the request is tried again after the polling period.
     */
    private void onRetrievalFailed() {
        // A stale request tells no listener, since the current polling may already hold newer
        // data; the retry below is also dropped by the holder when the token is stale.
        if (!isCanceled()) {
            overlayDataHolder.notifyOnGeoDataUpdateFailed(geoDataType);
        }
        if (isGeoOverlayEnabled(geoDataType)) {
            scheduleGeoDataPollingUpdates(geoDataType);
        }
    }

    /**
     * Downloads and parses the data. A missing resource or a wrong resource type means the geo
     * features have expired: they are reloaded and the request is made once more.
     * 
     * @return the collection, or null when the server has no feature for the overlay
     */
    protected GeoDataCollection<? extends GeoObject> retrieveGeoData() throws ConnectionException,
            XmlParseException, NullPointerException, WrongResourceTypeException, DataRequestException {
        String url = getGeoDataRequestUrl();
        // A null URL means the feature is unknown even after the holder reloaded the features
        // once.
        if (url == null) {
            return null;
        }
        try {
            return loadGeoData(url);
        } catch (ConnectionException ce) {
            // Only a connection failure caused by FileNotFoundException counts as an expired
            // feature; any other connection failure is rethrown at once.
            if (!(ce.getCause() instanceof FileNotFoundException)) {
                throw ce;
            }
        } catch (WrongResourceTypeException wrte) {
            // same as a missing resource
        }
        if (ConfigInfo.DEBUG) Log.d(TAG, "The geo features list seems to be expired.");
        // Reloads the features and builds the URL again; the second load is not guarded, so any
        // failure of it propagates to run.
        overlayDataHolder.updateGeoFeaturesFromServer();
        url = getGeoDataRequestUrl();
        return url == null ? null : loadGeoData(url);
    }

    private GeoDataCollection<? extends GeoObject> loadGeoData(String url)
            throws ConnectionException, XmlParseException, WrongResourceTypeException {
        if (ConfigInfo.DEBUG) Log.i(TAG, "Requesting " + geoDataType + " data using URL [" + url + "].");
        // A fresh parser per load, since the parser holds the collection it builds.
        GeoObjectDataParser<? extends GeoObject> parser = createReponseParser();
        WSIServerConnector.getConnector().loadAndParseXml(url, parser, false);
        return parser.getGeoDataCollection();
    }

    /**
     * Drops what the overlay's exclude options leave out: every item outside the date window, and
     * the tide events at or below the height (an event of unknown height stays).
     */
    private void applyFilter(List<? extends GeoObject> items) {
        GeoOverlayFilter filter = overlayDataHolder.getGeoOverlayFilter(geoDataType);
        // No filter means nothing is dropped.
        if (filter == null) {
            return;
        }
        // Outside the date window the whole list is emptied, so the loop below visits nothing and
        // the listeners get an empty collection.
        if (!filter.isInDateWindow()) {
            items.clear();
        }
        for (GeoObject item : items) {
            // Height filtering applies only to tides and only when the filter has a height.
            if (item instanceof Tide && filter.getHeight() != null) {
                Tide tide = (Tide) item;
                // Walking the indices from the end keeps the indices not yet visited valid after a
                // removal; times, types and heights are parallel lists, so each event is removed
                // from all three at the same index.
                for (int i = tide.getTideHeights().size() - 1; i >= 0; i--) {
                    // A missing or unparsable height becomes NaN, and NaN <= h is false, so such
                    // events stay; with a height of 1.5, events of 1.2 and 1.5 are removed and 1.8
                    // stays.
                    if (ParserUtils.floatValue(tide.getTideHeights().get(i), Float.NaN) <= filter.getHeight()) {
                        tide.getTideTimes().remove(i);
                        tide.getTideTypes().remove(i);
                        tide.getTideHeights().remove(i);
                    }
                }
            }
        }
    }

    /**
     * Prepares the decluttering, stores the collection and, while the overlay is on, tells the
     * listeners and schedules the next request.
     */
    protected void processCollection(GeoDataCollection<? extends GeoObject> collection) {
        // Decluttering is prepared before the collection is stored, so listeners never receive an
        // unprepared one.
        if (collection instanceof DeclutterableGeoDataCollection) {
            ((DeclutterableGeoDataCollection<?>) collection).prepareDeclutter();
        }
        if (overlayDataHolder != null) {
            // The collection is stored even by a stale request; only the notifying depends on the
            // token.
            getGeoDataCollectionHolder().putGeoDataCollection(geoDataType, collection);
            if (isGeoOverlayEnabled(geoDataType)) {
                if (!isCanceled()) {
                    notifyOnGeoDataUpdated(geoDataType, collection);
                }
                // The holder drops this when the token is stale, so a stale request never doubles
                // the polling.
                scheduleGeoDataPollingUpdates(geoDataType);
            } else {
                // An overlay turned off meanwhile gets no notice and no next request; its
                // indicator is cleared here and again by run, which the holder ignores.
                stopServerActivityIndicationForGeoDataType(geoDataType);
            }
        }
    }

    /**
     * The URL of the overlay's geo feature: the feature of the active category, or else of the
     * overlay's Tessera ID.
     */
    protected String getGeoDataRequestUrl() {
        // A category-based subclass overrides getCategoryFeatureId; when it returns null, the
        // overlay's own Tessera ID is used.
        String featureId = getCategoryFeatureId();
        if (featureId == null) {
            featureId = geoDataType.getTesseraId();
        }
        return overlayDataHolder.getGeoDataRequestUrl(featureId);
    }

    /**
     * The feature ID of the active category of a category-based overlay; null here.
     */
    public String getCategoryFeatureId() {
        return null;
    }

    protected OverlayDataHolder getGeoDataCollectionHolder() {
        return overlayDataHolder;
    }

    protected boolean isGeoOverlayEnabled(GeoDataType type) {
        return overlayDataHolder.isGeoOverlayEnabled(type);
    }

    /**
     * True when the overlay's polling stopped or restarted after this request was made.
     */
    protected boolean isCanceled() {
        // A processor run without a token counts as canceled, as does one of a destroyed holder.
        return !overlayDataHolder.isGeoDataPollingCurrent(geoDataType, pollingToken);
    }

    protected void notifyOnGeoDataUpdated(GeoDataType type, GeoDataCollection<? extends GeoObject> collection) {
        overlayDataHolder.notifyOnGeoDataUpdated(type, collection);
    }

    protected void scheduleGeoDataPollingUpdates(GeoDataType type) {
        overlayDataHolder.scheduleNextGeoDataRequest(type, pollingToken);
    }

    protected void stopServerActivityIndicationForGeoDataType(GeoDataType type) {
        overlayDataHolder.stopServerActivityIndicationForGeoDataType(type);
    }

    protected long getGeoOverlayPollingPeriod(GeoDataType type) {
        // The overlay's own period, or the holder's five-minute default when it has none.
        return overlayDataHolder.getGeoOverlayPollingPeriod(type);
    }
}
