/*
 * Carries the error reported by another process after a cross-process data request; because it is
 * a DataRequestException, handlers of that type catch it too.
 */
package com.belronor.android.framework.wxdata.exceptions;

/**
 * A data request made through another process failed there; the cause is the error that
 * process reported.
 */
public class IPCException extends DataRequestException {

	private static final long serialVersionUID = 1L;

	public IPCException(Throwable cause) {
		super(cause);
	}
}
