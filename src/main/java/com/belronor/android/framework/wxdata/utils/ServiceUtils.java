/*
 * Gathers stateless helpers: number and date conversions that give 0 instead of throwing, URL
 * encoding, map scale at the equator, and reading, writing, sizing and decoding files in the app's
 * private storage. The file helpers ending in ErrorFree return null on failure, while the others
 * let IOException reach the caller. readAll is the shared loop that drains a stream into memory.
 */
package com.belronor.android.framework.wxdata.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.belronor.android.framework.settings.helpers.ConfigInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;

/**
 * Helpers of the data layer: value conversions, time, and the files of the app's private storage.
 */
public class ServiceUtils {

	private static final String TAG = ServiceUtils.class.getSimpleName();

	/** The Earth's circumference at the equator. */
	private static final double EARTH_CIRCUMFERENCE_KM = 40075.016686;

	/** The width of a map tile. */
	private static final int TILE_SIZE_PX = 256;

	/**
	 * Encodes a value for a URL path segment or query parameter (UTF-8; a space becomes "%20").
	 */
	public static String encodeForUrl(String value) {
		try {
			// URLEncoder produces form encoding, where a space is "+"; replacing it gives the
			// "%20" a path needs. A literal plus is already encoded as "%2B", so the replace does
			// not touch it.
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported
			throw new IllegalStateException(e);
		}
	}

	public static long getCurrentTimeMs() {
		return System.currentTimeMillis();
	}

	/**
	 * @return the value, or 0 when it is missing or malformed
	 */
	public static long getLongValue(String value) {
		if (value == null) {
			return 0;
		}
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * @return the value, or 0 when it is missing or malformed
	 */
	public static int getIntValue(String value) {
		if (value == null) {
			return 0;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * @return the value, or 0 when it is missing or malformed
	 */
	public static float getFloatValue(String value) {
		if (value == null) {
			return 0;
		}
		try {
			return Float.parseFloat(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static Date getDateValueFromSeconds(long seconds) {
		return new Date(seconds * 1000);
	}

	/**
	 * @return part / total, or 0 when total is 0
	 */
	public static float getRatio(int part, int total) {
		if (total == 0) {
			return 0;
		}
		// The cast comes before the division, so 1 of 4 gives 0.25 rather than the integer 0.
		return (float) part / total;
	}

	/**
	 * Formats a ratio as a whole percentage without the sign, e.g. 0.25 gives "25".
	 */
	public static String formatFloatToPercents(float ratio) {
		// Math.round rounds half up, so 0.256 gives "26" and 0.254 gives "25".
		return String.valueOf(Math.round(ratio * 100));
	}

	/**
	 * @return the number of map pixels per kilometre at the equator for the zoom level
	 *         (Web Mercator, 256 pixel tiles)
	 */
	public static float getPixelsPerKm(int zoom) {
		// 256 pixels times 2 to the zoom span the equator; at zoom 10 that is 262144 px over 40075
		// km, about 6.54 px per km, and each zoom step doubles it.
		return (float) (TILE_SIZE_PX * Math.pow(2, zoom) / EARTH_CIRCUMFERENCE_KM);
	}

	/**
	 * Strips the mail domain from a user name: "user@example.org" gives "user".
	 */
	public static String clearMailSuffix(String username) {
		if (username == null) {
			return null;
		}
		int at = username.indexOf('@');
		// Only the part before the first "@" is kept; a name without "@" is returned unchanged.
		return at < 0 ? username : username.substring(0, at);
	}

	/**
	 * Reads the whole file at the path.
	 */
	public static byte[] readBytes(String path) throws IOException {
		InputStream in = new FileInputStream(new File(path));
		try {
			return readAll(in);
		} finally {
			// Closing in finally releases the file even when reading throws.
			in.close();
		}
	}

	/**
	 * Reads a file of the app's private storage.
	 * 
	 * @return the bytes, or null when the file cannot be read
	 */
	public static byte[] readBytesErrorFree(Context context, String fileName) {
		try {
			// openFileInput throws FileNotFoundException, an IOException, for a missing file, so
			// that case also gives null.
			InputStream in = context.openFileInput(fileName);
			try {
				return readAll(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			if (ConfigInfo.DEBUG) Log.d(TAG, "Failed to read the file " + fileName, e);
			return null;
		}
	}

	/**
	 * Writes (replaces) a file of the app's private storage.
	 */
	public static void writeBytes(Context context, byte[] data, String fileName) throws IOException {
		// MODE_PRIVATE truncates an existing file, so the new data replaces it instead of being
		// appended.
		FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	/**
	 * Deletes a file of the app's private storage.
	 */
	public static void deleteFile(Context context, String fileName) {
		context.deleteFile(fileName);
	}

	/**
	 * @return the total size in bytes of the app's private files whose names start with the prefix
	 */
	public static long getUsedSize(Context context, String namePrefix) {
		long size = 0;
		File dir = context.getFilesDir();
		// Only names directly in the files directory are checked; folders are not descended into.
		String[] names = dir.list();
		if (names != null) {
			for (String name : names) {
				if (name.startsWith(namePrefix)) {
					size += new File(dir, name).length();
				}
			}
		}
		return size;
	}

	/**
	 * Decodes an image file of the app's private storage.
	 * 
	 * @return the bitmap, or null when the file is missing, does not decode or does not fit in memory
	 */
	public static Bitmap getBitmapFromFileErrorFree(Context context, String fileName) {
		try {
			// decodeFile returns null for a missing or undecodable file; only running out of
			// memory throws, and that error is caught.
			return BitmapFactory.decodeFile(new File(context.getFilesDir(), fileName).getPath());
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "Not enough memory to decode the image " + fileName, e);
			return null;
		}
	}

	/**
	 * @return true when the bytes are an image of a format the platform decodes
	 */
	public static boolean checkBitmap(byte[] data) {
		if (data == null || data.length == 0) {
			return false;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds only the header is read and no pixels are allocated; the decode
		// returns null but fills outWidth and outHeight, which are -1 when decoding fails.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		return options.outWidth > 0 && options.outHeight > 0;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reads 8 KB at a time until read returns -1; the stream is not closed here, because the
		// callers close it.
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
