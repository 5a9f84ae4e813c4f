/*
 * Static helpers that turn raw bytes into app values: a whole image file is read and decoded into
 * a Bitmap, failing with its own exception when the bytes are no image, and a byte array is hashed
 * into an MD5 hex string.
 */
package com.belronor.android.framework.wxdata.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.belronor.android.framework.wxdata.exceptions.BitmapCorruptedException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Helpers of the weather app's data layer.
 */
public class WxAppServiceUtils extends ServiceUtils {

	/**
	 * Decodes an image file.
	 * 
	 * @throws IOException the file cannot be read
	 * @throws BitmapCorruptedException the file is not an image
	 */
	public static Bitmap getBitmapFromFile(File file) throws IOException, BitmapCorruptedException {
		byte[] data;
		InputStream in = new FileInputStream(file);
		// The stream is closed in the finally block whether or not readAll throws, so a failed
		// read leaves no open file handle while its IOException still reaches the caller.
		try {
			data = readAll(in);
		} finally {
			in.close();
		}
		// decodeByteArray returns null instead of throwing when it cannot decode the bytes, so a
		// null result is the only sign of a non-image file, such as an empty or truncated one.
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		if (bitmap == null) {
			throw new BitmapCorruptedException("Not an image: " + file);
		}
		return bitmap;
	}

	/**
	 * @return the MD5 digest of the bytes as lower-case hex, or null when MD5 is not available
	 */
	public static String getMd5Sum(byte[] data) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(data);
			StringBuilder hex = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				// Each byte yields two digits, high nibble first; the & 0xf drops the sign bits
				// that >> copies into a negative byte, so 0xA3 (-93) gives 'a' then '3'. forDigit
				// returns lower-case letters, and MD5's 16 bytes give 32 characters.
				hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}
}
