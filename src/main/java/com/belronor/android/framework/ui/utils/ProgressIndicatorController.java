/*
 * Counts distinct running tasks in a shared set and shows or hides one view to match. Every start
 * or stop changes the set under its lock, then posts a visibility update to the main thread, which
 * rereads the set when it runs.
 */
package com.belronor.android.framework.ui.utils;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

/**
 * Shows a progress indicator view while at least one task is running. Each task is named by a key
 * object; starting a key twice counts once. May be called from any thread.
 */
public class ProgressIndicatorController {

	private final View indicator;
	/**
	 * Keys match by equals and hashCode; stopping a key that was never started changes nothing.
	 */
	private final Set<Object> runningTasks = new HashSet<Object>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * @param indicator the view to show while tasks run; it starts hidden
	 */
	public ProgressIndicatorController(View indicator) {
		this.indicator = indicator;
		indicator.setVisibility(View.GONE);
	}

	public void startProgress(Object key) {
		synchronized (runningTasks) {
			runningTasks.add(key);
		}
		updateIndicator();
	}

	public void stopProgress(Object key) {
		synchronized (runningTasks) {
			runningTasks.remove(key);
		}
		updateIndicator();
	}

	private void updateIndicator() {
		// The runnable reads the set when it runs, not when it is posted, so posts that pile up
		// all show the latest state, and the view is only touched on the main thread.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				boolean busy;
				synchronized (runningTasks) {
					busy = !runningTasks.isEmpty();
				}
				indicator.setVisibility(busy ? View.VISIBLE : View.GONE);
			}
		});
	}
}
