/*
 * Runs a background loop that, once per period, asks the holder's tile binding service to refresh
 * the last requested tiles. The call is skipped when that service is absent or the holder is
 * destroyed. A subclass decides in updateTileMapsPolling when to create and start the
 * TileMapsPollingThread kept in tileMapsPollingTask. The other methods only pause, resume or
 * interrupt that thread, and do nothing while it is null. The thread calls back into pollTileMaps,
 * and its paused state is kept on the thread itself, under the thread's own monitor.
 */
package com.belronor.android.framework.wxdata.utils.tessera;

import android.util.Log;

import com.belronor.android.framework.settings.Layer;
import com.belronor.android.framework.settings.helpers.ConfigInfo;
import com.belronor.android.framework.wxdata.tiles.TileBindingService;
import com.belronor.android.framework.wxdata.utils.MapDataSettings;

/**
 * Keeps the tile maps of the holder fresh: a polling thread asks the tile binding service to
 * reload them (and the tiles, when newer ones came) once a period.
 */
public abstract class OverlayDataPollingController {

    private static final String TAG = OverlayDataPollingController.class.getSimpleName();

    protected MapDataSettings settings;
    protected OverlayDataHolder overlayDataHolder;
    /**
     * Null until a subclass creates the thread, so calling suspend, resume or release before then
     * has no effect.
     */
    protected TileMapsPollingThread tileMapsPollingTask;

    protected OverlayDataPollingController(MapDataSettings settings, OverlayDataHolder overlayDataHolder) {
        this.settings = settings;
        this.overlayDataHolder = overlayDataHolder;
    }

    /**
     * Makes the polling follow the new active layer.
     * 
     * @return true when the layer is polled
     */
    public abstract boolean updateTileMapsPolling(Layer newLayer);

    void suspendTileMapsPolling() {
        if (tileMapsPollingTask != null) {
            tileMapsPollingTask.setPaused(true);
        }
    }

    void resumeTileMapsPolling() {
        if (tileMapsPollingTask != null) {
            tileMapsPollingTask.setPaused(false);
        }
    }

    /**
     * The thread ends at its next wait.
     */
    void releaseTileMapsPollingThread() {
        // The isAlive and isInterrupted checks skip a thread that has already finished or is
        // already stopping. If the thread is busy polling, the interrupt flag stays set and makes
        // its next wait throw at once.
        if (tileMapsPollingTask != null && tileMapsPollingTask.isAlive() && !tileMapsPollingTask.isInterrupted()) {
            tileMapsPollingTask.interrupt();
        }
    }

    /**
     * Private, yet called from the nested thread class, which Java allows for nested types.
     */
    private void pollTileMaps() {
        TileBindingService tileBindingService = overlayDataHolder.getTileBindingService();
        if (tileBindingService != null && !overlayDataHolder.isDestroyed()) {
            tileBindingService.updateLastRequestTilesForPolling();
        }
    }

    public static class TileMapsPollingThread extends Thread {

        private static final String POLLING_THREAD_NAME = "TileMapsPollingThread";

        private OverlayDataPollingController pollingController;

        /**
         * Both flags are read and written only inside this thread's synchronized methods, so the
         * thread's monitor guards them.
         */
        private boolean isPaused;
        private boolean isRescheduled;

        private long pollingPeriod;

        public TileMapsPollingThread(long pollingPeriod, OverlayDataPollingController pollingController) {
            super(POLLING_THREAD_NAME);
            this.pollingPeriod = pollingPeriod;
            this.pollingController = pollingController;
            setDaemon(true);
        }

        /**
         * Starts the period over (and resumes): the next poll is a full period from now.
         */
        public synchronized void reschedule() {
            isRescheduled = true;
            isPaused = false;
            // Wakes waitForNextPoll, which then sees isRescheduled and skips the poll, so the loop
            // starts a fresh full wait.
            notifyAll();
        }

        /**
         * A paused thread keeps waiting out its periods without polling.
         */
        public synchronized void setPaused(boolean isPaused) {
            this.isPaused = isPaused;
            if (ConfigInfo.DEBUG) {
                Log.d(TileMapsPollingThread.class.getSimpleName(),
                        isPaused ? "Set polling thread to the suspended state" : "Set polling thread to the resumed state");
            }
        }

        /**
         * Waits one period; returns early when reschedule calls notifyAll.
         * 
         * @return true when the period ran out and the thread is not paused
         */
        private synchronized boolean waitForNextPoll() throws InterruptedException {
            // Cleared before each wait, so only a reschedule that lands during this wait skips the
            // poll. With a 60000 ms period and a reschedule 20 s in, wait returns, the method
            // returns false, and the next poll comes 60 s after the reschedule.
            isRescheduled = false;
            wait(pollingPeriod);
            return !isRescheduled && !isPaused;
        }

        @Override
        public void run() {
            try {
                do {
                    if (waitForNextPoll()) {
                        try {
                            // A RuntimeException from one poll is logged and the loop goes on;
                            // only an interrupt, thrown from wait, ends the thread.
                            pollingController.pollTileMaps();
                        } catch (RuntimeException ex) {
                            Log.e(TAG, "Failed to poll the tile maps", ex);
                        }
                    }
                } while (true);
            } catch (InterruptedException ex) {
                if (ConfigInfo.DEBUG) {
                    Log.d(TAG, "Tile maps polling thread was interrupted");
                }
            }
        }
    }
}
