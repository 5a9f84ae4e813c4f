/*
 * Runs on its own thread, which takes the service's current request, processes it outside the
 * lock, then sleeps on this object until restart sets a flag and wakes it. The lock guards the
 * request in progress and the restart flag, which restart and stopAllTasks share from other
 * threads, so a cancel always reaches the request actually running. stopAllTasks only cancels, so
 * afterwards the loop waits for the next restart.
 */
package com.belronor.android.framework.wxdata.tiles;

import android.util.Log;

import com.belronor.android.framework.settings.helpers.ConfigInfo;

/**
 * The loop of the coordinator thread: it processes the service's current request, then waits
 * for a restart. A restart cancels the request in progress and processes the service's current
 * request again (the same one, or the one that replaced it). The loop ends when the thread is
 * interrupted.
 */
class RequestProcessingCoordinator implements Runnable {

    private static final String TAG = RequestProcessingCoordinator.class.getSimpleName();

    private final TileBindingService tileBindingService;

    /**
     * The request in progress; guarded by this.
     */
    private TileUpdatingRequestProcessor currentRequest;
    private boolean isRestartRequested;

    RequestProcessingCoordinator(TileBindingService tileBindingService) {
        this.tileBindingService = tileBindingService;
    }

    @Override
    public void run() {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                TileUpdatingRequestProcessor request;
                synchronized (this) {
                    // The flag is cleared before the request is read, so a restart that arrives
                    // during processing is remembered and the loop runs again at once instead of
                    // waiting.
                    isRestartRequested = false;
                    request = tileBindingService.getRequest();
                    currentRequest = request;
                    if (request != null) {
                        // The same request object can come back after a cancel, so its flag is
                        // cleared here, under the same lock restart uses, before processing
                        // starts.
                        request.resetCancellation();
                    }
                }
                if (request != null) {
                    if (ConfigInfo.DEBUG) Log.d(TAG, "Processing the request " + request.getRequestId());
                    try {
                        // An InterruptedException from processTiles is not caught here and ends
                        // the whole loop through the outer catch.
                        request.processTiles();
                    } catch (RuntimeException e) {
                        Log.e(TAG, "Failed to process the tile request " + request.getRequestId(), e);
                    }
                }
                synchronized (this) {
                    currentRequest = null;
                    // The loop guards against spurious wake-ups, and only restart sets the flag;
                    // when getRequest gave null the thread comes straight to this wait.
                    while (!isRestartRequested) {
                        wait();
                    }
                }
            }
        } catch (InterruptedException e) {
            if (ConfigInfo.DEBUG) Log.d(TAG, "The coordinator was interrupted");
        } finally {
            synchronized (this) {
                currentRequest = null;
            }
        }
    }

    /**
     * Cancels the request in progress and processes the current request of the service.
     */
    public synchronized void restart() {
        if (currentRequest != null) {
            currentRequest.cancel();
        }
        isRestartRequested = true;
        notifyAll();
    }

    /**
     * Cancels the request in progress and its download tasks.
     */
    public synchronized void stopAllTasks() {
        if (currentRequest != null) {
            currentRequest.cancel();
        }
    }
}
