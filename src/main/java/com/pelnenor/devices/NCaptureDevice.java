/*
 * Registers a factory with NTypeMap when the class initializes, so a handle of the capture device
 * type is wrapped as an NCaptureDevice without ownership; otherwise it behaves as its NDevice
 * base.
 */
package com.pelnenor.devices;

import com.pelnenor.jna.HNObject;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NTypeMap;

/**
 * A device that captures media.
 */
public class NCaptureDevice extends NDevice {

	static {
		NTypeMap.add(NDevices.typeOf(NDevices.CAPTURE_DEVICE_TYPE), NCaptureDevice.class, new NObject.FromHandle() {
			public NObject fromHandle(HNObject hObject) {
				return new NCaptureDevice(hObject, false);
			}
		}, null);
	}

	protected NCaptureDevice(HNObject handle, boolean hasOwnership) {
		super(handle, hasOwnership);
	}

}
