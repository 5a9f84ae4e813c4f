/*
 * Keeps a media RSS feed in step with MRSSVideoSettings and attaches downloaded thumbnail bitmaps
 * to its items. updateConfiguration stores the settings and decides Brightcove mode, and getParser
 * reads both to choose between BrightcoveMRSSParser and MRSSParser, so updateConfiguration has to
 * have run before any parser is needed. updateRSSData lets the base provider fetch and parse the
 * feed and then downloads every item's thumbnail with retries. onRSSDataUpdated hands the bitmaps
 * held by the inherited feed to BitmapRecycler. In Brightcove mode, findVideoById asks the
 * Brightcove read API for one video's metadata.
 */
package com.belronor.android.framework.wxdata.rss.mrss;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.brightcove.mobile.mediaapi.ReadAPI;
import com.brightcove.mobile.mediaapi.model.Video;
import com.brightcove.mobile.mediaapi.model.enums.MediaDeliveryTypeEnum;
import com.brightcove.mobile.mediaapi.model.enums.VideoFieldEnum;
import com.belronor.android.framework.settings.MRSSVideoSettings;
import com.belronor.android.framework.settings.helpers.WxAppConfigInfo;
import com.belronor.android.framework.ui.overlay.BitmapRecycler;
import com.belronor.android.framework.wxdata.exceptions.BitmapCorruptedException;
import com.belronor.android.framework.wxdata.exceptions.ConnectionException;
import com.belronor.android.framework.wxdata.rss.RSSDataProvider;
import com.belronor.android.framework.wxdata.rss.RSSFeed;
import com.belronor.android.framework.wxdata.rss.RSSItem;
import com.belronor.android.framework.wxdata.rss.RSSParser;
import com.belronor.android.framework.wxdata.rss.mrss.bc.BrightcoveMRSSParser;
import com.belronor.android.framework.wxdata.ws.WSIServerConnector;

import java.util.EnumSet;
import java.util.logging.Logger;

/**
 * The provider for the MRSS data.
 */
public class MRSSDataProvider extends RSSDataProvider {

    /**
     * Settings last applied by updateConfiguration; null until the first call, and getParser
     * dereferences it.
     */
    private MRSSVideoSettings videoSettings;
    /**
     * True when the current settings carry a non-null, non-empty Brightcove token; it selects the
     * parser and decides whether bcReadAPI exists.
     */
    private boolean brightcoveMode;
    /**
     * Brightcove read client, rebuilt on every settings change in Brightcove mode and null
     * otherwise.
     */
    private ReadAPI bcReadAPI;
    
    /**
     * Applies new settings only when they differ by equals from the stored ones, so passing equal
     * settings again does nothing; a null argument throws. The first call goes ahead because the
     * stored settings start as null.
     */
    public void updateConfiguration(MRSSVideoSettings newVideoSettings) {
        if (!newVideoSettings.equals(videoSettings)) {

        	videoSettings = newVideoSettings;

        	String brightcoveToken = videoSettings.getBrightcoveToken();

        	// A null or empty token switches Brightcove mode off.
        	brightcoveMode = brightcoveToken != null && !"".equals(brightcoveToken);

        	if(brightcoveMode) {
        		bcReadAPI = new ReadAPI(brightcoveToken);

        		// Routes the client's logging to the global java.util.logging logger.
        		bcReadAPI.setLogger( Logger.global ); 

        		// Asks the client for HTTP delivery of media URLs.
        		bcReadAPI.setMediaDeliveryType( MediaDeliveryTypeEnum.HTTP );
        	} else {
        		bcReadAPI = null;
        	}

        	// Mode and client are set before this call so getParser already sees the new settings;
        	// when the inherited call returns false, the cached data is invalidated so the changed
        	// settings still take effect.
        	if(!updateConfiguration(videoSettings.getUrl(), 
        			videoSettings.getPolling().getPollingIntervalInMilliseconds())) {
        		//settings were updated but the provider is initialized with the same URL.
        		//so we should invalidate the data to reload it
        		invalidateData();
        	}
        }
    }

    /**
     * Fetches ID, name, renditions and FLV URL for one Brightcove video. Any exception, including
     * the NullPointerException thrown when bcReadAPI is null outside Brightcove mode, is caught
     * and logged in debug builds only, and null is returned.
     */
    public Video findVideoById(long titleId) {
        Video brightCoveMetaData = null;
        
        EnumSet<VideoFieldEnum> searchFor = VideoFieldEnum.createEmptyEnumSet();
        searchFor.add(VideoFieldEnum.ID);
        searchFor.add(VideoFieldEnum.NAME);
        searchFor.add(VideoFieldEnum.RENDITIONS);
        searchFor.add(VideoFieldEnum.FLVURL);
        try {
            brightCoveMetaData = bcReadAPI.findVideoById(titleId, searchFor, null);
        } catch (Exception e) {
            if(WxAppConfigInfo.DEBUG) {
                Log.e(getClass().getSimpleName(), "Unable to find video for the specified id " 
                        + titleId, e);
            }
        }
        return brightCoveMetaData;
    }

