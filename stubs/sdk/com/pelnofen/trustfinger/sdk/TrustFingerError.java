/*
 * Stand-in for the fingerprint SDK's status holder (written from its callers in this project):
 * the status code that TrustFingerDevice and ImageConverter turn into a TrustFingerException.
 */
package com.pelnofen.trustfinger.sdk;

public class TrustFingerError {

	public final int code;

	public TrustFingerError(int code) {
		this.code = code;
	}
}
