/*
 * Skin settings of a panel that adds a single text font to the inherited panel settings; the font
 * stays null until it is set.
 */
package com.belronor.android.framework.settings.skins;

/**
 * A panel with one text font (TempLimitMin/Max, TempLimit10Min/Max, HourlyTempPanel).
 */
public class WeatherTextPanel extends SimpleWeatherPanel {

    private TextFont currentTextFont;

    public TextFont getCurrentTextFont() {
        return currentTextFont;
    }

    public void setCurrentTextFont(TextFont currentTextFont) {
        this.currentTextFont = currentTextFont;
    }
}
