/*
 * Extends the text panel with one extra font for the date rows of the hourly header; it is null
 * until set.
 */
package com.belronor.android.framework.settings.skins;

/**
 * The header of the hourly forecast, with the font of its date rows.
 */
public class HourlyHeaderPanel extends WeatherTextPanel {

    private TextFont dateTextFont;

    public TextFont getDateTextFont() {
        return dateTextFont;
    }

    public void setDateTextFont(TextFont dateTextFont) {
        this.dateTextFont = dateTextFont;
    }
}
