package com.pelnenor.lang;

/**
 * An error reported by outside code (a vendor SDK or device). The code is the error code that
 * crosses native calls; the external code is the vendor's own.
 */
public class ExternalException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final int code;
	private final int externalCode;

	public ExternalException(int code, String message) {
		this(code, code, message, null);
	}

	public ExternalException(int code, int externalCode, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
		this.externalCode = externalCode;
	}

	public int getCode() {
		return code;
	}

	public int getExternalCode() {
		return externalCode;
	}

}
