/*
 * Pixel layouts, each pairing its getValue code with its bytes per pixel, which NImage multiplies
 * by the width to get row sizes and strides.
 */
package com.pelnenor.images;

import com.pelnenor.lang.NEnum;

/**
 * Pixel layouts of an image.
 */
public enum NPixelFormat implements NEnum {
	GRAYSCALE_8U(0x00001108, 1),
	RGB_8U(0x00003303, 3);

	private final int value;
	private final int bytesPerPixel;

	NPixelFormat(int value, int bytesPerPixel) {
		this.value = value;
		this.bytesPerPixel = bytesPerPixel;
	}

	public int getValue() {
		return value;
	}

	public int getBytesPerPixel() {
		return bytesPerPixel;
	}
}
