/*
 * Stand-in for the fingerprint SDK's open listener (written from its callers in this project).
 * TrustFinger.openDevice calls it at once with the opened device or the reason of the failure.
 */
package com.pelnofen.trustfinger.sdk;

public interface DeviceOpenListener {
	void openSuccess(TrustFingerDevice device);

	void openFail(String exception);
}
