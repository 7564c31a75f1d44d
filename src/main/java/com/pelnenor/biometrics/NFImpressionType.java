/*
 * Pairs each impression type with its numeric code and whether the print is rolled; get maps a
 * code back to its constant, and only LIVE_SCAN_ROLLED reports isRolled as true.
 */
package com.pelnenor.biometrics;

import com.pelnenor.lang.NEnum;
import com.pelnenor.lang.NTypes;

/**
 * How a fingerprint is taken.
 */
public enum NFImpressionType implements NEnum {
	LIVE_SCAN_PLAIN(0, false),
	LIVE_SCAN_ROLLED(1, true);

	private final int value;
	private final boolean rolled;

	NFImpressionType(int value, boolean rolled) {
		this.value = value;
		this.rolled = rolled;
	}

	public int getValue() {
		return value;
	}

	public boolean isRolled() {
		return rolled;
	}

	public static NFImpressionType get(int value) {
		return NTypes.getEnum(NFImpressionType.class, value);
	}
}
