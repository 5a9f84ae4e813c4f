package com.belronor.android.framework.settings.helpers;

/**
 * Build-time switches of the framework. They are compile-time constants, so the guarded
 * debug code drops out of a release build.
 */
public class ConfigInfo {

	/** Debug logging. */
	public static final boolean DEBUG = false;

	/** Draws the bounding boxes and touch regions of the watch/warning areas. */
	public static final boolean DEBUG_WW = false;

	/** Logs the decluttering statistics of the geo data collections. */
	public static final boolean LOG_STATISTICS = false;
}
