/*
 * Gives each kind of server work its own constant, so each can be tracked separately.
 */
package com.belronor.android.framework.ui.utils;

/**
 * The kinds of server work that turn on the network activity indicator (see
 * {@link ApplicationFacilities}).
 */
public enum ServerActivityObject {
	TILE_DOWNLOADING,
	GEO_DATA,
	POLLS_DATA
}
