package com.pelnenor.media;

import com.pelnenor.lang.NEnum;

/**
 * Kinds of media that a capture device gives.
 */
public enum NMediaType implements NEnum {
	AUDIO(1),
	VIDEO(2);

	private final int value;

	NMediaType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
