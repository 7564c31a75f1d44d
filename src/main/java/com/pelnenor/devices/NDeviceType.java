/*
 * Device kinds as single-bit flags combined into one int; getSet turns such an int back into the
 * set of flags it contains.
 */
package com.pelnenor.devices;

import com.pelnenor.lang.NEnum;

import java.util.EnumSet;

/**
 * Kinds of devices, as flags.
 */
public enum NDeviceType implements NEnum {
	CAMERA(0x01),
	MICROPHONE(0x02),
	FINGER_SCANNER(0x04),
	IRIS_SCANNER(0x08);

	private final int value;

	NDeviceType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	/**
	 * The flags set in value.
	 */
	public static EnumSet<NDeviceType> getSet(int value) {
		EnumSet<NDeviceType> set = EnumSet.noneOf(NDeviceType.class);
		for (NDeviceType type : values()) {
			// A flag counts only when all its bits are set: 0x05 gives CAMERA and FINGER_SCANNER,
			// 0 gives an empty set, and a bit such as 0x10 matches no flag and is ignored.
			if ((value & type.value) == type.value) {
				set.add(type);
			}
		}
		return set;
	}
}
