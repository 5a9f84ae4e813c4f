/*
 * Extends MRSSItem with mutable bc: values that are set one by one while parsing. The view count
 * and the error are objects of their own and stay null when never set. Numeric fields stay 0 and
 * embeddable stays false until set. playerId and duration have setters only.
 */
package com.belronor.android.framework.wxdata.rss.mrss.bc;

import com.belronor.android.framework.wxdata.rss.mrss.MRSSItem;

/**
 * An MRSS item of a Brightcove feed, with the values of its bc: elements. The title id is the
 * Brightcove video id, used to look the video up with the media API.
 */
public class BrightcoveMRSSItem extends MRSSItem {

	private String playerId;
	private String playlistId;
	private long titleId;
	private long duration;
	private boolean embeddable;
	private BrightcoveViewCount viewCount;
	private BrightcoveError error;

	public void setPlayerId(String playerId) {
		this.playerId = playerId;
	}

	/**
	 * @return the id of the lineup (playlist) the item belongs to
	 */
	public String getPlaylistId() {
		return playlistId;
	}

	public void setPlaylistId(String playlistId) {
		this.playlistId = playlistId;
	}

	public long getTitleId() {
		return titleId;
	}

	public void setTitleId(long titleId) {
		this.titleId = titleId;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public boolean isEmbeddable() {
		return embeddable;
	}

	public void setEmbeddable(boolean embeddable) {
		this.embeddable = embeddable;
	}

	public BrightcoveViewCount getViewCount() {
		return viewCount;
	}

	public void setViewCount(BrightcoveViewCount viewCount) {
		this.viewCount = viewCount;
	}

	/**
	 * @return the error the feed reports for this item, or null
	 */
	public BrightcoveError getError() {
		return error;
	}

	public void setError(BrightcoveError error) {
		this.error = error;
	}
}
