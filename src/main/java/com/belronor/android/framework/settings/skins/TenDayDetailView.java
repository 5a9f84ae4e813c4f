/*
 * Holds the skin settings of the ten-day detail screen as plain mutable properties. These are
 * three colours, four separator values around the header and the middle section, and five fonts
 * for dates, labels, values and their detail counterparts. Numeric fields start at 0 and fonts at
 * null until a setter runs, and nothing here validates or copies what is set.
 */
package com.belronor.android.framework.settings.skins;

/**
 * The ten-day detail screen: its colours, separators and fonts.
 */
public class TenDayDetailView {

    /**
     * Colour ints are stored as given, with no conversion or range check.
     */
    private int backgroundColor;
    private int alternativeBackgroundColor;
    private int outlineColor;
    /**
     * The separators come in top and bottom pairs, one pair for the header and one for the middle
     * section; they are plain ints, 0 until set.
     */
    private int headerTopSeparator;
    private int headerBottomSeparator;
    private int middleTopSeparator;
    private int middleBottomSeparator;
    /**
     * Fonts are kept as passed. A null font makes SkinHelper.applyFontConfig leave the matching
     * view unchanged.
     */
    private TextFont tenDayDateTextFont;
    private TextFont labelsTextFont;
    private TextFont valuesTextFont;
    /**
     * The detail fonts are separate from the label and value fonts above, so the two pairs can
     * differ.
     */
    private TextFont detailValuesTextFont;
    private TextFont detailLabelsTextFont;

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setAlternativeBackgroundColor(int alternativeBackgroundColor) {
        this.alternativeBackgroundColor = alternativeBackgroundColor;
    }

    public void setOutlineColor(int outlineColor) {
        this.outlineColor = outlineColor;
    }

    public int getHeaderTopSeparator() {
        return headerTopSeparator;
    }

    public void setHeaderTopSeparator(int headerTopSeparator) {
        this.headerTopSeparator = headerTopSeparator;
    }

    public int getHeaderBottomSeparator() {
        return headerBottomSeparator;
    }

    public void setHeaderBottomSeparator(int headerBottomSeparator) {
        this.headerBottomSeparator = headerBottomSeparator;
    }

    public int getMiddleTopSeparator() {
        return middleTopSeparator;
    }

    public void setMiddleTopSeparator(int middleTopSeparator) {
        this.middleTopSeparator = middleTopSeparator;
    }

    public int getMiddleBottomSeparator() {
        return middleBottomSeparator;
    }

    public void setMiddleBottomSeparator(int middleBottomSeparator) {
        this.middleBottomSeparator = middleBottomSeparator;
    }

    public TextFont getTenDayDateTextFont() {
        return tenDayDateTextFont;
    }

    public void setTenDayDateTextFont(TextFont tenDayDateTextFont) {
        this.tenDayDateTextFont = tenDayDateTextFont;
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

    public TextFont getDetailValuesTextFont() {
        return detailValuesTextFont;
    }

    public void setDetailValuesTextFont(TextFont detailValuesTextFont) {
        this.detailValuesTextFont = detailValuesTextFont;
    }

    public TextFont getDetailLabelsTextFont() {
        return detailLabelsTextFont;
    }

    public void setDetailLabelsTextFont(TextFont detailLabelsTextFont) {
        this.detailLabelsTextFont = detailLabelsTextFont;
    }
}
