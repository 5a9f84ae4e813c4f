/*
 * Downloads and binds one tile for one animation frame. The processor builds it with a frame index
 * and a tile version index. The version index picks both the download URL and the frame's time
 * from the overlay data holder. The frame index picks the looping slot of the tile object that
 * receives the finished drawable. A corrupted drawable raises an exception instead of being bound.
 */
package com.belronor.android.framework.wxdata.tiles;

import android.util.Log;

import com.belronor.android.framework.settings.helpers.ConfigInfo;
import com.belronor.android.framework.ui.overlay.item.TileOverlayItem;
import com.belronor.android.framework.wxdata.exceptions.BitmapCorruptedException;
import com.belronor.android.framework.wxdata.utils.tessera.OverlayDataHolder;

import java.util.Set;

public class AnimationTileDownloadTask extends TileDownloadTask {

    /**
     * Slot in the tile object's looping frames that this task fills; it is handed unchanged to
     * bindAnimationTileImageDrawable.
     */
    private int tileFrameIndex;
    /**
     * Index into the holder's tile maps. The processor passes lastFrameTileVersionIndex -
     * frameIndex, so frame 0 uses the highest version index.
     */
    private int tileVersionIndex;

    public AnimationTileDownloadTask( TileOverlayItem tileObject,
                                      TileUpdatingRequestProcessor requestProcessor,
                                      Set<String> activeLayerIDsInDrawingSequence,
                                      int tileFrameIndex,
                                      int tileVersionIndex ) {
        super( tileObject, requestProcessor, activeLayerIDsInDrawingSequence );
        this.tileFrameIndex = tileFrameIndex;
        this.tileVersionIndex = tileVersionIndex;
    }

    /**
     * A corrupted drawable raises BitmapCorruptedException before anything is stored, so a broken
     * bitmap never reaches a frame slot. Otherwise the drawable goes into slot tileFrameIndex with
     * the given time.
     */
    @Override
    protected void checkAndBindTileImageDrawable( TileOverlayItem tileObject, TileImageDrawable tileImageDrawable,
                            long time, TileCachingManager cacheManager, Set<String> activeLayerIDsInDrawingSequence )
                                                                                throws BitmapCorruptedException {
        if( tileImageDrawable.isDrawableCorrupted() ) {
            throw new BitmapCorruptedException();
        }
        TileBindingService.bindAnimationTileImageDrawable(
                tileObject,
                tileImageDrawable,
                time,
                tileFrameIndex,
                activeLayerIDsInDrawingSequence
        );
    }

    /**
     * Builds the URL from the descriptor's x, y and zoom level plus tileVersionIndex and the layer
     * ID, so each frame fetches its own map version. Returns null when the holder is destroyed or
     * the descriptor is null.
     */
    @Override
    protected String getDownloadUrl( TileDescriptor descriptor, OverlayDataHolder mapHolder, String layerID ) {
        String url = null;
        if ( !mapHolder.isDestroyed() && descriptor != null ) {
            url = mapHolder.getTileMapRequestUrlForNextServer(
                                                  descriptor.getX(), descriptor.getY(),
                                                  descriptor.getZoomLevel(), tileVersionIndex, layerID );
        }
        else {
            if( ConfigInfo.DEBUG ) {
                Log.w( getClass().getSimpleName(),
                        "getDownloadUrl: tile maps holder is already destroyed, worker thread will reject the download task" );
            }
        }
        return url;
    }

    /**
     * Looks up the time of the tile map at tileVersionIndex, which is the same version used for
     * the URL. Falls back to 0 once the holder is destroyed.
     */
    @Override
    protected long getTileTime(OverlayDataHolder mapHolder) {
        long tileTime = 0;
        if ( !mapHolder.isDestroyed() ) {
            tileTime = mapHolder.getTileMapTimeByVersionIndex( tileVersionIndex );
        }
        else if( ConfigInfo.DEBUG ) {
                Log.w( getClass().getSimpleName(),
                                "getTileTime: tile maps holder is already destroyed, will return undefined time" );
        }
        return tileTime;
    }
}
