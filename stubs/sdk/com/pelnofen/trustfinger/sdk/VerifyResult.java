/*
 * Stand-in for the fingerprint SDK's verification result (written from its callers in this
 * project): the status code, the similarity of the two templates and whether they match.
 */
package com.pelnofen.trustfinger.sdk;

public class VerifyResult {

	public final int error;
	public final int similarity;
	public final boolean matched;

	public VerifyResult(int error, int similarity, boolean matched) {
		this.error = error;
		this.similarity = similarity;
		this.matched = matched;
	}
}
