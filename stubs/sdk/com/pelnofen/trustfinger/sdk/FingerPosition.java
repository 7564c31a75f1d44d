/*
 * Stand-in for the fingerprint SDK's finger position (written from its callers in this project),
 * numbered as finger positions are in ISO finger records.
 */
package com.pelnofen.trustfinger.sdk;

public enum FingerPosition {
	UNKNOWN(0),
	RIGHT_THUMB(1),
	RIGHT_INDEX(2),
	LEFT_THUMB(6),
	LEFT_INDEX(7);

	private final int position;

	FingerPosition(int position) {
		this.position = position;
	}

	public int getPosition() {
		return position;
	}
}
