/*
 * Immutable value built once from the media:content attributes; only url, duration and width have
 * getters, so the other fields are kept but not read through this class.
 */
package com.belronor.android.framework.wxdata.rss.mrss;

/**
 * A media object of an MRSS item: the attributes of its &lt;media:content&gt; element.
 * Attributes missing from the feed are null or 0.
 */
public class MRSSContent {

	private final String url;
	private final long fileSize;
	private final String type;
	private final String medium;
	private final boolean isDefault;
	private final String expression;
	private final int bitrate;
	private final int framerate;
	private final float samplingrate;
	private final int channels;
	private final int duration;
	private final int height;
	private final int width;
	private final String lang;

	/**
	 * Arguments follow the field order, with height before width; both are ints, so swapping them
	 * still compiles but mixes up the dimensions.
	 */
	public MRSSContent(String url, long fileSize, String type, String medium, boolean isDefault,
			String expression, int bitrate, int framerate, float samplingrate, int channels,
			int duration, int height, int width, String lang) {
		this.url = url;
		this.fileSize = fileSize;
		this.type = type;
		this.medium = medium;
		this.isDefault = isDefault;
		this.expression = expression;
		this.bitrate = bitrate;
		this.framerate = framerate;
		this.samplingrate = samplingrate;
		this.channels = channels;
		this.duration = duration;
		this.height = height;
		this.width = width;
		this.lang = lang;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * @return seconds
	 */
	public int getDuration() {
		return duration;
	}

	public int getWidth() {
		return width;
	}
}
