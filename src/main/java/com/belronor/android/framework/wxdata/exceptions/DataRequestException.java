/*
 * Reports a data request that failed for other reasons. It carries the underlying failure as its
 * cause, with or without an added message.
 */
package com.belronor.android.framework.wxdata.exceptions;

/**
 * A data request that failed for a reason other than the connection or the parsing.
 */
public class DataRequestException extends WxFrameworkException {

	private static final long serialVersionUID = 1L;

	public DataRequestException(String message, Throwable cause) {
		super(message, cause);
	}

	public DataRequestException(Throwable cause) {
		super(cause);
	}
}
