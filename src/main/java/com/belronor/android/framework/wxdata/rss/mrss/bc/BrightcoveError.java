/*
 * Mutable pair of an error code and a message, filled through setters; code is 0 and message null
 * until they are set.
 */
package com.belronor.android.framework.wxdata.rss.mrss.bc;

/**
 * An error reported for a Brightcove feed item (&lt;bc:code&gt;, &lt;bc:message&gt;).
 */
public class BrightcoveError {

	private int code;
	private String message;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
