package com.pelnenor.images;

import com.pelnenor.lang.NEnum;

/**
 * A turn of an image by a multiple of 90 degrees, then an optional horizontal flip (mirror).
 */
public enum NImageRotateFlipType implements NEnum {
	ROTATE_NONE_FLIP_NONE(0),
	ROTATE_90_FLIP_NONE(1),
	ROTATE_180_FLIP_NONE(2),
	ROTATE_270_FLIP_NONE(3),
	ROTATE_NONE_FLIP_X(4),
	ROTATE_90_FLIP_X(5),
	ROTATE_180_FLIP_X(6),
	ROTATE_270_FLIP_X(7);

	private final int value;

	NImageRotateFlipType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
