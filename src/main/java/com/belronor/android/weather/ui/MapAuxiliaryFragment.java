package com.belronor.android.weather.ui;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ZoomControls;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Projection;
import com.belronor.android.framework.settings.Layer;
import com.belronor.android.framework.settings.LayerTransparency;
import com.belronor.android.framework.settings.helpers.WxAppConfigInfo;
import com.belronor.android.framework.ui.map.WSIMapView;
import com.belronor.android.framework.ui.overlay.ManagableOverlay;
import com.belronor.android.framework.ui.overlay.ZoomReaction;
import com.belronor.android.framework.ui.overlay.geodata.GeoDataOverlay;
import com.belronor.android.framework.ui.overlay.item.TileOverlayItem;
import com.belronor.android.framework.wxdata.tiles.AnimationTileUpdatingRequestProcessor;
import com.belronor.android.framework.wxdata.tiles.StaticTileUpdatingRequestProcessor;
import com.belronor.android.framework.wxdata.tiles.TileBindingService;
import com.belronor.android.framework.wxdata.tiles.TileDescriptor;
import com.belronor.android.framework.wxdata.tiles.TileUpdatingRequestProcessor;
import com.belronor.android.framework.wxdata.utils.tessera.LayerDisplayMode;
import com.belronor.android.framework.wxdata.utils.tessera.OverlayDataHolder;
import com.belronor.android.framework.wxdata.utils.tessera.tessera30.Tessera30OverlayDataHolder;
import com.belronor.android.weather.R;
import com.belronor.android.weather.utils.settings.MapSettingsAccessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The map screen (destination 1). Its content is not a layout of its own: the activity's map payload
 * (a ViewStub that the subclass makes visible) holds the map, its controls and the weather bar. This
 * class sets up the map view, draws the weather layer tiles of the visible area (static, or looped
 * frames) through the tile binding service, shows the geo-data overlays and keeps both in step with
 * the map settings each time the screen starts.
 */
public abstract class MapAuxiliaryFragment extends MapAppFragment {

    /**
     * Pause between two frames of the looped animation.
     */
    private static final long FRAME_DURATION_MS = 500;

    /**
     * The last frame stays longer, so the loop reads as one pass.
     */
    private static final long LAST_FRAME_DURATION_MS = 1500;

    /**
     * The map payload, found in the activity by {@link #getMapFragmentContentViewId()}.
     */
    protected View mapFragmentContent;
    protected WSIMapView mapView;
    protected RelativeLayout.LayoutParams layoutParams;

    private OverlayDataHolder overlayDataHolder;
    private TileBindingService tileBindingService;
    private TileOverlay tileOverlay;
    private GeoDataOverlay geoDataOverlay;

    /**
     * Runs the calls of the tile service: they may wait for the tile maps from the server.
     */
    private ExecutorService tileRequestExecutor;

    private boolean looping;
    private boolean started;
    private long currentTileTime;
    private int requestId;

