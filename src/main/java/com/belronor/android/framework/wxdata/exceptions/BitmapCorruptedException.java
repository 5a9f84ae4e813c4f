/*
 * Signals bytes that were loaded but could not be decoded into a bitmap, and is raised by the data
 * layer as its own checked failure.
 */
package com.belronor.android.framework.wxdata.exceptions;

/**
 * The loaded bytes do not decode to a bitmap.
 */
public class BitmapCorruptedException extends WxFrameworkException {

	private static final long serialVersionUID = 1L;

	public BitmapCorruptedException() {
		super();
	}

	public BitmapCorruptedException(String message) {
		super(message);
	}
}
