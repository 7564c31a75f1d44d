/*
 * Each modality is a distinct bit, so they can be OR-ed; these bits differ from NDeviceType's,
 * e.g. FINGER is 0x08 here but FINGER_SCANNER is 0x04 there.
 */
package com.pelnenor.biometrics;

import com.pelnenor.lang.NEnum;

/**
 * Biometric modalities, as flags.
 */
public enum NBiometricType implements NEnum {
	FINGER(0x08),
	IRIS(0x10);

	private final int value;

	NBiometricType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
