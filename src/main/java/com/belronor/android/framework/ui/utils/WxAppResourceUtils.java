/*
 * Adds string, view id and drawable lookups by name on top of ResourceUtils.
 */
package com.belronor.android.framework.ui.utils;

import android.content.Context;

import com.belronor.android.weather.R;

/**
 * Name-based resource lookups of the weather app.
 */
public class WxAppResourceUtils extends ResourceUtils {

	/**
	 * Returns the text of the string resource with the given name, or null when there is none.
	 */
	public static String getString(String name, Context context) {
		int id = getResourceId(R.string.class, name, 0);
		// 0 marks a missing name, since generated resource ids are never 0, and it becomes null
		// instead of a getString call.
		return id != 0 ? context.getString(id) : null;
	}

	/**
	 * Returns the id of the view id resource with the given name, or defaultId when there is none.
	 */
	public static int getViewId(String name, int defaultId) {
		return getResourceId(R.id.class, name, defaultId);
	}

	/**
	 * Returns the id of the drawable with the given name in the app's package, or 0 when there is
	 * none.
	 */
	public static int getImageResourceId(String name, Context context) {
		// Unlike the other lookups, this one asks Resources at run time by name, type and package
		// rather than reading the R class, which is why it needs a Context.
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}
}
