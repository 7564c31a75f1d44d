/*
 * Numeric codes for eye positions, with get mapping a code back to its constant through
 * NTypes.getEnum; code 0 stands for an unknown eye.
 */
package com.pelnenor.biometrics;

import com.pelnenor.lang.NEnum;
import com.pelnenor.lang.NTypes;

/**
 * Eye positions.
 */
public enum NEPosition implements NEnum {
	UNKNOWN(0),
	RIGHT(1),
	LEFT(2);

	private final int value;

	NEPosition(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public static NEPosition get(int value) {
		return NTypes.getEnum(NEPosition.class, value);
	}
}
