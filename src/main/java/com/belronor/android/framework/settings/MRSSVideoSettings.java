/*
 * Holds the video feed's address, its required media type, its refresh interval and an optional
 * token. equals and hashCode cover all four fields and are null-safe, so a settings object rebuilt
 * from an unchanged config compares equal to the old one.
 */
package com.belronor.android.framework.settings;

/**
 * The video feed (Videos/MRSS). Equal settings mean the feed needs no update.
 */
public class MRSSVideoSettings {

    private String url;
    private String videoType;
    private Polling polling;
    private String brightcoveToken;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * The media:content type the videos must have; may be null.
     */
    public String getVideoType() {
        return videoType;
    }

    public void setVideoType(String videoType) {
        this.videoType = videoType;
    }

    public Polling getPolling() {
        return polling;
    }

    public void setPolling(Polling polling) {
        this.polling = polling;
    }

    /**
     * Null unless the feed is a Brightcove feed.
     */
    public String getBrightcoveToken() {
        return brightcoveToken;
    }

    public void setBrightcoveToken(String brightcoveToken) {
        this.brightcoveToken = brightcoveToken;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MRSSVideoSettings)) {
            return false;
        }
        MRSSVideoSettings other = (MRSSVideoSettings) o;
        // Polling compares by milliseconds, so a feed polled every 60 seconds equals one polled
        // every 1 minute.
        return eq(url, other.url) && eq(videoType, other.videoType)
                && eq(polling, other.polling) && eq(brightcoveToken, other.brightcoveToken);
    }

    @Override
    public int hashCode() {
        // Each field hashes the way equals compares it. Polling's hash also comes from
        // milliseconds, so the 60-second and 1-minute feeds hash alike.
        int h = url == null ? 0 : url.hashCode();
        h = 31 * h + (videoType == null ? 0 : videoType.hashCode());
        h = 31 * h + (polling == null ? 0 : polling.hashCode());
        return 31 * h + (brightcoveToken == null ? 0 : brightcoveToken.hashCode());
    }

    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
