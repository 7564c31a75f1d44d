/*
 * Turns an int error code into a checked exception whose message is either the caller's text or a
 * fixed string picked by a switch on that code. Both shorter constructors delegate to the
 * three-argument one, which resolves the text before calling Exception's constructor and then
 * records the code. The capture thread in FutronicConnection builds these with the one-argument
 * form, and capture() rethrows them to its caller.
 */
package com.pelnenor.devices.fscanners.futronic;

/**
 * Carries one of the codes below. getMessage() returns the default text for that code unless a
 * message was passed in.
 */
class FutronicException extends Exception {

	private static final long serialVersionUID = 1L;
	/**
	 * Assigned once in the constructor; nothing in this class changes it later.
	 */
	private int mErrorCode;
	
	/**
	 * Each code from 1 to 13 has a matching text constant and switch case below, and a new code
	 * without a case gets the formatted default text.
	 */
	protected static final int CANCELLED_BY_USER = 1;
	protected static final int INVALID_COMMAND_DATA = 2;
	protected static final int CHECKSUM_ERROR = 3;
	protected static final int CONVERT_WSQ_COMMAND_NOT_SUPPORTED = 4;
	protected static final int DOWNLOAD_WSQ_COMMAND_NOT_SUPPORTED = 5;
	protected static final int DOWNLOAD_SAMPLE_COMMAND_NOT_SUPPORTED = 6;
	protected static final int DOWNLOAD_FUTRONIC_SAMPLE_COMMAND_NOT_SUPPORTED = 7;
	protected static final int DOWNLOAD_ANSI_SAMPLE_COMMAND_NOT_SUPPORTED = 8;
	protected static final int DOWNLOAD_ISO_SAMPLE_COMMAND_NOT_SUPPORTED = 9;
	protected static final int UNKNOWN_COMMAND = 10;
	protected static final int DATA_SIZE_TOO_LARGE = 11;
	protected static final int CONNECTION_LOST = 12;
	protected static final int TIMEOUT = 13;

	private static final String CANCELLED_BY_USER_MESSAGE = "Cancelled by user";
	private static final String INVALID_COMMAND_DATA_MESSAGE = "Error invalid command data";
	private static final String CHECKSUM_ERROR_MESSAGE = "Error checksum";
	private static final String CONVERT_WSQ_COMMAND_NOT_SUPPORTED_MESSAGE = "Convert WSQ command is not supported";
	private static final String DOWNLOAD_WSQ_COMMAND_NOT_SUPPORTED_MESSAGE = "Download WSQ command is not supported";
	private static final String DOWNLOAD_SAMPLE_COMMAND_NOT_SUPPORTED_MESSAGE = "Download sample command is not supported";
	private static final String DOWNLOAD_FUTRONIC_SAMPLE_COMMAND_NOT_SUPPORTED_MESSAGE = "Download futronic sample command is not supported";
	private static final String DOWNLOAD_ANSI_SAMPLE_COMMAND_NOT_SUPPORTED_MESSAGE = "Download ANSI sample command is not supported";
	private static final String DOWNLOAD_ISO_SAMPLE_COMMAND_NOT_SUPPORTED_MESSAGE = "Download ISO sample command is not supported";
	private static final String UNKNOWN_COMMAND_MESSAGE = "Unknown command";
	private static final String DATA_SIZE_TOO_LARGE_MESSAGE = "Data Size is too large";
	private static final String CONNECTION_LOST_MESSAGE = "Connection lost";
	private static final String TIMEOUT_MESSAGE = "Timeout";

	FutronicException (int errorCode) {
		// Passes null for both message and cause, so code 12 yields the text Connection lost.
		this (errorCode, null, null);
	}
	FutronicException (int errorCode, String message) {
		// A caller passing null here gets the same default text as the one-argument form.
		this (errorCode, message, null);
	}
	/**
	 * The default text comes from a static method because the argument to super cannot call
	 * instance methods, and the code can only be stored after super returns.
	 */
	FutronicException (int errorCode, String message, Throwable throwable) {
		// A null message falls back to the default text for errorCode. The cause may be null.
		super (null==message ? getDefaultMessage(errorCode) : message, throwable);
		mErrorCode = errorCode;
	}

	private static String getDefaultMessage (int errorCode) {
		String message;
		// The case labels compile because each code is a static final int set from a literal,
		// which makes it a compile-time constant. Every case ends with break, so no later case
		// overwrites the chosen text.
		switch (errorCode) {
		case CANCELLED_BY_USER:
			message = CANCELLED_BY_USER_MESSAGE;
		break;

		case INVALID_COMMAND_DATA:
			message = INVALID_COMMAND_DATA_MESSAGE;
		break;

		case CHECKSUM_ERROR:
			message = CHECKSUM_ERROR_MESSAGE;
		break;

		case CONVERT_WSQ_COMMAND_NOT_SUPPORTED:
			message = CONVERT_WSQ_COMMAND_NOT_SUPPORTED_MESSAGE;
		break;

		case DOWNLOAD_WSQ_COMMAND_NOT_SUPPORTED:
			message = DOWNLOAD_WSQ_COMMAND_NOT_SUPPORTED_MESSAGE;
		break;

		case DOWNLOAD_SAMPLE_COMMAND_NOT_SUPPORTED:
			message = DOWNLOAD_SAMPLE_COMMAND_NOT_SUPPORTED_MESSAGE;
		break;

		case DOWNLOAD_FUTRONIC_SAMPLE_COMMAND_NOT_SUPPORTED:
			message = DOWNLOAD_FUTRONIC_SAMPLE_COMMAND_NOT_SUPPORTED_MESSAGE;
		break;

		case DOWNLOAD_ANSI_SAMPLE_COMMAND_NOT_SUPPORTED:
			message = DOWNLOAD_ANSI_SAMPLE_COMMAND_NOT_SUPPORTED_MESSAGE;
		break;

		case DOWNLOAD_ISO_SAMPLE_COMMAND_NOT_SUPPORTED:
			message = DOWNLOAD_ISO_SAMPLE_COMMAND_NOT_SUPPORTED_MESSAGE;
		break;

		case UNKNOWN_COMMAND:
			message = UNKNOWN_COMMAND_MESSAGE;
		break;

		case DATA_SIZE_TOO_LARGE:
			message = DATA_SIZE_TOO_LARGE_MESSAGE;
		break;

		case CONNECTION_LOST:
			message = CONNECTION_LOST_MESSAGE;
		break;

		case TIMEOUT:
			message = TIMEOUT_MESSAGE;
		break;

		default:
			// Codes outside 1..13 still get a message: code 20 gives "Futronic error occured 20".
			message = String.format ("Futronic error occured %d", errorCode);
		break;
		}
		return message;
	}


	/**
	 * Returns the code given to the constructor, even when an explicit message replaced the
	 * default text.
	 */
	public int getErrorCode() {
		return mErrorCode;
	}

}
