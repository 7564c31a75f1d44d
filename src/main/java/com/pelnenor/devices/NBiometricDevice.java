/*
 * Registers a factory with NTypeMap when the class initializes, so a handle of the biometric
 * device type is wrapped as an NBiometricDevice without ownership; beyond that it behaves as its
 * NDevice base.
 */
package com.pelnenor.devices;

import com.pelnenor.jna.HNObject;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NTypeMap;

/**
 * A device that captures biometrics.
 */
public class NBiometricDevice extends NDevice {

	static {
		NTypeMap.add(NDevices.typeOf(NDevices.BIOMETRIC_DEVICE_TYPE), NBiometricDevice.class, new NObject.FromHandle() {
			public NObject fromHandle(HNObject hObject) {
				return new NBiometricDevice(hObject, false);
			}
		}, null);
	}

	protected NBiometricDevice(HNObject handle, boolean hasOwnership) {
		super(handle, hasOwnership);
	}

}
