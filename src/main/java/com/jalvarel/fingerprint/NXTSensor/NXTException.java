package com.jalvarel.fingerprint.NXTSensor;

/**
 * Exceptions thrown by the NXTSensor classes.
 */
public class NXTException extends Exception {

	/**
	 * A generated serial version UID added to satisfy the Java compiler.
	 */
	private static final long serialVersionUID = -6275484941738227988L;

	/**
	 * Default constructor for NXTException.
	 */
	public NXTException() {
		// Creates an exception whose getMessage() returns null.
		super();
	}

	/**
	 * NXTException constructor accepting a string parameter.
	 *
	 * @param msg
	 * Specifies a message or description for the exception.
	 */
	public NXTException(String msg) {
		// msg becomes the text returned by getMessage().
		super(msg);
	}
}
