/*
 * Stand-in for the fingerprint SDK's native call result (written from its callers in this
 * project): a status code and, when it is 0, the data.
 */
package com.pelnofen.trustfinger.sdk;

public class Result {

	public final int error;
	public final Object data;

	public Result(int error, Object data) {
		this.error = error;
		this.data = data;
	}
}
