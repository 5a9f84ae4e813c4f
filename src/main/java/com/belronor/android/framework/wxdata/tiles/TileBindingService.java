/*
 * Coordinates tile updates for the overlay. It owns the tile cache manager and the overlay data
 * holder, and creates the worker thread pool and the coordinator thread on demand. It keeps only
 * the latest request; updateActiveTiles, restarts and polling all feed it into processLastRequest,
 * which starts or wakes the coordinator thread that reads it through getRequest. Static helpers
 * bind drawables to tile objects and post UI messages with what codes: 1 per static tile, 2 frame
 * bound, 3 all bound, 4 cached tiles bound, -1 failure. releaseResources nulls the coordinator and
 * the holder, so it must be the last call on an instance.
 */
package com.belronor.android.framework.wxdata.tiles;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.belronor.android.framework.settings.helpers.ConfigInfo;
import com.belronor.android.framework.ui.overlay.item.TileOverlayItem;
import com.belronor.android.framework.wxdata.utils.MapDataSettings;
import com.belronor.android.framework.wxdata.utils.tessera.LayerDisplayMode;
import com.belronor.android.framework.wxdata.utils.tessera.OverlayDataHolder;

import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class TileBindingService {

    public static final int STATIC_TILE_FRAME = -1;

    public static String TAG = TileBindingService.class.getSimpleName();

    /**
     * Runnable shared by every coordinator thread this service starts; it is created once in the
     * constructor.
     */
    private RequestProcessingCoordinator downloadingCoordinator;
    /**
     * Thread running the coordinator; it is replaced by a new thread whenever the old one has
     * ended or been interrupted.
     */
    private Thread downloadingCoordinatorExecutor;
    /**
     * Created lazily in processLastRequest and created again after shutdownNow in
     * releaseResources.
     */
    private ThreadPoolExecutor workerThreadPool;

    private final TileCachingManager cacheManager;
    /**
     * Latest request only. Each updateActiveTiles replaces it, and it is cleared when its zoom is
     * unsupported or on release.
     */
    private TileUpdatingRequestProcessor request;
    private OverlayDataHolder overlayDataHolder;

    /**
     * Registers this service with the holder. The pool and the coordinator thread do not exist
     * until the first request is processed.
     */
    public TileBindingService( MapDataSettings mapDataSettings,
                               Context appContext,
                               OverlayDataHolder tileMapsHolder ) {

        downloadingCoordinator = new RequestProcessingCoordinator( this );

        cacheManager = new TileCachingManager( appContext );

        overlayDataHolder = tileMapsHolder;
        overlayDataHolder.setTileBindingService( this );
    }

    /**
     * The holder is told the request's layer before the request is stored and processed.
     */
    public synchronized void updateActiveTiles( TileUpdatingRequestProcessor request ) {
        overlayDataHolder.updateActiveTiles( request.getLayer() );

        this.request = request;
        processLastRequest();
    }

    public synchronized void restartLastRequestProcessing() {
        processLastRequest();
    }

    public synchronized void setLayerDisplayMode( LayerDisplayMode newLayerDisplayMode ) {
        overlayDataHolder.setLayerDisplayMode( newLayerDisplayMode );
    }

    /**
     * Polls for new maps and reprocesses only on real progress. For example, if the closest time
     * moves from T to a later T2, tiles older than the oldest looping time are dropped and the
     * request runs again; an unchanged time does nothing. The cache threshold check runs on every
     * poll either way.
     */
    public synchronized void updateLastRequestTilesForPolling() {

        long oldClosestToCurrentTimeTileTime = overlayDataHolder.getClosestToCurrentTimeTileTime();
        overlayDataHolder.updateTileMapsFromServer();
        removeInactiveTilesIfCacheThresholdExceeded();
        if( overlayDataHolder.getClosestToCurrentTimeTileTime() > oldClosestToCurrentTimeTileTime ) {
            cacheManager.dropOldTiles( overlayDataHolder.getOldestTileMapsTimeForLooping() );
            if( ConfigInfo.DEBUG ) {
                Log.i( TAG, "Polling: going to update the active tiles." );
            }
            processLastRequest();
        }
        else {
            if( ConfigInfo.DEBUG ) {
                Log.i( TAG, "Polling: no new tiles for update." );
            }
        }
    }

    /**
     * Not synchronized itself; each caller in this class is a synchronized method, which keeps
     * request, the pool and the thread consistent.
     */
    private void processLastRequest() {
        if( request != null ) {
            int maxZoomLevel = overlayDataHolder.getTileMapsMaxZoomLevel();
            // A max zoom of -1 means none is known. For example, max 12 and request zoom 14 drop
            // the request and stop all tasks.
            if( maxZoomLevel == -1 || request.getZoomLevel() > maxZoomLevel ) {
                // No max zoom level is known or request zoom level is greater than it.
                // Reset current request and stop all download tasks.
                request = null;
                if( downloadingCoordinator != null ) {
                    downloadingCoordinator.stopAllTasks();
                }
                return;
            }

            // If worker thread pool does not exist or was shutdown - then create new one
            if ( workerThreadPool == null || workerThreadPool.isShutdown() ) {
                workerThreadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool( 10 );
            }

            // If coordinator executor does not exists or is not in active state start it.
            // Otherwise send notification that new request arrived.
            if ( downloadingCoordinatorExecutor == null ||
                 !downloadingCoordinatorExecutor.isAlive() || downloadingCoordinatorExecutor.isInterrupted() )
            {
                downloadingCoordinatorExecutor = new Thread( downloadingCoordinator,
                                     RequestProcessingCoordinator.class.getSimpleName() );
                downloadingCoordinatorExecutor.setDaemon( true );
                downloadingCoordinatorExecutor.start();
            }
            else {
                downloadingCoordinator.restart();
            }
        }
    }

    TileUpdatingRequestProcessor getRequest() {
        return request;
    }

    public TileCachingManager getCacheManager() {
        return cacheManager;
    }

    OverlayDataHolder getOverlayDataHolder() {
        return overlayDataHolder;
    }

    ThreadPoolExecutor getWorkerThreadPool() {
        return workerThreadPool;
    }

    RequestProcessingCoordinator getDownloadingCoordinator() {
        return downloadingCoordinator;
    }

    /**
     * A null handler binds without posting; the static processor uses this for cached tiles.
     */
    static void bindStaticTileImageDrawable( int requestID, TileOverlayItem tileObject,
                                             TileImageDrawable tileImageDrawable,
                                             long time,
                                             Handler uiMessageHandler,
                                             Set<String> activeLayerIDsInDrawingSequence ) {
        tileObject.setStaticDrawable( tileImageDrawable.getDrawable(),
                time, activeLayerIDsInDrawingSequence );
        if ( uiMessageHandler != null ) {
            Message m = Message.obtain();
            m.what = 1;
            m.arg1 = requestID;
            m.obj = tileObject;
            uiMessageHandler.sendMessage( m );
        }
    }

    /**
     * Stores the drawable in one looping frame slot and posts nothing; frame-level messages come
     * from the processor.
     */
    static void bindAnimationTileImageDrawable( TileOverlayItem tileObject,
                                                TileImageDrawable tileImageDrawable,
                                        long time, int frameIndex, Set<String> activeLayerIDsInDrawingSequence ) {

        tileObject.setLoopingFrameDrawable( frameIndex,
                                            tileImageDrawable,
                                            time,
                                            activeLayerIDsInDrawingSequence );
    }

    /**
     * obj carries tileTime as a boxed Long. This and the other on-methods call sendMessage without
     * a null check, so the handler must be non-null.
     */
    static void onFrameBound( int requestID, int frameIndex, long tileTime, Handler uiMessageHandler ) {
        Message m = Message.obtain();
        m.what = 2;
        m.arg1 = requestID;
        m.arg2 = frameIndex;
        m.obj = tileTime;
        uiMessageHandler.sendMessage( m );
    }

    static void onCachedTilesBound( int requestID, long tileTime, Handler uiMessageHandler ) {
        Message m = Message.obtain();
        m.what = 4;
        m.arg1 = requestID;
        m.obj = tileTime;
        uiMessageHandler.sendMessage( m );
    }

    static void onAllBound( int requestID, long tileTime, Handler uiMessageHandler ) {
        Message m = Message.obtain();
        m.what = 3;
        m.arg1 = requestID;
        m.obj = tileTime;
        uiMessageHandler.sendMessage( m );
    }

    /**
     * Carries no obj; arg2 is the frame that failed, and the static path uses 0.
     */
    static void onFrameUpdateFailed( int requestID, int frameIndex, Handler uiMessageHandler ) {
        Message m = Message.obtain();
        m.what = -1;
        m.arg1 = requestID;
        m.arg2 = frameIndex;
        uiMessageHandler.sendMessage( m );
    }

    /**
     * Stops the tasks, interrupts the coordinator thread and ends polling. It then calls
     * shutdownNow on the pool, which interrupts running downloads, and optionally wipes the cache
     * before clearing references and destroying the holder.
     */
    public synchronized void releaseResources( boolean forceCacheCleanup ) {
        downloadingCoordinator.stopAllTasks();
        if ( downloadingCoordinatorExecutor != null &&
                downloadingCoordinatorExecutor.isAlive() && !downloadingCoordinatorExecutor.isInterrupted() ) {
            downloadingCoordinatorExecutor.interrupt();
        }

        overlayDataHolder.releaseTileMapsPollingThread();

        if ( workerThreadPool != null && !workerThreadPool.isShutdown() )
            workerThreadPool.shutdownNow();

        if ( forceCacheCleanup )
            cacheManager.cleanAll();

        request = null;
        downloadingCoordinator = null;
        overlayDataHolder.destroyInstance();
        overlayDataHolder = null;
    }

    /**
     * Passes the current request's tile objects, or null when there is no request.
     */
    public synchronized void removeInactiveCachedTiles() {
        cacheManager.removeCachedTiles( request != null ? request.getTileObjects() : null );
    }

    /**
     * Not synchronized; it is called from the synchronized polling update.
     */
    void removeInactiveTilesIfCacheThresholdExceeded() {
        if( cacheManager.isCacheStorageThresholdExceeded() ) {
            if( ConfigInfo.DEBUG ) {
                Log.i( TAG, "The tile cache threshold exceeded. Starting the cleanup procedure." );
            }
            cacheManager.removeCachedTiles( request != null ? request.getTileObjects() : null );
        }
    }

    /**
     * Not synchronized and not null-checked; the holder is null after releaseResources.
     */
    public void suspendPolling() {
        overlayDataHolder.suspendTileMapsPolling();
    }

    public void resumePolling() {
        overlayDataHolder.resumeTileMapsPolling();
    }
}
