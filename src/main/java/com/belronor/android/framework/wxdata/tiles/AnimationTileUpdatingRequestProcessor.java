/*
 * Fills every tile object with the frames of an animation loop, one frame at a time in order. For
 * each frame it works out a tile version index and that version's time. Tiles whose stored frame
 * time differs are bound from the cache, or else queued as AnimationTileDownloadTasks that run at
 * the end of the frame. The UI handler gets a message after each completed frame and a final
 * all-bound message. It gets a failure message instead if a frame's tasks fail or no frames exist.
 */
package com.belronor.android.framework.wxdata.tiles;

import android.os.Handler;

import com.belronor.android.framework.settings.Layer;
import com.belronor.android.framework.ui.overlay.item.TileOverlayItem;
import com.belronor.android.framework.ui.utils.ApplicationFacilities;
import com.belronor.android.framework.ui.utils.ServerActivityObject;
import com.belronor.android.framework.wxdata.controller.helpers.UITileMode;
import com.belronor.android.framework.wxdata.utils.tessera.OverlayDataHolder;

import java.util.List;
import java.util.Set;

public class AnimationTileUpdatingRequestProcessor extends TileUpdatingRequestProcessor {

    public AnimationTileUpdatingRequestProcessor( int requestID,
                                        Layer layer,
                                        int zoomLevel,
                                        List<TileOverlayItem> tileObjects,
                                        Handler uiMessageHandler,
                                        TileBindingService tileBindingService ) {
        super( requestID, layer, zoomLevel, tileObjects, uiMessageHandler, tileBindingService );
    }

    @Override
    public UITileMode getUiMode() {
        return UITileMode.ANIMATION;
    }

    @Override
    void processTiles() throws InterruptedException {
        long frameTileTime = 0;
        TileImageDrawable tileImageDrawable;

        OverlayDataHolder overlayDataHolder = getTileBindingService().getOverlayDataHolder();

        // Zero-based index of the final frame. For example, 6 looping frames give lastFrame 5,
        // while 0 frames give -1 and lead to the failure branch at the end.
        int lastFrame = overlayDataHolder.getMaxFramesForLooping() - 1;
        if( lastFrame >= 0 ) {
            TileCachingManager tileCachingManager = getTileBindingService().getCacheManager();

            startActivityIndicator();

            // get active layer IDs in the order they should be drawn on the tile
            Set<String> activeLayerIDsInDrawingSequence = overlayDataHolder.getActiveLayerIDsInDrawSequence();

            // Anchors the version numbering: with lastFrameTileVersionIndex 10 and lastFrame 5,
            // frame 0 uses version 10 and frame 5 uses version 5.
            int lastFrameTileVersionIndex = overlayDataHolder.getLastFrameTileVersionIndexForLooping( lastFrame );
            for ( int frameIndex = 0; frameIndex <= lastFrame; ++frameIndex ) {
                // Runs at the start of every frame pass, before any addTask for that frame.
                resetTasks();

                int tileVersionIndex = lastFrameTileVersionIndex - frameIndex;
                frameTileTime = overlayDataHolder.getTileMapTimeByVersionIndex( tileVersionIndex );
                for ( TileOverlayItem tileObject : getTileObjects() ) {
                    if ( tileObject == null ) {
                        continue;
                    }
                    // Cancellation is checked per tile. The indicator is stopped directly, and the
                    // method returns without posting any message to the UI handler.
                    if ( isRequestCancelled() ) {
                        ApplicationFacilities.getInstance().stopServerActivityIndicator(
                                                                ServerActivityObject.TILE_DOWNLOADING );
                        return;
                    }

                    long oldTileTime = tileObject.getFrameTime( frameIndex );
                    // Skips tiles whose slot already holds this frame's time, so a rerun only
                    // rebinds frames whose time changed.
                    if ( oldTileTime != frameTileTime ) {
                        // Called with lastFrame each time a frame is about to be bound or queued.
                        tileObject.removeFramesAfter( lastFrame );
                        tileImageDrawable = tileCachingManager.getTileImageDrawable( activeLayerIDsInDrawingSequence,
                                                      tileObject.getTileDescriptor(), frameTileTime );
                        // A cache hit needs both a drawable and its cached data; either one
                        // missing queues a download for this frame and version index.
                        if ( tileImageDrawable != null && tileCachingManager.containsCachedData( tileImageDrawable )) {
                            TileBindingService.bindAnimationTileImageDrawable( tileObject,
                                                    tileImageDrawable, frameTileTime,
                                                    frameIndex, activeLayerIDsInDrawingSequence );
                        }
                        else {
                            addTask( new AnimationTileDownloadTask( tileObject, this, activeLayerIDsInDrawingSequence,
                                                                    frameIndex, tileVersionIndex ) );
                        }
                    }
                }
                // A failed frame aborts the whole loop, so later frames are not processed. The
                // failure message is sent only when the request was not cancelled.
                if ( !executeActiveTasks() ) {
                    if( !isRequestCancelled() ) {
                        stopActivityIndicator();
                        TileBindingService.onFrameUpdateFailed( getRequestId(),
                                                                frameIndex, getUiMessageHandler() );
                    }
                    return;
                }

                TileBindingService.onFrameBound( getRequestId(),
                        frameIndex, frameTileTime, getUiMessageHandler() );
            }
            // frameTileTime here still holds the last frame's time, the time of version
            // lastFrameTileVersionIndex - lastFrame.
            TileBindingService.onAllBound( getRequestId(), frameTileTime, getUiMessageHandler() );

            stopActivityIndicator();
        }
        else {
            TileBindingService.onFrameUpdateFailed(getRequestId(), 0,
                                                                        getUiMessageHandler() );
        }
    }
}
