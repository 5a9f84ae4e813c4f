/*
 * Defers Bitmap.recycle to the main thread through one Handler, held by a single process-wide
 * instance that is created on first use.
 */
package com.belronor.android.framework.ui.overlay;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

/**
 * Recycles bitmaps that were taken off screen a little later, on the UI thread, so a bitmap is never
 * recycled while a draw that still holds it runs. May be called from any thread.
 */
public class BitmapRecycler {
    /**
     * Long enough for the map to redraw with the new imagery before the old bitmap goes.
     */
    private static final long RECYCLING_DELAY_MILLIS = 1000;

    private static BitmapRecycler recycler;

    private final Handler handler;

    private BitmapRecycler() {
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Synchronized so that two threads asking at the same time still get the same instance.
     */
    public static synchronized BitmapRecycler getRecycler() {
        if (recycler == null) {
            recycler = new BitmapRecycler();
        }
        return recycler;
    }

    /**
     * Schedules the bitmap for recycling; null is ignored.
     */
    public void scheduleRecycling(final Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skips bitmaps that are already recycled, for example one scheduled twice or
                // recycled elsewhere in the meantime.
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        }, RECYCLING_DELAY_MILLIS);
    }
}
