/*
 * Maps resource names to ids by reading the static int fields of the generated R inner classes
 * through reflection. getResourceId does the lookup and falls back to a default the caller gives;
 * getDrawableId and the subclass build on it. getResourceBaseName turns configured file names into
 * names that match those fields.
 */
package com.belronor.android.framework.ui.utils;

import android.util.Log;

import com.belronor.android.framework.settings.helpers.WxAppConfigInfo;
import com.belronor.android.weather.R;

import java.lang.reflect.Field;
import java.util.Locale;

/**
 * Finds the app's resources by name, through the generated R classes, so no Context is needed.
 */
public class ResourceUtils {
	protected static final String TAG = ResourceUtils.class.getSimpleName();

	/**
	 * Returns the id of the drawable with the given name, or defaultId when there is none.
	 */
	public static int getDrawableId(String name, int defaultId) {
		return getResourceId(R.drawable.class, name, defaultId);
	}

	/**
	 * Turns a file name from the configuration into a resource name: the folder and the extension
	 * are dropped and the rest is lower-cased ("images/Radar_Logo.png" gives "radar_logo").
	 *
	 * @return the resource name, or null for a null file name
	 */
	public static String getResourceBaseName(String fileName) {
		if (fileName == null) {
			return null;
		}
		String name = fileName.trim();
		// Both slash kinds count as folder separators and the last one wins, so "icons\Sun.png"
		// becomes "Sun.png" before the next steps.
		int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		if (slash >= 0) {
			name = name.substring(slash + 1);
		}
		// Only the last dot is cut, so "sun.cloud.png" keeps "sun.cloud".
		int dot = name.lastIndexOf('.');
		if (dot >= 0) {
			name = name.substring(0, dot);
		}
		return name.toLowerCase(Locale.US);
	}

	/**
	 * Reads the static int field of the given R class, e.g. R.drawable.
	 */
	protected static int getResourceId(Class<?> resourceClass, String name, int defaultId) {
		if (name == null || name.length() == 0) {
			return defaultId;
		}
		try {
			// getField finds only public fields, which the generated R fields are; getInt(null)
			// works because they are static.
			Field field = resourceClass.getField(name);
			return field.getInt(null);
		} catch (NoSuchFieldException e) {
			if (WxAppConfigInfo.DEBUG) {
				Log.d(TAG, "no resource " + resourceClass.getSimpleName() + "." + name);
			}
		} catch (IllegalAccessException e) {
			if (WxAppConfigInfo.DEBUG) {
				Log.w(TAG, "cannot read resource " + resourceClass.getSimpleName() + "." + name, e);
			}
		} catch (IllegalArgumentException e) {
			if (WxAppConfigInfo.DEBUG) {
				Log.w(TAG, "cannot read resource " + resourceClass.getSimpleName() + "." + name, e);
			}
		}
		return defaultId;
	}
}
