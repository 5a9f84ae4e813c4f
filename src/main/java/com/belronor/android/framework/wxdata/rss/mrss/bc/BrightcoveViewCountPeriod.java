/*
 * Maps the text of a view count period attribute to a constant by a case-insensitive search over
 * all constants, falling back to UNKNOWN.
 */
package com.belronor.android.framework.wxdata.rss.mrss.bc;

/**
 * The period of a Brightcove view count, from the period attribute of &lt;bc:viewcount&gt;.
 */
public enum BrightcoveViewCountPeriod {
	DAY("day"),
	WEEK("week"),
	MONTH("month"),
	TOTAL("total"),
	UNKNOWN(null);

	private final String value;

	private BrightcoveViewCountPeriod(String value) {
		this.value = value;
	}

	/**
	 * @param s the attribute value, case ignored
	 * @return the period, or UNKNOWN for a missing or unknown value
	 */
	public static BrightcoveViewCountPeriod getPeriodFromString(String s) {
		if (s != null) {
			for (BrightcoveViewCountPeriod p : values()) {
				// UNKNOWN is skipped because its value is null, and only the input is trimmed, so
				// " Week " gives WEEK while "hourly" falls through to UNKNOWN.
				if (p.value != null && p.value.equalsIgnoreCase(s.trim())) {
					return p;
				}
			}
		}
		return UNKNOWN;
	}
}
