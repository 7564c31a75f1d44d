/*
 * Stand-in for the fingerprint SDK's attach/detach listener (written from its callers in this
 * project). Each call gets the ids ("MODEL-SERIAL") of the scanners attached after the event.
 */
package com.pelnofen.trustfinger.sdk;

import java.util.List;

public interface DeviceListener {
	void deviceAttached(List<String> deviceList);

	void deviceDetached(List<String> deviceList);
}
