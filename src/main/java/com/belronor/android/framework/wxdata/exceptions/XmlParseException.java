package com.belronor.android.framework.wxdata.exceptions;

/**
 * A server response that could not be parsed as the expected XML.
 */
public class XmlParseException extends WxFrameworkException {

	private static final long serialVersionUID = 1L;

	public XmlParseException() {
		super();
	}

	public XmlParseException(String message) {
		super(message);
	}

	public XmlParseException(String message, Throwable cause) {
		super(message, cause);
	}

	public XmlParseException(Throwable cause) {
		super(cause);
	}
}
