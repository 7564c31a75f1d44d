package com.pelnenor.biometrics;

import com.pelnenor.lang.NObject;

/**
 * The engine that a device manager hands its captures to.
 */
public class NBiometricEngine extends NObject {

	public NBiometricEngine() {
		super();
	}

}
