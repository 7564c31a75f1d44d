// Stand-in for the reader SDK's exception (com.digitalpersona.uareu): an error of the reader, carrying its numeric code.
package com.digitalpersona.uareu;

public class UareUException extends Exception {

	private final int code;

	UareUException(int code) {
		super("Reader error " + code);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
