/*
 * Reports a server response that is not the expected JSON. The offending parse error can be
 * attached as the cause.
 */
package com.belronor.android.framework.wxdata.exceptions;

/**
 * A server response that could not be parsed as the expected JSON.
 */
public class JSONParseException extends WxFrameworkException {

	private static final long serialVersionUID = 1L;

	public JSONParseException(String message) {
		super(message);
	}

	public JSONParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