    private final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            onTileMessage(msg);
        }
    };

    private final Runnable frameStepper = new Runnable() {
        @Override
        public void run() {
            showNextFrame();
        }
    };
    private int frameCount;
    private int frameIndex;

    /**
     * @return the id of the map payload's root view in the activity
     */
    protected abstract int getMapFragmentContentViewId();

    /**
     * The map content is the activity's payload, not an inflated layout.
     */
    @Override
    protected int getLayout() {
        return 0;
    }

    /**
     * Finds the payload and sets the map up the first time; the screen itself has no view.
     */
    @Override
    protected View doCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        if (mapFragmentContent == null) {
            mapFragmentContent = getActivity().findViewById(getMapFragmentContentViewId());
            generateContentLayoutParams();
            mapFragmentContent.setLayoutParams(layoutParams);
            onPreMapViewInit();
            mapView = (WSIMapView) mapFragmentContent.findViewById(R.id.map_view);
            onInitMapView();
            initOverlaysAndZoomController();
        }
        return null;
    }

    /**
     * The layout parameters of the payload in the activity's RelativeLayout, above the banner ad;
     * the subclass adds its rules.
     */
    protected void generateContentLayoutParams() {
        layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.ABOVE, R.id.ad_holder);
    }

    /**
     * Called once the payload is found, before the map view is set up.
     */
    protected void onPreMapViewInit() {
    }

    /**
     * Sets up the map view: the data holder of the layers and overlays and the tile service.
     */
    protected void onInitMapView() {
        MapSettingsAccessor settings = mapApp.getSettingsAccessor();
        overlayDataHolder = new Tessera30OverlayDataHolder(mapApp, settings);
        tileBindingService = new TileBindingService(settings, mapApp, overlayDataHolder);
        tileRequestExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "TileRequests");
                thread.setDaemon(true);
                return thread;
            }
        });
        applyLayerDisplayMode();
    }

    /**
     * Hands the stored display mode (past or future frames) to the tile service.
     */
    private void applyLayerDisplayMode() {
        final TileBindingService service = tileBindingService;
        final LayerDisplayMode mode = mapApp.getSettingsAccessor().getCurrentLayerDisplayMode();
        tileRequestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                service.setLayerDisplayMode(mode);
            }
        });
    }

    /**
     * Puts the tile and geo-data overlays on the map and the zoom buttons into the view group of
     * {@link #getZoomControllsViewGroupId()}. Runs before the screen starts.
     */
    protected void initOverlaysAndZoomController() {
        if (tileOverlay == null) {
            tileOverlay = new TileOverlay(mapView);
        }
        addManagableOverlay(tileOverlay);
        if (geoDataOverlay == null) {
            geoDataOverlay = new GeoDataOverlay(mapView, getResources(), mapApp.getSettingsAccessor(),
                    componentsProvider.getNavigator());
            overlayDataHolder.addGeoDataUpdateListener(geoDataOverlay);
        }
        addManagableOverlay(geoDataOverlay);

        int zoomGroupId = getZoomControllsViewGroupId();
        if (zoomGroupId != 0) {
            ViewGroup zoomGroup = (ViewGroup) mapFragmentContent.findViewById(zoomGroupId);
            zoomGroup.removeAllViews();
            ZoomControls zoomControls = new ZoomControls(getActivity());
            zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mapView.getController().zoomIn();
                }
            });
            zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mapView.getController().zoomOut();
                }
            });
            zoomGroup.addView(zoomControls);
        }
    }

    /**
     * @return the view group in the payload that takes the zoom buttons, 0 for none
     */
    protected int getZoomControllsViewGroupId() {
        return 0;
    }

    protected void addManagableOverlay(ManagableOverlay overlay) {
        if (!mapView.getOverlays().contains(overlay)) {
            mapView.getOverlays().add(overlay);
        }
        mapView.invalidate();
    }

    @Override
    public void onStart() {
        super.onStart();
        started = true;
        // The settings screen may have changed the layer, its mode or the overlays meanwhile.
        applyLayerDisplayMode();
        tileOverlay.requestTiles(true);
        tileBindingService.resumePolling();
        initGeoFeaturesPolling();
    }

    @Override
    public void onStop() {
        super.onStop();
        started = false;
        stopFrameLoop();
        tileBindingService.suspendPolling();
    }

    @Override
    public void onDestroy() {
        stopFrameLoop();
        uiHandler.removeCallbacksAndMessages(null);
        if (geoDataOverlay != null && overlayDataHolder != null) {
            overlayDataHolder.removeGeoDataUpdateListener(geoDataOverlay);
        }
        if (tileBindingService != null) {
            final TileBindingService service = tileBindingService;
            tileBindingService = null;
            // After the pending requests; it also destroys the data holder.
            tileRequestExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    service.releaseResources(false);
                }
            });
            tileRequestExecutor.shutdown();
        }
        if (tileOverlay != null) {
            tileOverlay.clearItems();
        }
        if (mapView != null) {
            mapView.onDestroy();
        }
        super.onDestroy();
    }

    /**
     * (Re)loads the geo features of the enabled overlays and keeps them polled.
     */
    protected void initGeoFeaturesPolling() {
        if (overlayDataHolder != null && !overlayDataHolder.isDestroyed()) {
            overlayDataHolder.updateGeoDataPolling();
        }
    }

    protected boolean isTileControllerInitialized() {
        return tileBindingService != null;
    }

    /**
     * Switches the tiles between the static image and the looped frames.
     */
    protected void updateTileLayerMode(boolean looping) {
        if (this.looping != looping) {
            this.looping = looping;
            stopFrameLoop();
            if (started) {
                tileOverlay.requestTiles(true);
            }
        }
    }

    /**
     * Applies the stored display mode (past or future frames) to the tiles.
     */
    protected void updateLayerTileTimeDisplayModeFromSettings() {
        applyLayerDisplayMode();
        stopFrameLoop();
        if (started) {
            tileOverlay.requestTiles(true);
        }
    }

    /**
     * The time of the tiles shown changed; 0 means there is none.
     */
    public void onCurrentTileTimeChanged(long timeMs) {
        currentTileTime = timeMs;
    }

    // ---- tile messages and the frame loop ----------------------------------------------------

    /**
     * Messages of the tile service: 1 a static tile bound, 2 a frame bound, 3 all bound, 4 cached
     * tiles bound, -1 a failure; arg1 is the request they belong to.
     */
    private void onTileMessage(Message msg) {
        if (msg.arg1 != requestId || mapView == null) {
            return;
        }
        switch (msg.what) {
        case 1:
            mapView.invalidate();
            break;
        case 4:
            mapView.invalidate();
            onCurrentTileTimeChanged((Long) msg.obj);
            break;
        case 2:
            frameCount = Math.max(frameCount, msg.arg2 + 1);
            break;
        case 3:
            if (looping) {
                startFrameLoop();
            } else {
                mapView.invalidate();
                onCurrentTileTimeChanged((Long) msg.obj);
            }
            break;
        case -1:
            if (WxAppConfigInfo.DEBUG) Log.w(TAG, "onTileMessage: tiles of frame " + msg.arg2 + " failed");
            if (!looping && currentTileTime == 0) {
                onCurrentTileTimeChanged(0);
            }
            break;
        default:
            break;
        }
    }

    private void startFrameLoop() {
        uiHandler.removeCallbacks(frameStepper);
        if (frameCount > 0) {
            frameIndex = -1;
            showNextFrame();
        }
    }

    private void stopFrameLoop() {
        uiHandler.removeCallbacks(frameStepper);
        frameCount = 0;
    }

    private void showNextFrame() {
        if (tileOverlay == null || frameCount == 0) {
            return;
        }
        frameIndex = (frameIndex + 1) % frameCount;
        long frameTime = tileOverlay.bindFrame(frameIndex);
        mapView.invalidate();
        onCurrentTileTimeChanged(frameTime);
        uiHandler.postDelayed(frameStepper,
                frameIndex == frameCount - 1 ? LAST_FRAME_DURATION_MS : FRAME_DURATION_MS);
    }

    // ---- the tile overlay --------------------------------------------------------------------

    /**
     * Draws the tiles of the current layer that cover the visible map. When the visible tiles,
     * the zoom or the layer change it asks the tile service for their images.
     */
    private class TileOverlay extends ManagableOverlay {

        private final Map<TileDescriptor, TileOverlayItem> items = new HashMap<TileDescriptor, TileOverlayItem>();
        private final List<TileOverlayItem> drawOrder = new ArrayList<TileOverlayItem>();
        private final Point pixel = new Point();
        private Layer layer;
        private int zoomLevel = -1;
        private int minX, maxX, minY, maxY;

        TileOverlay(WSIMapView map) {
            super(map);
        }

        @Override
        public void draw(Canvas canvas, MapView mapView, Matrix matrix, GeoPoint topLeft,
                GeoPoint bottomRight) {
            if (topLeft != null && bottomRight != null) {
                updateVisibleTiles(mapView.getZoomLevel(), topLeft, bottomRight, false);
            }
            Projection projection = mapView.getProjection();
            for (TileOverlayItem item : drawOrder) {
                Drawable marker = item.getMarker(0);
                if (marker != null) {
                    projection.toPixels(item.getPoint(), pixel);
                    drawAt(canvas, marker, pixel.x, pixel.y);
                }
            }
        }

        /**
         * Asks again for the tiles of the visible area, e.g. after the layer or the mode changed.
         */
        void requestTiles(boolean force) {
            if (mapView.getWidth() == 0 || mapView.getHeight() == 0) {
                // Not laid out yet; the first draw asks for the tiles.
                zoomLevel = -1;
                mapView.invalidate();
                return;
            }
            Projection projection = mapView.getProjection();
            updateVisibleTiles(mapView.getZoomLevel(), projection.fromPixels(0, 0),
                    projection.fromPixels(mapView.getWidth(), mapView.getHeight()), force);
        }

        private void updateVisibleTiles(int zoom, GeoPoint topLeft, GeoPoint bottomRight, boolean force) {
            int n = 1 << zoom;
            int x0 = clamp(lonToTileX(topLeft.getLongitudeE6(), n), n);
            int x1 = clamp(lonToTileX(bottomRight.getLongitudeE6(), n), n);
            int y0 = clamp(latToTileY(topLeft.getLatitudeE6(), n), n);
            int y1 = clamp(latToTileY(bottomRight.getLatitudeE6(), n), n);
            Layer current = mapApp.getSettingsAccessor().getCurrentMapLayer();
            boolean layerChanged = current == null ? layer != null : !current.equals(layer);
            if (!force && !layerChanged && zoom == zoomLevel && x0 == minX && x1 == maxX
                    && y0 == minY && y1 == maxY) {
                return;
            }
            if (layerChanged || zoom != zoomLevel) {
                // Other imagery or another tile grid: the old tiles are of no use.
                clearItems();
                stopFrameLoop();
            }
            layer = current;
            zoomLevel = zoom;
            minX = x0;
            maxX = x1;
            minY = y0;
            maxY = y1;
            if (layer == null) {
                onCurrentTileTimeChanged(0);
                map.invalidate();
                return;
            }

            LayerTransparency transparency = layer.getTransparency() != null
                    ? layer.getTransparency() : LayerTransparency.OPAQUE;
            Map<TileDescriptor, TileOverlayItem> visible = new HashMap<TileDescriptor, TileOverlayItem>();
            for (int y = y0; y <= y1; y++) {
                for (int x = x0; x <= x1; x++) {
                    TileDescriptor descriptor = new TileDescriptor(x, y, zoom);
                    TileOverlayItem item = items.remove(descriptor);
                    if (item == null) {
                        item = new TileOverlayItem(tileCorner(x, y, n), descriptor, transparency);
                        item.setBounds(0, 0, TileOverlayItem.DEFAULT_EDGE_SIZE, TileOverlayItem.DEFAULT_EDGE_SIZE);
                    }
                    visible.put(descriptor, item);
                }
            }
            // Tiles scrolled out of view are dropped.
            for (TileOverlayItem gone : items.values()) {
                gone.onDestroy();
            }
            items.clear();
            items.putAll(visible);
            drawOrder.clear();
            drawOrder.addAll(visible.values());

            if (tileBindingService != null) {
                stopFrameLoop();
                requestId++;
                List<TileOverlayItem> tiles = new ArrayList<TileOverlayItem>(drawOrder);
                TileUpdatingRequestProcessor request = looping
                        ? new AnimationTileUpdatingRequestProcessor(requestId, layer, zoom, tiles, uiHandler, tileBindingService)
                        : new StaticTileUpdatingRequestProcessor(requestId, layer, zoom, tiles, uiHandler, tileBindingService);
                if (WxAppConfigInfo.DEBUG) Log.d(TAG, "updateVisibleTiles: request " + requestId + " for "
                        + tiles.size() + " tiles at zoom " + zoom + (looping ? ", looping" : ""));
                final TileBindingService service = tileBindingService;
                tileRequestExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        service.updateActiveTiles(request);
                    }
                });
            }
        }

        /**
         * Shows frame index of the loop on every tile.
         *
         * @return the time of the frame, 0 when unknown
         */
        long bindFrame(int index) {
            long time = 0;
            for (TileOverlayItem item : drawOrder) {
                item.prepareForBinding(mapApp, index);
                item.bindFrameDrawable(index);
                if (time == 0) {
                    time = item.getFrameTime(index);
                }
            }
            return time;
        }

        void clearItems() {
            for (TileOverlayItem item : items.values()) {
                item.onDestroy();
            }
            items.clear();
            drawOrder.clear();
        }

        @Override
        public ZoomReaction getActionOnZoom() {
            return ZoomReaction.SCALE;
        }

        @Override
        public void onZoomLevelChanged(MapView mapView) {
            // The next draw finds the tiles of the new zoom level.
        }

        @Override
        public void onSizeChanged() {
            map.invalidate();
        }

        @Override
        public void onMapScale() {
        }

        @Override
        public void onDestroy() {
            clearItems();
            super.onDestroy();
        }
    }

    private static int clamp(int tile, int n) {
        return Math.max(0, Math.min(n - 1, tile));
    }

    /**
     * Web-Mercator tile column of a longitude.
     */
    private static int lonToTileX(int lonE6, int n) {
        return (int) Math.floor((lonE6 / 1E6 + 180.0) / 360.0 * n);
    }

    /**
     * Web-Mercator tile row of a latitude; row 0 is the north edge.
     */
    private static int latToTileY(int latE6, int n) {
        double lat = Math.toRadians(latE6 / 1E6);
        return (int) Math.floor((1.0 - Math.log(Math.tan(lat) + 1.0 / Math.cos(lat)) / Math.PI) / 2.0 * n);
    }

    /**
     * The north-west corner of a tile.
     */
    private static GeoPoint tileCorner(int x, int y, int n) {
        double lon = x * 360.0 / n - 180.0;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * y / n))));
        return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
    }
}
