/*
 * Numeric codes for the result of a camera's focus or still capture, with get mapping a code back
 * through NTypes.getEnum; code 0 is NONE.
 */
package com.pelnenor.devices;

import com.pelnenor.lang.NEnum;
import com.pelnenor.lang.NTypes;

/**
 * Result of a camera's focus or still capture.
 */
public enum NCameraStatus implements NEnum {
	NONE(0),
	OK(1),
	AUTO_FOCUS_FAILURE(2);

	private final int value;

	NCameraStatus(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public static NCameraStatus get(int value) {
		return NTypes.getEnum(NCameraStatus.class, value);
	}
}
