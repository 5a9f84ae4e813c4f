/*
 * Downloads and binds one tile for the static, non-animated view. The tile's time is the holder's
 * closest-to-current-time tile time, and its URL carries no version index. After the corruption
 * check, binding also posts a per-tile message to the processor's UI handler, so the screen learns
 * of each downloaded tile as it arrives.
 */
package com.belronor.android.framework.wxdata.tiles;

import android.util.Log;

import com.belronor.android.framework.settings.helpers.ConfigInfo;
import com.belronor.android.framework.ui.overlay.item.TileOverlayItem;
import com.belronor.android.framework.wxdata.exceptions.BitmapCorruptedException;
import com.belronor.android.framework.wxdata.utils.tessera.OverlayDataHolder;

import java.util.Set;

public class StaticTileDownloadTask extends TileDownloadTask {

    public StaticTileDownloadTask( TileOverlayItem tileObject,
                                   TileUpdatingRequestProcessor requestProcessor,
                                   Set<String> activeLayerIDsInDrawingSequence ) {
        super( tileObject, requestProcessor, activeLayerIDsInDrawingSequence );
    }

    /**
     * Rejects a corrupted drawable with BitmapCorruptedException. Otherwise it binds the drawable
     * through the processor's request ID and UI handler, so a message with what 1 is posted for
     * this tile.
     */
    @Override
    protected void checkAndBindTileImageDrawable(TileOverlayItem tileObject,
                                                 TileImageDrawable tileImageDrawable, long time,
                                                 TileCachingManager cacheManager,
                                                 Set<String> activeLayerIDsInDrawingSequence ) throws BitmapCorruptedException {

        if( tileImageDrawable.isDrawableCorrupted() ) {
            throw new BitmapCorruptedException();
        }
        TileBindingService.bindStaticTileImageDrawable( getRequestProcessor().getRequestId(),
                tileObject,
                tileImageDrawable,
                time,
                getRequestProcessor().getUiMessageHandler(), activeLayerIDsInDrawingSequence );
    }

    /**
     * URL from the descriptor's x, y and zoom level and the layer ID, with no version index.
     * Returns null when the holder is destroyed or the descriptor is null.
     */
    @Override
     protected String getDownloadUrl( TileDescriptor descriptor, OverlayDataHolder mapHolder, String layerID ) {
        String url = null;
        if ( !mapHolder.isDestroyed() && descriptor != null ) {
            url = mapHolder.getTileMapRequestUrlForNextServer(
                    descriptor.getX(), descriptor.getY(), descriptor.getZoomLevel(), layerID );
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
     * Uses the tile time closest to the current time, the same one the static processor binds
     * cached tiles with. Falls back to 0 once the holder is destroyed.
     */
    @Override
    protected long getTileTime(OverlayDataHolder mapHolder) {
        long tileTime = 0;
        if ( !mapHolder.isDestroyed() ) {
            tileTime = mapHolder.getClosestToCurrentTimeTileTime();
        }
        else {
            if( ConfigInfo.DEBUG ) {
                Log.w( getClass().getSimpleName(),
                            "getTileTime: tile maps holder is already destroyed, will return undefined time" );
            }
        }
        return tileTime;
    }
}
