/*
 * Pairs each biometric status with its numeric code and whether it ends a capture; get maps a code
 * back to its constant through NTypes.getEnum.
 */
package com.pelnenor.biometrics;

import com.pelnenor.lang.NEnum;
import com.pelnenor.lang.NTypes;

/**
 * Status of a biometric operation. A final status ends a capture; the others ask it to go on.
 */
public enum NBiometricStatus implements NEnum {
	NONE(0, false),
	/**
	 * Codes 1 to 6 are the only final statuses, so a capture stops on any of them.
	 */
	OK(1, true),
	CANCELED(2, true),
	TIMEOUT(3, true),
	SPOOF_DETECTED(4, true),
	BAD_OBJECT(5, true),
	WRONG_HAND(6, true),
	/**
	 * Codes from 100 up are all non-final, as is NONE, so the capture goes on after them.
	 */
	OBJECT_NOT_FOUND(100, false),
	TOO_FEW_OBJECTS(101, false),
	TOO_MANY_OBJECTS(102, false),
	OBJECT_MISSING(103, false),
	BAD_POSITION(104, false),
	TOO_NORTH(105, false),
	TOO_SOUTH(106, false),
	TOO_EAST(107, false),
	TOO_WEST(108, false),
	TOO_SKEWED(109, false),
	TOO_SHORT(110, false),
	TOO_LONG(111, false),
	TOO_FAST(112, false),
	TOO_SLOW(113, false),
	WRONG_DIRECTION(114, false),
	CLEANING_NEEDED(115, false);

	private final int value;
	private final boolean isFinal;

	NBiometricStatus(int value, boolean isFinal) {
		this.value = value;
		this.isFinal = isFinal;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Decides whether a capture ends on this status, per the flag given to each constant.
	 */
	public boolean isFinal() {
		return isFinal;
	}

	public static NBiometricStatus get(int value) {
		return NTypes.getEnum(NBiometricStatus.class, value);
	}
}
