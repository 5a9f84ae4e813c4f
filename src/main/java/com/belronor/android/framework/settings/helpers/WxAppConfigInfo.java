package com.belronor.android.framework.settings.helpers;

/**
 * Build-time switches of the weather app, in addition to the framework ones.
 */
public class WxAppConfigInfo extends ConfigInfo {

	/** Shows the layers and overlays that the Tessera version cannot identify, in red and not selectable. */
	public static final boolean DEBUG_LAYERS_AND_OVERLAYS_SETTINGS = false;

	/** Logs the data sent to the Omniture analytics. */
	public static final boolean DUMP_OMNITURE_ANALYTICS_DATA = false;
}
