/*
 * Lets a screen switch to another screen by numeric id, with or without a Bundle, and step back,
 * without referring to the other screen's class.
 */
package com.belronor.android.framework.ui.utils;

import android.os.Bundle;

/**
 * Moves between the screens of the app. A destination is a screen id (1 map, 2 ten days, ...,
 * 1000 and up for detail and popup screens).
 */
public interface Navigator {

	void navigateTo(int destination);

	/**
	 * @param args arguments handed to the destination screen; may be null
	 */
	void navigateTo(int destination, Bundle args);

	/**
	 * Goes back to the previous screen.
	 *
	 * @return false when there was nothing to go back to
	 */
	boolean popBackStack();
}
