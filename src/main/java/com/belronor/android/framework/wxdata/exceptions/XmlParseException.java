/*
 * Reports a server response that could not be parsed as the expected XML; it always carries the
 * parser's error as its cause.
 */
package com.belronor.android.framework.wxdata.exceptions;

/**
 * A server response that could not be parsed as the expected XML.
 */
public class XmlParseException extends WxFrameworkException {

	private static final long serialVersionUID = 1L;

	public XmlParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
