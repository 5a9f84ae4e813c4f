/*
 * Brings every tile object up to the single tile time closest to the current time in one pass.
 * Tiles already showing that time are skipped. Cached tiles are bound at once without per-tile
 * messages and then announced by one cached-tiles message. The rest are queued as
 * StaticTileDownloadTasks and run together. The UI handler then receives either an all-bound
 * message or a failure message for frame 0.
 */
package com.belronor.android.framework.wxdata.tiles;

import android.os.Handler;

import com.belronor.android.framework.settings.Layer;
import com.belronor.android.framework.ui.overlay.item.TileOverlayItem;
import com.belronor.android.framework.wxdata.controller.helpers.UITileMode;

import java.util.List;
import java.util.Set;

public class StaticTileUpdatingRequestProcessor extends TileUpdatingRequestProcessor {

    public StaticTileUpdatingRequestProcessor( int requestID,
                                       Layer layer,
                                       int zoomLevel,
                                       List<TileOverlayItem> tileObjects,
                                       Handler uiMessageHandler,
                                       TileBindingService tileBindingService) {
        super( requestID, layer, zoomLevel, tileObjects, uiMessageHandler, tileBindingService );
    }

    @Override
    public UITileMode getUiMode() {
        return UITileMode.STATIC;
    }

    @Override
    void processTiles() throws InterruptedException {
        boolean hasCachedTiles = false;

        resetTasks();
        long tileTime = getTileBindingService().getOverlayDataHolder().getClosestToCurrentTimeTileTime();
        Set<String> activeLayerIDsInDrawingSequence =
                                  getTileBindingService().getOverlayDataHolder().getActiveLayerIDsInDrawSequence();
        for ( TileOverlayItem tileObject : getTileObjects() ) {

            if ( tileObject == null ) {
                continue;
            }
            // Returns without any message or indicator change when the request is cancelled
            // mid-loop.
            if ( isRequestCancelled() ) {
                return;
            }

            // A tile that already shows a drawable for this exact time needs neither a cache
            // lookup nor a download.
            if ( tileObject.isDrawableSet() && tileObject.getTileTime() == tileTime ) {
                continue;
            }

            // Try to set the cached drawable
            TileCachingManager tileCachingManager = getTileBindingService().getCacheManager();
            TileImageDrawable tileImageDrawable = tileCachingManager.getTileImageDrawable( activeLayerIDsInDrawingSequence,
                                                           tileObject.getTileDescriptor(), tileTime );
            // A tile whose cached files are gone is downloaded again.
            if( tileImageDrawable == null || !tileCachingManager.containsCachedData( tileImageDrawable ) ) {
                addTask( new StaticTileDownloadTask( tileObject, this, activeLayerIDsInDrawingSequence ) );
            }
            else {
                // Passing a null handler suppresses the per-tile message; the single
                // onCachedTilesBound below covers all cache hits together.
                TileBindingService.bindStaticTileImageDrawable( getRequestId(), tileObject, tileImageDrawable,
                                                                tileTime, null, activeLayerIDsInDrawingSequence );
                hasCachedTiles = true;
            }
        }
        if ( hasCachedTiles ){
            TileBindingService.onCachedTilesBound( getRequestId(), tileTime, getUiMessageHandler() );
        }

        // The indicator is started only when downloads are queued.
        if ( hasActiveTasks() ) {
            startActivityIndicator();

            // On success the all-bound message carries the same tileTime used for every tile in
            // this pass.
            if( executeActiveTasks() ) {
                stopActivityIndicator();
                TileBindingService.onAllBound( getRequestId(), tileTime, getUiMessageHandler() );
            }
            else {
                // A failure after cancellation posts nothing.
                if( !isRequestCancelled() ) {
                    stopActivityIndicator();
                    TileBindingService.onFrameUpdateFailed( getRequestId(), 0, getUiMessageHandler() );
                }
            }
        }
        else {
            // Every tile was skipped or bound from the cache, so the pass is complete at once.
            stopActivityIndicator();
            TileBindingService.onAllBound( getRequestId(), tileTime, getUiMessageHandler() );
        }
    }
}
