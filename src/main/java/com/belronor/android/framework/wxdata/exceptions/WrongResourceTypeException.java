/*
 * Reports that the server answered with a resource of an unexpected type, such as a page instead
 * of data.
 */
package com.belronor.android.framework.wxdata.exceptions;

/**
 * The server answered with a resource of the wrong type (e.g. an HTML page instead of XML data).
 */
public class WrongResourceTypeException extends WxFrameworkException {

	private static final long serialVersionUID = 1L;

	public WrongResourceTypeException(String message) {
		super(message);
	}
}
