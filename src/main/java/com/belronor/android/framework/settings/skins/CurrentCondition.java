/*
 * Extends the text panel with an alternative background colour for the title and separate fonts
 * for labels and values. These are plain settable properties: the colour starts at 0 and the fonts
 * at null until set.
 */
package com.belronor.android.framework.settings.skins;

/**
 * The current-conditions panel: the title's alternative background and the fonts of labels and
 * values.
 */
public class CurrentCondition extends WeatherTextPanel {

    private int alternativeBackgroundColor;
    /**
     * A null font here makes SkinHelper.applyFontConfig leave the label views unchanged.
     */
    private TextFont labelsTextFont;
    private TextFont valuesTextFont;

    public int getAlternativeBackgroundColor() {
        return alternativeBackgroundColor;
    }

    public void setAlternativeBackgroundColor(int alternativeBackgroundColor) {
        this.alternativeBackgroundColor = alternativeBackgroundColor;
    }

    public TextFont getLabelsTextFont() {
        return labelsTextFont;
    }

    public void setLabelsTextFont(TextFont labelsTextFont) {
        this.labelsTextFont = labelsTextFont;
    }

    public TextFont getValuesTextFont() {
        return valuesTextFont;
    }

    public void setValuesTextFont(TextFont valuesTextFont) {
        this.valuesTextFont = valuesTextFont;
    }
}
