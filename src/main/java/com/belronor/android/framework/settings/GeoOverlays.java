/*
 * ArrayList of GeoOverlay with nothing added, giving the list a named type.
 */
package com.belronor.android.framework.settings;

import java.util.ArrayList;

/**
 * The geo overlays of a config list (Overlays or AdditionalOverlays), in document order.
 */
public class GeoOverlays extends ArrayList<GeoOverlay> {

    private static final long serialVersionUID = 1L;
}
