/*
 * Stand-in for the fingerprint SDK's verification security level (written from its callers in
 * this project): a higher level asks for a higher similarity.
 */
package com.pelnofen.trustfinger.sdk;

public enum SecurityLevel {
	LOW(1),
	MEDIUM(2),
	HIGH(3);

	private final int level;

	SecurityLevel(int level) {
		this.level = level;
	}

	public int getLevel() {
		return level;
	}
}
