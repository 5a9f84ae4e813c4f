/*
 * Keeps one static context, set by init, and resolves named folders under its private files
 * directory. Until init runs, getFilesDir logs and returns null, and clearFilesDirs returns
 * without deleting anything.
 */
package com.belronor.android.framework.wxdata.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;

/**
 * Folders of the app's private storage. The callers have no Context, so the application sets
 * its context once with {@link #init(Context)} when it starts.
 */
public class IOUtils {

	private static final String TAG = IOUtils.class.getSimpleName();

	private static Context appContext;

	/**
	 * Sets the context whose private storage holds the folders; called by the application.
	 */
	public static void init(Context context) {
		Context app = context.getApplicationContext();
		// The application context outlives any activity, so holding it statically does not keep a
		// screen alive; the passed context is kept only when it has none.
		appContext = (app != null) ? app : context;
	}

	/**
	 * @return the folder of that name in the app's private storage, created if needed, or null
	 *         when it cannot be had
	 */
	public static File getFilesDir(String dirName) {
		if (appContext == null) {
			Log.e(TAG, "No application context: the folder " + dirName + " is not available");
			return null;
		}
		File dir = new File(appContext.getFilesDir(), dirName);
		// An existing folder is returned as it is; otherwise mkdirs creates it together with any
		// missing parents.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			Log.e(TAG, "Failed to create the folder " + dir);
			return null;
		}
		return dir;
	}

	/**
	 * Deletes the files in the folder of that name in the app's private storage.
	 */
	public static void clearFilesDirs(String dirName) {
		File dir = getFilesDir(dirName);
		if (dir == null) {
			return;
		}
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				// Only plain files are deleted; subfolders and their contents stay.
				if (file.isFile() && !file.delete()) {
					Log.w(TAG, "Failed to delete " + file);
				}
			}
		}
	}

	public static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
