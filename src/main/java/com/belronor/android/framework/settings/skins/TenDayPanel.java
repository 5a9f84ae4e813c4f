/*
 * Skin settings of a ten-day forecast day panel, adding a day text font to the inherited panel
 * settings.
 */
package com.belronor.android.framework.settings.skins;

/**
 * A day panel of the ten-day forecast, with the font of its day text.
 */
public class TenDayPanel extends SimpleWeatherPanel {

    private TextFont dayTextFont;

    public void setDayTextFont(TextFont dayTextFont) {
        this.dayTextFont = dayTextFont;
    }
}
