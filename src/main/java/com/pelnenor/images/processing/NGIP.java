package com.pelnenor.images.processing;

import com.pelnenor.images.NImage;

/**
 * Image processing on an image's own pixels.
 */
public final class NGIP {

	private NGIP() {
	}

	/**
	 * Inverts every pixel byte of the image in place (dark becomes light).
	 */
	public static void invertSame(NImage image) {
		if (image == null) {
			throw new NullPointerException("image");
		}
		java.nio.ByteBuffer pixels = image.getPixels();
		int rowSize = image.getWidth() * image.getPixelFormat().getBytesPerPixel();
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < rowSize; x++) {
				int i = y * image.getStride() + x;
				pixels.put(i, (byte) ~pixels.get(i));
			}
		}
	}
}
