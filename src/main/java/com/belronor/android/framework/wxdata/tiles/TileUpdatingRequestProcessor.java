/*
 * Holds one tile request's inputs and the bookkeeping a subclass's processTiles uses to run a step
 * of downloads: resetTasks, then addTask for each tile, then executeActiveTasks. That method
 * submits the tasks to the service's worker pool and blocks the coordinator thread until each one
 * has reported through taskFinished. This object's lock guards the task list and the finished
 * count, and cancel wakes the waiting thread so a restart does not wait for the downloads. The
 * volatile cancel flag is read without the lock, both here and by subclasses through
 * isRequestCancelled.
 */
package com.belronor.android.framework.wxdata.tiles;

import android.os.Handler;
import android.util.Log;

import com.belronor.android.framework.settings.Layer;
import com.belronor.android.framework.ui.overlay.item.TileOverlayItem;
import com.belronor.android.framework.ui.utils.ApplicationFacilities;
import com.belronor.android.framework.ui.utils.ServerActivityObject;
import com.belronor.android.framework.wxdata.controller.helpers.UITileMode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * One request of the map for the tiles of a layer at a zoom level. The coordinator thread runs
 * processTiles, which queues download tasks for what the cache lacks and runs them on the worker
 * pool. A request can be cancelled, which cancels its tasks, and run again.
 */
public abstract class TileUpdatingRequestProcessor {

    /**
     * The tag is not static, so it names the concrete subclass.
     */
    private final String TAG = getClass().getSimpleName();

    private final int requestID;
    private final Layer layer;
    private final int zoomLevel;
    private final List<TileOverlayItem> tileObjects;
    private final Handler uiMessageHandler;
    private final TileBindingService tileBindingService;

    private volatile boolean isRequestCancelled;
    /**
     * The tasks of the current step and how many of them have finished; guarded by this.
     */
    private final List<TileDownloadTask> tasks = new ArrayList<TileDownloadTask>();
    /**
     * It is compared against the snapshot size in executeActiveTasks, so resetTasks must clear it
     * together with the list before each new step.
     */
    private int finishedTasksCount;

    public TileUpdatingRequestProcessor(int requestID,
                                        Layer layer,
                                        int zoomLevel,
                                        List<TileOverlayItem> tileObjects,
                                        Handler uiMessageHandler,
                                        TileBindingService tileBindingService) {
        this.requestID = requestID;
        this.layer = layer;
        this.zoomLevel = zoomLevel;
        this.tileObjects = tileObjects;
        this.uiMessageHandler = uiMessageHandler;
        this.tileBindingService = tileBindingService;
    }

    public abstract UITileMode getUiMode();

    /**
     * Binds the tiles: from the cache, or through download tasks. Runs on the coordinator thread.
     */
    abstract void processTiles() throws InterruptedException;

    public TileBindingService getTileBindingService() {
        return tileBindingService;
    }

    public int getRequestId() {
        return requestID;
    }

    public Layer getLayer() {
        return layer;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    public List<TileOverlayItem> getTileObjects() {
        return tileObjects;
    }

    public Handler getUiMessageHandler() {
        return uiMessageHandler;
    }

    public boolean isRequestCancelled() {
        return isRequestCancelled;
    }

    /**
     * Cancels the request and its tasks; a task already downloading stops before binding.
     */
    synchronized void cancel() {
        isRequestCancelled = true;
        for (TileDownloadTask task : tasks) {
            task.setCanceled();
        }
        // Wakes executeActiveTasks, whose wait loop sees the flag and returns false without
        // waiting for the remaining tasks.
        notifyAll();
    }

    /**
     * Lets a cancelled request run again.
     */
    synchronized void resetCancellation() {
        isRequestCancelled = false;
    }

    synchronized void resetTasks() {
        tasks.clear();
        finishedTasksCount = 0;
    }

    synchronized void addTask(TileDownloadTask task) {
        tasks.add(task);
    }

    synchronized boolean hasActiveTasks() {
        return !tasks.isEmpty();
    }

    /**
     * Called by each task when it ends, whether it succeeded or not.
     */
    synchronized void taskFinished(TileDownloadTask task) {
        // Counts finishes, not successes; executeActiveTasks judges success afterwards from each
        // task's isCanceled.
        finishedTasksCount++;
        notifyAll();
    }

    /**
     * Runs the queued tasks on the worker pool and waits until all have finished.
     * 
     * @return true when every task succeeded; false when one failed or the request was cancelled
     */
    boolean executeActiveTasks() throws InterruptedException {
        List<TileDownloadTask> tasksToRun;
        synchronized (this) {
            // A copy is taken so the tasks can be submitted and checked without holding the lock
            // while addTask or cancel run on other threads.
            tasksToRun = new ArrayList<TileDownloadTask>(tasks);
        }
        ThreadPoolExecutor workerThreadPool = tileBindingService.getWorkerThreadPool();
        for (TileDownloadTask task : tasksToRun) {
            // A cancel during submission stops here and leaves the rest unsubmitted; the method
            // returns at once, so the finished count no longer matters.
            if (isRequestCancelled) {
                return false;
            }
            try {
                workerThreadPool.execute(task);
            } catch (RejectedExecutionException e) {
                // the pool was shut down: the service is being released
                Log.w(TAG, "The tile download task was rejected", e);
                // A rejected task never runs, so it is marked cancelled and counted as finished
                // here; without this the wait below would never reach the total.
                task.setCanceled();
                taskFinished(task);
            }
        }
        synchronized (this) {
            // With 4 tasks the thread wakes on each taskFinished and leaves once the count reaches
            // 4, or earlier when cancel sets the flag.
            while (finishedTasksCount < tasksToRun.size() && !isRequestCancelled) {
                wait();
            }
        }
        if (isRequestCancelled) {
            return false;
        }
        for (TileDownloadTask task : tasksToRun) {
            // A task marked cancelled, whether by cancel or by rejection, counts as a failure of
            // the whole step.
            if (task.isCanceled()) {
                return false;
            }
        }
        return true;
    }

    void startActivityIndicator() {
        ApplicationFacilities.getInstance().startServerActivityIndicator(ServerActivityObject.TILE_DOWNLOADING);
    }

    void stopActivityIndicator() {
        ApplicationFacilities.getInstance().stopServerActivityIndicator(ServerActivityObject.TILE_DOWNLOADING);
    }
}
