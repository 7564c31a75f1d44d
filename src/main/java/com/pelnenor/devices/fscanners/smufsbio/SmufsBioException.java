package com.pelnenor.devices.fscanners.smufsbio;

/**
 * An error reported by the Smufsbio scanner or its SDK.
 */
public class SmufsBioException extends Exception {
	private static final long serialVersionUID = 1L;

	public SmufsBioException(String message) {
		super(message);
	}
}
