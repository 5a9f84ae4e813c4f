/*
 * Wraps a network or I/O failure with a message, and always keeps the underlying failure as the
 * cause so that callers can inspect it.
 */
package com.belronor.android.framework.wxdata.exceptions;

/**
 * A network or I/O failure while talking to a server. The original failure is kept as the cause:
 * a missing resource (HTTP 404) has a {@link java.io.FileNotFoundException} cause.
 */
public class ConnectionException extends WxFrameworkException {

	private static final long serialVersionUID = 1L;

	public ConnectionException(String message, Throwable cause) {
		super(message, cause);
	}
}
