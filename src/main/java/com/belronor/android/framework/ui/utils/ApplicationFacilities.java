/*
 * Keeps one lazily created instance that holds at most one progress indicator controller, and
 * forwards start and stop calls for a ServerActivityObject to it.
 */
package com.belronor.android.framework.ui.utils;

/**
 * App-wide facilities for code that has no access to the screen: the network activity indicator.
 * The hosting activity attaches its progress indicator; while none is attached the calls do
 * nothing. May be called from any thread.
 */
public class ApplicationFacilities {

	private static ApplicationFacilities instance;

	/**
	 * Declared volatile so that a controller attached on one thread is seen by calls on other
	 * threads.
	 */
	private volatile ProgressIndicatorController progressIndicatorController;

	public static synchronized ApplicationFacilities getInstance() {
		if (instance == null) {
			instance = new ApplicationFacilities();
		}
		return instance;
	}

	/**
	 * Attaches the indicator that shows server activity; null detaches it.
	 */
	public void setProgressIndicatorController(ProgressIndicatorController controller) {
		progressIndicatorController = controller;
	}

	public void startServerActivityIndicator(ServerActivityObject activityObject) {
		// Read once into a local so that a detach on another thread between the null check and the
		// call cannot lead to a null dereference.
		ProgressIndicatorController controller = progressIndicatorController;
		if (controller != null) {
			controller.startProgress(activityObject);
		}
	}

	public void stopServerActivityIndicator(ServerActivityObject activityObject) {
		ProgressIndicatorController controller = progressIndicatorController;
		if (controller != null) {
			controller.stopProgress(activityObject);
		}
	}
}
