/*
 * Pairs a thumbnail's URL and size with an image that is set later through setImage; image stays
 * null until then.
 */
package com.belronor.android.framework.wxdata.rss.mrss;

import android.graphics.drawable.BitmapDrawable;

/**
 * The &lt;media:thumbnail&gt; of an MRSS item, with its image once MRSSDataProvider has
 * downloaded it.
 */
public class MRSSThumbnail {

	private final String url;
	private final int height;
	private final int width;
	/**
	 * The only mutable field.
	 */
	private BitmapDrawable image;

	public MRSSThumbnail(String url, int height, int width) {
		this.url = url;
		this.height = height;
		this.width = width;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * @return the downloaded image, or null when it could not be had
	 */
	public BitmapDrawable getImage() {
		return image;
	}

	public void setImage(BitmapDrawable image) {
		this.image = image;
	}
}
