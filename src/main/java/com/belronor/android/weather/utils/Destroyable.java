/*
 * Lets an owner release an object's resources with one call.
 */
package com.belronor.android.weather.utils;

/**
 * An object that holds resources to release when it is no longer used.
 */
public interface Destroyable {

	void onDestroy();
}
