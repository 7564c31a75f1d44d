/*
 * Exception for scanner failures that carries either a driver error code or a text message;
 * getMessage uses the message when it is set and not empty, and reports the code otherwise.
 */
package com.pelnenor.devices.fscanners.ralsano;

public class RalsanoException extends Exception {
	private static final long serialVersionUID = 1L;
	private int mErrorCode;
	private String mMessage;

	public RalsanoException(int errorCode) {
		mErrorCode = errorCode;
	}

	public RalsanoException(String msg) {
		mMessage = msg;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	@Override
	public String getMessage() {
		if (mMessage == null || mMessage.isEmpty()) {
			return String.format("Unknown Ralsano error occured %d", mErrorCode);
		} else {
			return String.format("Ralsano error occured : %s", mMessage);
		}
	}
}
