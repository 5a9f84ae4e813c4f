/*
 * Root of the data layer's checked exceptions, so one catch clause covers every failure below it.
 * Its four constructors mirror Exception's: none, message, message with cause, or cause alone.
 */
package com.belronor.android.framework.wxdata.exceptions;

/**
 * The base of the data layer's checked exceptions.
 */
public class WxFrameworkException extends Exception {

	private static final long serialVersionUID = 1L;

	public WxFrameworkException() {
		super();
	}

	public WxFrameworkException(String message) {
		super(message);
	}

	public WxFrameworkException(String message, Throwable cause) {
		super(message, cause);
	}

	public WxFrameworkException(Throwable cause) {
		super(cause);
	}
}
