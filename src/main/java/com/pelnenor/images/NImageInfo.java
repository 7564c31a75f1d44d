package com.pelnenor.images;

/**
 * What an image carries beside its pixels: the turn and flip that show it upright.
 */
public final class NImageInfo {

	private NImageRotateFlipType transform = NImageRotateFlipType.ROTATE_NONE_FLIP_NONE;

	public NImageRotateFlipType getTransform() {
		return transform;
	}

	public void setTransform(NImageRotateFlipType value) {
		transform = value;
	}
}
