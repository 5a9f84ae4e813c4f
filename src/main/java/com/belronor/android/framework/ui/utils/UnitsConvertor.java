/*
 * Scales a dip value by the screen density and rounds half up.
 */
package com.belronor.android.framework.ui.utils;

import android.content.res.Resources;

/**
 * Converts density-independent pixels to screen pixels. It reads the system display metrics, so it
 * also works in static initializers that run before any Context exists.
 */
public class UnitsConvertor {

	/**
	 * Returns the number of pixels that the given dip value takes on this screen, rounded to the
	 * nearest whole pixel.
	 */
	public static int convertDipToPx(double dip) {
		// Worked example: 3 dip at density 1.5 gives 4.5 + 0.5 = 5.0, so 5 pixels.
		float density = Resources.getSystem().getDisplayMetrics().density;
		return (int) (dip * density + 0.5);
	}
}