    @Override
    protected RSSFeed updateRSSData(String requestUrl) {
        // The base provider loads and parses the feed; the thumbnails are then downloaded one item
        // after another inside this same call, so the returned feed already carries its images.
        RSSFeed mrssFeed = super.updateRSSData(requestUrl);
        getThumbnailImages(mrssFeed);
        return mrssFeed;
    }

    @Override
    protected void onRSSDataUpdated(RSSFeed newFeed) {
        // Passes the inherited feed field rather than newFeed, so the images just attached to the
        // new feed are not scheduled for recycling as long as feed still refers to the previous
        // one.
        recycleOldThumbnailImages(feed);
    }
    
    @Override
    protected RSSParser getParser() {
        // The configured video type becomes the parser's content filter; Brightcove mode adds
        // handlers for the Brightcove namespace.
        return (brightcoveMode) ?
                new BrightcoveMRSSParser(videoSettings.getVideoType()) :
                new MRSSParser(videoSettings.getVideoType());
    }

    /**
     * Downloads bitmaps of the video thumbnail images.
     * Usually a video channel RSS feed contains video titles in the 
     * form of thumbnails with descriptions below them.
     * 
     * @param mrssFeed The freshly loaded feed
     */
    private void getThumbnailImages(RSSFeed mrssFeed) {
        // A null feed is skipped. The cast below relies on the parser's createItem, which yields
        // MRSSItem or its subtype BrightcoveMRSSItem.
        if (mrssFeed != null) {
            for (RSSItem item : mrssFeed.getItems()) {
                MRSSItem mediaItem = (MRSSItem) item;
                MRSSThumbnail thumbnail = mediaItem.getThumbnail();
                if (thumbnail != null) {
                    String url = thumbnail.getUrl();
                    Bitmap thumbnailBitmap = loadBitmap(url);
                    // When loading gives up, the thumbnail keeps a null image and the item stays
                    // in the feed.
                    if (thumbnailBitmap != null) {
                        thumbnail.setImage(new BitmapDrawable(thumbnailBitmap));
                    }
                }
            }
        }
    }

    /**
     * Recycles bitmaps of the previously downloaded thumbnail images
     * @param mrssFeed The summary feed obtained by previous data update
     */
    private void recycleOldThumbnailImages(RSSFeed mrssFeed) {
        if (mrssFeed != null) {
            for (RSSItem item : mrssFeed.getItems()) {
                MRSSItem mediaItem = (MRSSItem) item;
                MRSSThumbnail thumbnail = mediaItem.getThumbnail();
                if (thumbnail != null) {
                    BitmapDrawable drawable = thumbnail.getImage();
                    if(drawable != null) {
                        // Recycling is scheduled through the shared BitmapRecycler rather than
                        // done here.
                        BitmapRecycler.getRecycler().scheduleRecycling(drawable.getBitmap());
                    }
                }
            }
        }
    }

    /**
     * Loads the bitmap from the remote server. 
     * If there was an exception thrown on loading the bitmap 
     * the operation can be retried up to 5 times. 
     * 
     * @param urlString The bitmap URL
     * @return The bitmap or null if unable to load a bitmap after 5 retries
     */
    private Bitmap loadBitmap(String urlString) {
        // Makes up to six attempts, the first plus five retries. Each failure increments
        // errCounter, and canRetryLoadingThumbnail allows another try while it is at most 5, so
        // the sixth failure (errCounter 6) ends the loop and null is returned. Exceptions other
        // than the three caught types reach the caller.
        int errCounter = 0;
        boolean continueLoading = true;
        do {
            try {
                return WSIServerConnector.getConnector().loadBitmap(urlString);
            } catch (BitmapCorruptedException e) {
                continueLoading = canRetryLoadingThumbnail(++errCounter,
                        "The downloaded thumbnail image is corrupted", e);
            } catch (ConnectionException e) {
                continueLoading = canRetryLoadingThumbnail(++errCounter,
                        e.getMessage(), e);
            } catch (OutOfMemoryError e) {
                // Requests a garbage collection before the retry that follows an out-of-memory
                // error.
                System.gc();
                continueLoading = canRetryLoadingThumbnail(++errCounter,
                        "Memory limit has reached: " + e.getMessage(), e);
            }
        } while (continueLoading);

        return null;
    }

    /**
     * Returns true while errCounter is 5 or less. In debug builds it logs each retry and logs the
     * final failure with its throwable.
     */
    private boolean canRetryLoadingThumbnail(int errCounter, String errorMes,
            Throwable t) {
        if (errCounter <= 5) {
            if(WxAppConfigInfo.DEBUG) {
                Log.d(getClass().getSimpleName(), errorMes + ". Retrying...");
            }
            return true;
        } else {
            if(WxAppConfigInfo.DEBUG) {
                Log.e(getClass().getSimpleName(),
                        "Unable to download a video thumbnail due to the error: " + errorMes,
                        t);
            }
            return false;
        }
    }
}
