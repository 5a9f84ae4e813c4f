/*
 * Immutable pair of a view count and the period it covers, both fixed at construction.
 */
package com.belronor.android.framework.wxdata.rss.mrss.bc;

/**
 * How many times a Brightcove video was viewed in a period (&lt;bc:viewcount period=&gt;).
 */
public class BrightcoveViewCount {

	private final int count;
	private final BrightcoveViewCountPeriod period;

	public BrightcoveViewCount(int count, BrightcoveViewCountPeriod period) {
		this.count = count;
		this.period = period;
	}

	public int getCount() {
		return count;
	}

	public BrightcoveViewCountPeriod getPeriod() {
		return period;
	}
}
