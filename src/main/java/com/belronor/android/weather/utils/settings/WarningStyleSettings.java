/*
 * Builds one outline-and-fill style per alert type once, in the constructor, and keeps them in an
 * EnumMap that getStyle reads from. Nothing changes the map afterwards, so every caller asking for
 * the same type gets the same Style object.
 */
package com.belronor.android.weather.utils.settings;

import com.belronor.android.framework.ui.overlay.item.warning.WatchWarningArea;
import com.belronor.android.framework.wxdata.weather.wo.AlertType;

import java.util.EnumMap;
import java.util.Map;

/**
 * How watch and warning areas are drawn on the map, by alert type: the outline in the type's
 * colour and a fill in the same colour, mostly transparent. The colours are those of the alert
 * lights (statement yellow, advisory orange, watch magenta, warning red).
 */
public class WarningStyleSettings {

    private static final float OUTLINE_WIDTH_PX = 2.0f;
    private static final int FILL_ALPHA = 0x40;

    private final Map<AlertType, WatchWarningArea.Style> styles =
            new EnumMap<AlertType, WatchWarningArea.Style>(AlertType.class);

    public WarningStyleSettings() {
        putStyle(AlertType.STATEMENT, 0xFFFFFF00);
        putStyle(AlertType.ADVISORY, 0xFFFF8000);
        putStyle(AlertType.WATCH, 0xFFFF00FF);
        putStyle(AlertType.WARNING, 0xFFFF0000);
    }

    private void putStyle(AlertType type, int color) {
        // Keeps the colour's red, green and blue bits and replaces its alpha byte with FILL_ALPHA,
        // 64 of 255 or about a quarter opaque: the warning colour 0xFFFF0000 gives the fill
        // 0x40FF0000.
        int fill = (FILL_ALPHA << 24) | (color & 0x00FFFFFF);
        styles.put(type, new WatchWarningArea.Style(color, fill, OUTLINE_WIDTH_PX));
    }

    /**
     * The style of the alert type; an unknown (null) type is drawn as an advisory.
     */
    public WatchWarningArea.Style getStyle(AlertType type) {
        // A type the constructor did not put gives null, because the EnumMap has no default.
        return styles.get(type != null ? type : AlertType.ADVISORY);
    }
}
