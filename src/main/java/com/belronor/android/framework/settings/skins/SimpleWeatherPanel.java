/*
 * Holds the background colour and outline shared by every panel type that extends it. The fields
 * stay at 0 and null until set.
 */
package com.belronor.android.framework.settings.skins;

/**
 * A panel of the skin: its background colour and outline (WeatherPanel and the base of the
 * other panels).
 */
public class SimpleWeatherPanel {

    /**
     * Stored as a plain int with no conversion or range check.
     */
    private int backgroundColor;
    private StrokeColor strokeColor;

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setStrokeColor(StrokeColor strokeColor) {
        this.strokeColor = strokeColor;
    }
}
