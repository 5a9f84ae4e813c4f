/*
 * Mutable skin settings for the header of the video and news lists: a background colour and a
 * header text font, set and read through plain accessors.
 */
package com.belronor.android.framework.settings.skins;

/**
 * The header of the video and news lists (Video).
 */
public class VideoListView {

    /**
     * Until the setters run, the colour is 0 and the font is null.
     */
    private int headerBackgroundColor;
    private TextFont headerTextFont;

    public int getHeaderBackgroundColor() {
        return headerBackgroundColor;
    }

    public void setHeaderBackgroundColor(int headerBackgroundColor) {
        this.headerBackgroundColor = headerBackgroundColor;
    }

    public TextFont getHeaderTextFont() {
        return headerTextFont;
    }

    public void setHeaderTextFont(TextFont headerTextFont) {
        this.headerTextFont = headerTextFont;
    }
}
