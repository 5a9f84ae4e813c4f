/*
 * Describes the skin of one hourly forecast row on top of the panel background and outline. It
 * adds one font per data column and a full text style for the hour. Fields start at null until
 * set.
 */
package com.belronor.android.framework.settings.skins;

/**
 * A row of the hourly forecast: the fonts of its columns and the look of the hour text.
 */
public class HourlyContentPanel extends SimpleWeatherPanel {

    /**
     * Each column font is applied through SkinHelper.applyFontConfig, where a null font leaves
     * that column's view unchanged.
     */
    private TextFont conditionTextFont;
    private TextFont precipitationTextFont;
    private TextFont windTextFont;
    private TextFont tempTextFont;
    /**
     * Unlike the column fonts, the hour text carries an outline and a shadow too, which
     * SkinHelper.skinTextView can apply.
     */
    private SimpleTextView hourText;

    public TextFont getConditionTextFont() {
        return conditionTextFont;
    }

    public void setConditionTextFont(TextFont conditionTextFont) {
        this.conditionTextFont = conditionTextFont;
    }

    public TextFont getPrecipitationTextFont() {
        return precipitationTextFont;
    }

    public void setPrecipitationTextFont(TextFont precipitationTextFont) {
        this.precipitationTextFont = precipitationTextFont;
    }

    public TextFont getWindTextFont() {
        return windTextFont;
    }

    public void setWindTextFont(TextFont windTextFont) {
        this.windTextFont = windTextFont;
    }

    public void setTempTextFont(TextFont tempTextFont) {
        this.tempTextFont = tempTextFont;
    }

    public SimpleTextView getHourText() {
        return hourText;
    }

    public void setHourText(SimpleTextView hourText) {
        this.hourText = hourText;
    }
}
