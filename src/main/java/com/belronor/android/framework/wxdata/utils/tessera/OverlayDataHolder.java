/*
 * Keeps the map's raster tile maps and the overlays' geo data in one place and serves both to the
 * map. Loaded tile maps are indexed per layer, newest frame first, and each tile query reads one
 * snapshot of that index to find the active layers in server draw order, count versions and build
 * tile URLs. Geo data is polled per overlay type on a daemon thread pool: each start of polling
 * gets a fresh token, request processors check it before notifying or rescheduling, and listeners
 * are called on the main thread only while that token is still current. destroyInstance ends all
 * of it and must be the last call.
 */
package com.belronor.android.framework.wxdata.utils.tessera;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.belronor.android.framework.settings.GeoOverlay;
import com.belronor.android.framework.settings.GeoOverlayFilter;
import com.belronor.android.framework.settings.Layer;
import com.belronor.android.framework.settings.MultiLayer;
import com.belronor.android.framework.settings.OverlayCategory;
import com.belronor.android.framework.settings.helpers.ConfigInfo;
import com.belronor.android.framework.ui.utils.ApplicationFacilities;
import com.belronor.android.framework.ui.utils.ServerActivityObject;
import com.belronor.android.framework.wxdata.controller.helpers.GeoDataUpdateListener;
import com.belronor.android.framework.wxdata.geodata.controller.GeoFeature;
import com.belronor.android.framework.wxdata.geodata.helpers.GeoDataType;
import com.belronor.android.framework.wxdata.geodata.items.GeoDataCollection;
import com.belronor.android.framework.wxdata.geodata.items.GeoObject;
import com.belronor.android.framework.wxdata.tiles.TileBindingService;
import com.belronor.android.framework.wxdata.tiles.tessera.TileMap;
import com.belronor.android.framework.wxdata.utils.MapDataSettings;
import com.belronor.android.weather.utils.settings.MapSettingsAccessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * The facade of the map data: the tile maps of the raster layers (the observed frames, and the
 * forecast frames of model runs) and the geo features of the overlays, the polling of both, and
 * the geo data listeners.
 * <p>
 * Tile versions: the frames of a layer are indexed by time, newest first, so version 0 is the
 * newest observed frame, and for a forecast layer the farthest forecast frame. A loop counts the
 * version down, so it runs forward in time.
 * <p>
 * Geo data: {@link #updateGeoDataPolling()} polls each overlay the settings turn on, each with its
 * own request processor and polling period; the data goes to the listeners on the main thread.
 */
public abstract class OverlayDataHolder {

    private static final String TAG = OverlayDataHolder.class.getSimpleName();

    /**
     * Used when an overlay has no polling period of its own.
     */
    private static final long DEFAULT_GEO_OVERLAY_POLLING_PERIOD_MS = 5 * 60 * 1000L;

    protected MapDataSettings settings;
    /**
     * The application; set by the concrete holder.
     */
    protected Context appContext;
    /**
     * The tile maps polling; set by the concrete holder.
     */
    protected OverlayDataPollingController pollingController;

    /**
     * Handed out only by the package getter and dropped on destruction.
     */
    private TileBindingService tileBindingService;

    /**
     * These lists are replaced whole, never changed in place, and reset to empty instead of null,
     * so readers can take the reference once and iterate it without locking.
     */
    private volatile List<TileMap> tileMaps = Collections.emptyList();
    private volatile List<TileMap> modelRunTileMaps = Collections.emptyList();
    private volatile List<GeoFeature> geoFeatures = Collections.emptyList();
    /**
     * The frames of each layer, newest first; rebuilt whenever the tile maps change.
     */
    private volatile Map<String, List<TileMap>> tileMapsByLayer = Collections.emptyMap();

    /**
     * Written and read without locking; volatile makes a new value visible to every thread at
     * once.
     */
    private volatile Layer activeLayer;
    private volatile LayerDisplayMode layerDisplayMode = LayerDisplayMode.PAST;
    /**
     * Once true it stays true; every polling check and draw-sequence lookup then yields nothing.
     */
    private volatile boolean isDestroyed;

    /**
     * Every listener callback is posted here, so listeners run on the main thread only.
     */
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so a listener may add or remove listeners while a notification iterates; each
     * iteration sees a snapshot.
     */
    private final Set<GeoDataUpdateListener> geoDataUpdateListeners = new CopyOnWriteArraySet<GeoDataUpdateListener>();
    /**
     * The latest collection of each type, guarded by this holder's lock; a failed or disabled type
     * is removed.
     */
    private final Map<GeoDataType, GeoDataCollection<? extends GeoObject>> geoDataCollections =
            new EnumMap<GeoDataType, GeoDataCollection<? extends GeoObject>>(GeoDataType.class);
    /**
     * The token of the current polling of each polled type. A request of an older token is
     * canceled: it neither notifies nor schedules the next one.
     */
    private final Map<GeoDataType, Object> geoDataPollingTokens = new EnumMap<GeoDataType, Object>(GeoDataType.class);
    /**
     * The pending scheduled request of each polled type, cancelled when its polling stops.
     */
    private final Map<GeoDataType, ScheduledFuture<?>> geoDataPollingTasks =
            new EnumMap<GeoDataType, ScheduledFuture<?>>(GeoDataType.class);
    /**
     * The category each category-based type is polled for.
     */
    private final Map<GeoDataType, String> geoDataPollingCategories = new EnumMap<GeoDataType, String>(GeoDataType.class);
    /**
     * The types with a request running; the activity indicator shows while it is non-empty.
     */
    private final Set<GeoDataType> geoDataTypesInProgress = EnumSet.noneOf(GeoDataType.class);
    /**
     * Created on the first scheduling and shut down on destruction.
     */
    private ScheduledExecutorService geoDataExecutor;

    protected OverlayDataHolder(MapDataSettings settings) {
        this.settings = settings;
    }

    /**
     * The application (a MapApplication).
     */
    public Context getAppContext() {
        return appContext;
    }

    public void setTileBindingService(TileBindingService tileBindingService) {
        this.tileBindingService = tileBindingService;
    }

    TileBindingService getTileBindingService() {
        return tileBindingService;
    }

    public boolean isDestroyed() {
        return isDestroyed;
    }

    // ---- loading, implemented by the server-specific holders

    /**
     * Loads the tile maps from the server (a failure is logged; the old ones stay).
     */
    public abstract void updateTileMapsFromServer();

    /**
     * Loads the geo features from the server (a failure is logged; the old ones stay).
     */
    public abstract void updateGeoFeaturesFromServer();

    /**
     * The IDs of the raster layers the server knows, in drawing order.
     */
    protected abstract Set<String> getRasterLayerIDsSequenceFromServer();

    void setTileMaps(List<TileMap> tileMaps) {
        // Each replacement rebuilds the per-layer index at once, so queries never pair the new
        // list with the old index.
        this.tileMaps = tileMaps;
        indexTileMaps();
    }

    void setModelRunTileMaps(List<TileMap> modelRunTileMaps) {
        this.modelRunTileMaps = modelRunTileMaps;
        indexTileMaps();
    }

    void setGeoFeatures(List<GeoFeature> geoFeatures) {
        this.geoFeatures = geoFeatures;
    }

    /**
     * Groups the observed and the forecast frames by layer, newest first.
     */
    private synchronized void indexTileMaps() {
        Map<String, List<TileMap>> byLayer = new HashMap<String, List<TileMap>>();
        // Forecast frames go in first and observed frames second, so an ID present in both keeps
        // only its observed frames.
        addToIndex(byLayer, modelRunTileMaps);
        addToIndex(byLayer, tileMaps);
        // Compares explicitly instead of subtracting, which could overflow into the wrong sign;
        // times 100, 300, 200 sort to 300, 200, 100.
        Comparator<TileMap> newestFirst = new Comparator<TileMap>() {
            @Override
            public int compare(TileMap lhs, TileMap rhs) {
                long l = lhs.getTileTime();
                long r = rhs.getTileTime();
                return l > r ? -1 : (l == r ? 0 : 1);
            }
        };
        for (List<TileMap> layerTileMaps : byLayer.values()) {
            Collections.sort(layerTileMaps, newestFirst);
        }
        // Built in a local map and published in one assignment, so readers see either the old
        // index or the whole new one.
        tileMapsByLayer = byLayer;
    }

    /**
     * A layer listed with observed frames is not mixed with forecast frames of the same ID: the
     * observed ones, added last, replace them.
     */
    private static void addToIndex(Map<String, List<TileMap>> byLayer, List<TileMap> tileMapsToAdd) {
        // Groups into a fresh map so each ID's list comes from one source only; putAll then
        // replaces, not merges, an earlier list.
        Map<String, List<TileMap>> added = new HashMap<String, List<TileMap>>();
        for (TileMap tileMap : tileMapsToAdd) {
            String layerId = tileMap.getTesseraLayerId();
            List<TileMap> layerTileMaps = added.get(layerId);
            if (layerTileMaps == null) {
                layerTileMaps = new ArrayList<TileMap>();
                added.put(layerId, layerTileMaps);
            }
            layerTileMaps.add(tileMap);
        }
        byLayer.putAll(added);
    }

    // ---- tiles

    /**
     * Makes the layer the active one, loads the tile maps when there are none yet (a network call)
     * and keeps them polled.
     */
    public void updateActiveTiles(Layer layer) {
        activeLayer = layer;
        // The server is called only while nothing is indexed; later changes come from the polling
        // controller, which stays null until a concrete holder sets it.
        if (tileMapsByLayer.isEmpty()) {
            updateTileMapsFromServer();
        }
        if (pollingController != null) {
            pollingController.updateTileMapsPolling(layer);
        }
    }

    public void setLayerDisplayMode(LayerDisplayMode layerDisplayMode) {
        this.layerDisplayMode = layerDisplayMode;
    }

    /**
     * The Tessera IDs of the active layer (its sublayers, in config order); in FUTURE mode the
     * forecast IDs of the layers that have one.
     */
    private List<String> getActiveLayerIDs() {
        List<String> ids = new ArrayList<String>();
        Layer layer = activeLayer;
        if (layer != null) {
            boolean future = LayerDisplayMode.FUTURE == layerDisplayMode;
            Set<Layer> layers = layer instanceof MultiLayer ? ((MultiLayer) layer).getSublayers()
                    : Collections.singleton(layer);
            for (Layer l : layers) {
                // In FUTURE mode a layer with no forecast ID falls back to its Tessera ID, so it
                // still shows observed frames.
                String id = (future && !isEmpty(l.getFutureID())) ? l.getFutureID() : l.getTesseraID();
                // Empty IDs are skipped and duplicates dropped at their first position, so
                // sublayers sharing an ID are listed once.
                if (!isEmpty(id) && !ids.contains(id)) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    /**
     * The IDs of the active layers that have tile maps, in the order the server draws them.
     */
    public Set<String> getActiveLayerIDsInDrawSequence() {
        return getActiveLayerIDsInDrawSequence(tileMapsByLayer);
    }

    private Set<String> getActiveLayerIDsInDrawSequence(Map<String, List<TileMap>> byLayer) {
        Set<String> result = new LinkedHashSet<String>();
        List<String> activeIds = getActiveLayerIDs();
        // retainAll drops active IDs with no frames in the given index, which lets callers read
        // byLayer.get(id) for every result without a null check.
        activeIds.retainAll(byLayer.keySet());
        if (!activeIds.isEmpty() && !isDestroyed) {
            // IDs follow the server's sequence first; addAll then appends the remaining active IDs
            // in config order, as the LinkedHashSet ignores those already present. Active [B, A,
            // C] with server order [A, B] gives A, B, C.
            for (String id : getRasterLayerIDsSequenceFromServer()) {
                if (activeIds.contains(id)) {
                    result.add(id);
                }
            }
            // layers the settings do not list are drawn last
            result.addAll(activeIds);
        }
        return result;
    }

    /**
     * The frames of the first active layer, which set the times of all; null when it has none.
     */
    private List<TileMap> getPrimaryLayerTileMaps() {
        // One snapshot of the index serves both the lookup and the get, so a concurrent rebuild
        // cannot make get return null.
        Map<String, List<TileMap>> byLayer = tileMapsByLayer;
        Set<String> ids = getActiveLayerIDsInDrawSequence(byLayer);
        return ids.isEmpty() ? null : byLayer.get(ids.iterator().next());
    }

    /**
     * The number of versions every active layer has.
     */
    private int getVersionsCount() {
        Map<String, List<TileMap>> byLayer = tileMapsByLayer;
        Set<String> ids = getActiveLayerIDsInDrawSequence(byLayer);
        if (ids.isEmpty()) {
            return 0;
        }
        // The minimum keeps every version index valid for all active layers: layers of 12 and 10
        // frames give 10.
        int count = Integer.MAX_VALUE;
        for (String id : ids) {
            count = Math.min(count, byLayer.get(id).size());
        }
        return count;
    }

    private static boolean isForecast(List<TileMap> layerTileMaps) {
        // Only the newest frame, index 0, is checked; a layer whose newest frame has a model run
        // counts as forecast.
        return !layerTileMaps.isEmpty() && layerTileMaps.get(0).getModelRun() != null;
    }

    /**
     * The loop length: the frame limit of the connection, at most the frames available.
     */
    public int getMaxFramesForLooping() {
        // With a limit of 8 and 10 versions the loop has 8 frames; with no active tile maps it has
        // 0.
        return Math.min(settings.getFrameLimitForLooping(), getVersionsCount());
    }

    /**
     * The version of loop frame 0; frame n takes the version below it by n. An observed loop
     * ends at the newest frame, a forecast loop starts at the first forecast frame.
     */
    public int getLastFrameTileVersionIndexForLooping(int lastFrame) {
        List<TileMap> primary = getPrimaryLayerTileMaps();
        // Newest first puts the first forecast frame at the last index, so a forecast loop starts
        // there and ignores lastFrame: with 10 versions frame 0 is version 9 and frame 3 is
        // version 6. An observed loop of 8 frames gets lastFrame 7, so frame 0 is version 7, the
        // oldest, and frame 7 is version 0.
        if (primary != null && isForecast(primary)) {
            return getVersionsCount() - 1;
        }
        return lastFrame;
    }

    /**
     * @return the time of the version, 0 when there is no such version
     */
    public long getTileMapTimeByVersionIndex(int versionIndex) {
        List<TileMap> primary = getPrimaryLayerTileMaps();
        // Out-of-range indexes, such as one taken before a rebuild left fewer frames, give 0
        // instead of throwing.
        if (primary == null || versionIndex < 0 || versionIndex >= primary.size()) {
            return 0;
        }
        return primary.get(versionIndex).getTileTime();
    }

    private int getClosestToCurrentTimeVersionIndex(List<TileMap> layerTileMaps) {
        // The frame nearest now is the newest observed one at index 0, or the first forecast one
        // at the last index.
        return isForecast(layerTileMaps) ? layerTileMaps.size() - 1 : 0;
    }

    /**
     * The newest observed time, or the first forecast time; 0 when there are no tile maps.
     */
    public long getClosestToCurrentTimeTileTime() {
        List<TileMap> primary = getPrimaryLayerTileMaps();
        if (primary == null || primary.isEmpty()) {
            return 0;
        }
        return primary.get(getClosestToCurrentTimeVersionIndex(primary)).getTileTime();
    }

    /**
     * The earliest time of the loop; 0 when there are no tile maps.
     */
    public long getOldestTileMapsTimeForLooping() {
        int frames = getMaxFramesForLooping();
        if (frames <= 0) {
            return 0;
        }
        // frames - 1 is the last loop frame's offset: an observed 8-frame loop yields version 7,
        // the oldest shown, while a forecast loop yields the first forecast time.
        return getTileMapTimeByVersionIndex(getLastFrameTileVersionIndexForLooping(frames - 1));
    }

    /**
     * The highest zoom level all active layers have tiles for; -1 when unknown (no tile maps).
     */
    public int getTileMapsMaxZoomLevel() {
        int maxZoom = -1;
        Map<String, List<TileMap>> byLayer = tileMapsByLayer;
        for (String id : getActiveLayerIDsInDrawSequence(byLayer)) {
            // Only each layer's newest frame is asked, and the smallest value across layers wins,
            // -1 standing for no layer seen yet: layers with 12 and 9 give 9.
            int layerMaxZoom = byLayer.get(id).get(0).getMaxZoom();
            maxZoom = maxZoom == -1 ? layerMaxZoom : Math.min(maxZoom, layerMaxZoom);
        }
        return maxZoom;
    }

    /**
     * @return the URL of the layer's tile in the version, null when there is none
     */
    public String getTileMapRequestUrlForNextServer(int x, int y, int zoom, int versionIndex, String layerId) {
        List<TileMap> layerTileMaps = tileMapsByLayer.get(layerId);
        // Null both for an unknown layer and for a version the layer lacks.
        if (layerTileMaps == null || versionIndex < 0 || versionIndex >= layerTileMaps.size()) {
            return null;
        }
        return resolveRequestUrl(layerTileMaps.get(versionIndex).getTileRequestUrl(x, y, zoom));
    }

    /**
     * @return the URL of the layer's tile closest to the current time, null when there is none
     */
    public String getTileMapRequestUrlForNextServer(int x, int y, int zoom, String layerId) {
        List<TileMap> layerTileMaps = tileMapsByLayer.get(layerId);
        if (layerTileMaps == null || layerTileMaps.isEmpty()) {
            return null;
        }
        // Picks the version nearest now and reuses the version-based lookup.
        return getTileMapRequestUrlForNextServer(x, y, zoom, getClosestToCurrentTimeVersionIndex(layerTileMaps), layerId);
    }

    private String resolveRequestUrl(String url) {
        // Every tile and feature URL is completed with the layer tiles URL, the token shared key
        // and the member ID from the settings.
        return TesseraUrlBuilder.resolveRequestUrl(settings.getLayerTilesUrl(), settings.getTokenSharedKey(),
                settings.getTokenMemberId(), url);
    }

    public void suspendTileMapsPolling() {
        // The controller is set by the concrete holder and may be null, in which case each of
        // these calls does nothing.
        if (pollingController != null) {
            pollingController.suspendTileMapsPolling();
        }
    }

    public void resumeTileMapsPolling() {
        if (pollingController != null) {
            pollingController.resumeTileMapsPolling();
        }
    }

    public void releaseTileMapsPollingThread() {
        if (pollingController != null) {
            pollingController.releaseTileMapsPollingThread();
        }
    }

    // ---- geo features

    /**
     * The URL of the geo feature's data; the features are loaded first when none has the ID.
     * 
     * @return the URL, null when the server has no such feature
     */
    public String getGeoDataRequestUrl(String tesseraFeatureId) {
        // A miss reloads the features from the server, a network call, and looks once more; a null
        // ID never matches, so it too causes a reload before null is returned.
        GeoFeature feature = findGeoFeature(tesseraFeatureId);
        if (feature == null) {
            updateGeoFeaturesFromServer();
            feature = findGeoFeature(tesseraFeatureId);
        }
        if (feature == null) {
            if (ConfigInfo.DEBUG) Log.w(TAG, "No geo feature with the ID '" + tesseraFeatureId + "'");
            return null;
        }
        return resolveRequestUrl(feature.getRequestUrl());
    }

    private GeoFeature findGeoFeature(String tesseraFeatureId) {
        if (tesseraFeatureId != null) {
            // A linear scan of the current list; the first feature with the ID wins.
            for (GeoFeature feature : geoFeatures) {
                if (tesseraFeatureId.equals(feature.getTesseraId())) {
                    return feature;
                }
            }
        }
        return null;
    }

    /**
     * The overlays and the user's choices of them are kept by the map settings facade.
     */
    private MapSettingsAccessor getOverlaySettings() {
        // The settings must also implement MapSettingsAccessor, or every overlay query fails with
        // a ClassCastException.
        return (MapSettingsAccessor) settings;
    }

    private GeoOverlay getGeoOverlay(GeoDataType geoDataType) {
        return getOverlaySettings().getOverlays().get(geoDataType);
    }

    public boolean isGeoOverlayEnabled(GeoDataType geoDataType) {
        return getOverlaySettings().isOverlayEnabled(geoDataType);
    }

    boolean isGeoOverlayDeclutteringEnabled(GeoDataType geoDataType) {
        GeoOverlay overlay = getGeoOverlay(geoDataType);
        return overlay != null && overlay.isUseDecluttering();
    }

    /**
     * The overlay's exclude options; null when it has none.
     */
    GeoOverlayFilter getGeoOverlayFilter(GeoDataType geoDataType) {
        GeoOverlay overlay = getGeoOverlay(geoDataType);
        return overlay == null ? null : overlay.getFilter();
    }

    long getGeoOverlayPollingPeriod(GeoDataType geoDataType) {
        GeoOverlay overlay = getGeoOverlay(geoDataType);
        // A missing overlay or polling entry, or a period of zero or less, falls back to the
        // five-minute default.
        long period = (overlay == null || overlay.getPolling() == null) ? 0
                : overlay.getPolling().getPollingIntervalInMilliseconds();
        return period > 0 ? period : DEFAULT_GEO_OVERLAY_POLLING_PERIOD_MS;
    }

    /**
     * The Tessera feature ID of the overlay's active category; null when the overlay has none
     * chosen.
     */
    public String getGeoOverlayCategoryFeatureId(GeoDataType geoDataType) {
        GeoOverlay overlay = getGeoOverlay(geoDataType);
        if (overlay == null) {
            return null;
        }
        OverlayCategory category = getOverlaySettings().getOverlayActiveCategory(overlay);
        // The none category counts as no choice, so the request processor falls back to the
        // overlay's own ID.
        if (category == null || category.isNone()) {
            return null;
        }
        return settings.getTesseraConfiguration().getVersion().getGeoFeatureIdentifier(category);
    }

    // ---- geo data polling

    public void addGeoDataUpdateListener(final GeoDataUpdateListener listener) {
        geoDataUpdateListeners.add(listener);
        // a listener added later gets the data held now
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // The replay runs on the main thread after posting, over a locked copy of the
                // polled types' data; a listener removed before it runs gets nothing.
                for (Map.Entry<GeoDataType, GeoDataCollection<? extends GeoObject>> entry : getPolledGeoDataCollections().entrySet()) {
                    if (geoDataUpdateListeners.contains(listener)) {
                        entry.getValue().notifyGeoDataUpdated(listener);
                    }
                }
            }
        });
    }

    public void removeGeoDataUpdateListener(GeoDataUpdateListener listener) {
        geoDataUpdateListeners.remove(listener);
    }

    /**
     * Returns a copy made under the lock, so the main thread can iterate it while worker threads
     * store new collections; types no longer polled are left out.
     */
    private synchronized Map<GeoDataType, GeoDataCollection<? extends GeoObject>> getPolledGeoDataCollections() {
        Map<GeoDataType, GeoDataCollection<? extends GeoObject>> result =
                new EnumMap<GeoDataType, GeoDataCollection<? extends GeoObject>>(GeoDataType.class);
        for (Map.Entry<GeoDataType, GeoDataCollection<? extends GeoObject>> entry : geoDataCollections.entrySet()) {
            if (geoDataPollingTokens.containsKey(entry.getKey())) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    /**
     * Polls the overlays the settings turn on and stops the others: a newly enabled overlay (or
     * one whose category changed) is requested at once, a disabled one is dropped and its
     * listeners are told. Call it after the overlay settings or the config changed.
     */
    public synchronized void updateGeoDataPolling() {
        // After destruction polling never restarts.
        if (isDestroyed) {
            return;
        }
        for (GeoDataType type : GeoDataType.values()) {
            // UNKNOWN is never polled.
            if (GeoDataType.UNKNOWN == type) {
                continue;
            }
            boolean isPolled = geoDataPollingTokens.containsKey(type);
            if (isGeoOverlayEnabled(type)) {
                String category = type.isCategoryBased() ? getGeoOverlayCategoryFeatureId(type) : null;
                // A type is restarted when it is not polled yet or its category ID changed; the
                // null-safe equal treats a missing category on both sides as unchanged.
                if (!isPolled || !equal(category, geoDataPollingCategories.get(type))) {
                    // Stopping first drops the old token, so a request of the old polling still in
                    // flight stops before notifying or rescheduling.
                    stopGeoDataPolling(type);
                    if (ConfigInfo.DEBUG) Log.d(TAG, "updateGeoDataPolling: start polling " + type
                            + (category != null ? " (" + category + ")" : ""));
                    // A fresh object compared by identity, so no two pollings share a token.
                    Object token = new Object();
                    geoDataPollingTokens.put(type, token);
                    geoDataPollingCategories.put(type, category);
                    // A delay of 0: a newly enabled overlay is requested at once.
                    scheduleGeoDataRequest(type, token, 0);
                }
            } else if (isPolled) {
                if (ConfigInfo.DEBUG) Log.d(TAG, "updateGeoDataPolling: stop polling " + type);
                stopGeoDataPolling(type);
                // The data is dropped so a listener added later is not replayed a disabled type.
                geoDataCollections.remove(type);
                notifyOnGeoDataTypeDisabled(type);
            }
        }
    }

    private void stopGeoDataPolling(GeoDataType type) {
        geoDataPollingTokens.remove(type);
        geoDataPollingCategories.remove(type);
        ScheduledFuture<?> task = geoDataPollingTasks.remove(type);
        if (task != null) {
            // false lets a running request finish; the token removal above is what keeps it from
            // notifying or scheduling.
            task.cancel(false);
        }
    }

    /**
     * Runs a new request processor of the type after the delay, unless its polling has stopped by
     * then.
     */
    private void scheduleGeoDataRequest(final GeoDataType type, final Object token, long delayMs) {
        // Created lazily; both callers hold the holder's lock, so only one executor is made.
        if (geoDataExecutor == null) {
            // One thread per type other than UNKNOWN, all daemon threads, so they never keep the
            // process alive.
            geoDataExecutor = Executors.newScheduledThreadPool(GeoDataType.values().length - 1, new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "GeoDataPolling");
                    thread.setDaemon(true);
                    return thread;
                }
            });
        }
        // Replaces the type's earlier future, which is either the request now running this call or
        // was already removed by stopGeoDataPolling.
        geoDataPollingTasks.put(type, geoDataExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                // The token is checked again when the task runs, since polling may have stopped
                // during the delay.
                if (isGeoDataPollingCurrent(type, token)) {
                    GeoDataRequestProcessor processor = type.createRequestProcessor(OverlayDataHolder.this);
                    // When the type makes no processor nothing runs and nothing schedules a next
                    // request, so polling of that type ends.
                    if (processor != null) {
                        // Set before run, because the processor's cancel check fails without a
                        // token.
                        processor.pollingToken = token;
                        processor.run();
                    }
                }
            }
        }, delayMs, TimeUnit.MILLISECONDS));
    }

    synchronized boolean isGeoDataPollingCurrent(GeoDataType type, Object token) {
        // Tokens compare by identity; a null token or a destroyed holder never counts as current.
        return !isDestroyed && token != null && geoDataPollingTokens.get(type) == token;
    }

    /**
     * Schedules the next request of the type after its polling period, unless its polling has
     * stopped or restarted.
     */
    synchronized void scheduleNextGeoDataRequest(GeoDataType type, Object token) {
        if (isGeoDataPollingCurrent(type, token)) {
            // The period is read at each scheduling, so a changed overlay period applies from the
            // next request.
            scheduleGeoDataRequest(type, token, getGeoOverlayPollingPeriod(type));
        }
    }

    public synchronized void putGeoDataCollection(GeoDataType type, GeoDataCollection<? extends GeoObject> collection) {
        geoDataCollections.put(type, collection);
    }

    synchronized void onGeoDataRequestStarted(final GeoDataType type) {
        // The indicator starts only when the first type begins and stops only after the last one
        // ends.
        if (geoDataTypesInProgress.isEmpty()) {
            ApplicationFacilities.getInstance().startServerActivityIndicator(ServerActivityObject.GEO_DATA);
        }
        geoDataTypesInProgress.add(type);
        // The token is taken at posting time, so onPreGeoDataUpdate reaches listeners only if this
        // polling is still current when the main thread runs it.
        final Object token = geoDataPollingTokens.get(type);
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isGeoDataPollingCurrent(type, token)) {
                    for (GeoDataUpdateListener listener : geoDataUpdateListeners) {
                        listener.onPreGeoDataUpdate(type);
                    }
                }
            }
        });
    }

    synchronized void stopServerActivityIndicationForGeoDataType(GeoDataType type) {
        // remove returns false for a type not in progress, so repeated calls for one request stop
        // the indicator at most once.
        if (geoDataTypesInProgress.remove(type) && geoDataTypesInProgress.isEmpty()) {
            ApplicationFacilities.getInstance().stopServerActivityIndicator(ServerActivityObject.GEO_DATA);
        }
    }

    /**
     * Hands the collection to the listeners on the main thread, if the type is still polled then.
     */
    synchronized void notifyOnGeoDataUpdated(final GeoDataType type, final GeoDataCollection<? extends GeoObject> collection) {
        // Same token check as onGeoDataRequestStarted; each listener is passed to the collection's
        // notifyGeoDataUpdated.
        final Object token = geoDataPollingTokens.get(type);
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isGeoDataPollingCurrent(type, token)) {
                    for (GeoDataUpdateListener listener : geoDataUpdateListeners) {
                        collection.notifyGeoDataUpdated(listener);
                    }
                }
            }
        });
    }

    synchronized void notifyOnGeoDataUpdateFailed(final GeoDataType type) {
        // The failed type's data is dropped at once, so listeners added later are not replayed
        // stale data.
        geoDataCollections.remove(type);
        final Object token = geoDataPollingTokens.get(type);
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isGeoDataPollingCurrent(type, token)) {
                    for (GeoDataUpdateListener listener : geoDataUpdateListeners) {
                        listener.onGeoDataUpdateFailed(type);
                    }
                }
            }
        });
    }

    private void notifyOnGeoDataTypeDisabled(final GeoDataType type) {
        // Not token-guarded, since the type's token was already removed and a check would always
        // fail.
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                for (GeoDataUpdateListener listener : geoDataUpdateListeners) {
                    listener.onGeoDataTypeDisabled(type);
                }
            }
        });
    }

    // ---- destruction

    /**
     * Stops all polling and drops the data; the holder is not used again.
     */
    public void destroyInstance() {
        synchronized (this) {
            // Set first under the lock, so every queued task and pending post finds its token
            // stale from here on.
            isDestroyed = true;
            for (GeoDataType type : GeoDataType.values()) {
                stopGeoDataPolling(type);
            }
            if (geoDataExecutor != null) {
                // shutdownNow drops queued requests and interrupts running ones;
                // updateGeoDataPolling returns early once destroyed, so no new executor is made.
                geoDataExecutor.shutdownNow();
                geoDataExecutor = null;
            }
            geoDataCollections.clear();
            // The indicator is stopped once if any request was still counted, since those
            // requests' own stop calls now find the set empty.
            if (!geoDataTypesInProgress.isEmpty()) {
                geoDataTypesInProgress.clear();
                ApplicationFacilities.getInstance().stopServerActivityIndicator(ServerActivityObject.GEO_DATA);
            }
        }
        // Listeners are cleared after polling stopped, so posts still queued iterate an empty set.
        geoDataUpdateListeners.clear();
        releaseTileMapsPollingThread();
        tileBindingService = null;
        // The subclass hook runs last, after all polling has stopped.
        onOverlayDataHolderDestroy();
    }

    /**
     * Called once by destroyInstance; subclasses release what they hold after calling super.
     */
    public void onOverlayDataHolderDestroy() {
        activeLayer = null;
        // Reset to empty, not null, so a reader still running sees no tile maps instead of
        // failing.
        tileMaps = Collections.emptyList();
        modelRunTileMaps = Collections.emptyList();
        geoFeatures = Collections.emptyList();
        tileMapsByLayer = Collections.emptyMap();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    private static boolean equal(String a, String b) {
        // Null-safe: two nulls are equal.
        return a == null ? b == null : a.equals(b);
    }
}
