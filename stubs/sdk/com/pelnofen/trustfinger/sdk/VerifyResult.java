/*
 * Stand-in for the fingerprint SDK's verification result (written from its callers in this
 * project): the status code and whether the two templates match.
 */
package com.pelnofen.trustfinger.sdk;

public class VerifyResult {

	public final int error;
	public final boolean matched;

	public VerifyResult(int error, boolean matched) {
		this.error = error;
		this.matched = matched;
	}
}
