/*
 * Each constant carries its own single bit, so a set of attributes OR-s into one native int
 * through NTypes.getValue.
 */
package com.pelnenor.lang;

/**
 * Attributes of a parameter or property.
 */
public enum NAttribute implements NEnum {
	OPTIONAL(0x0001),
	DEFAULT_VALUE(0x0002),
	STD_VALUES(0x0004),
	STD_VALUES_EXCLUSIVE(0x0008),
	SINGLE_VALUE(0x0010),
	SET(0x0020);

	private final int value;

	NAttribute(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
