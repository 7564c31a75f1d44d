package com.pelnenor.images;

import android.graphics.Bitmap;

import com.pelnenor.io.NBuffer;
import com.pelnenor.lang.NObject;
import com.pelnenor.media.NVideoFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * An image: pixels in a byte array (rows of stride bytes from an offset), their format, size and
 * resolution in pixels per inch.
 */
public final class NImage extends NObject implements AutoCloseable {

	private final NPixelFormat pixelFormat;
	private final int width;
	private final int height;
	private final int stride;
	private final byte[] data;
	private final int offset;
	private float horzResolution;
	private float vertResolution;
	private final NImageInfo info = new NImageInfo();

	private NImage(NPixelFormat pixelFormat, int width, int height, int stride, byte[] data, int offset) {
		super();
		if (pixelFormat == null) {
			throw new NullPointerException("pixelFormat");
		}
		if (width <= 0 || height <= 0) {
			throw new IllegalArgumentException("Image size " + width + "x" + height);
		}
		if (stride < width * pixelFormat.getBytesPerPixel() || offset + (long) stride * (height - 1) + width * pixelFormat.getBytesPerPixel() > data.length) {
			throw new IllegalArgumentException("Pixel data too small for " + width + "x" + height + " with stride " + stride);
		}
		this.pixelFormat = pixelFormat;
		this.width = width;
		this.height = height;
		this.stride = stride;
		this.data = data;
		this.offset = offset;
	}

	private static int minStride(NPixelFormat pixelFormat, int width) {
		return width * pixelFormat.getBytesPerPixel();
	}

	/**
	 * Copies the pixels into a new image. A stride of 0 takes the smallest that fits a row.
	 */
	public static NImage fromData(NPixelFormat pixelFormat, int width, int height, int stride, int srcStride, ByteBuffer srcPixels) {
		if (pixelFormat == null) {
			throw new NullPointerException("pixelFormat");
		}
		int rowSize = minStride(pixelFormat, width);
		int dstStride = stride == 0 ? rowSize : stride;
		byte[] pixels = new byte[dstStride * height];
		ByteBuffer src = srcPixels.duplicate();
		int base = src.position();
		for (int y = 0; y < height; y++) {
			src.position(base + y * srcStride);
			src.get(pixels, y * dstStride, rowSize);
		}
		return new NImage(pixelFormat, width, height, dstStride, pixels, 0);
	}

	/**
	 * An image over the buffer's own bytes: writes to either show in the other.
	 */
	public static NImage getWrapper(NPixelFormat pixelFormat, int width, int height, int stride, NBuffer buffer) {
		return new NImage(pixelFormat, width, height, stride, buffer.getArray(), buffer.getOffset());
	}

	/**
	 * Decodes the image file in the buffer: an uncompressed 8-bit grayscale BMP, bottom-up or
	 * top-down, with its resolution from the header's pixels per metre.
	 */
	public static NImage fromMemory(NBuffer buffer) {
		ByteBuffer b = buffer.toByteBuffer().order(ByteOrder.LITTLE_ENDIAN);
		if (b.remaining() < 54 || b.get(0) != 'B' || b.get(1) != 'M') {
			throw new IllegalArgumentException("Not a BMP image");
		}
		if (b.getShort(28) != 8 || b.getInt(30) != 0) {
			throw new UnsupportedOperationException("Only uncompressed 8-bit BMP images are supported");
		}
		int pixelsOffset = b.getInt(10);
		int paletteOffset = 14 + b.getInt(14);
		int width = b.getInt(18);
		int height = b.getInt(22);
		int rows = Math.abs(height);
		int srcStride = (width + 3) & ~3;
		byte[] pixels = new byte[width * rows];
		for (int y = 0; y < rows; y++) {
			int row = pixelsOffset + (height > 0 ? rows - 1 - y : y) * srcStride;
			for (int x = 0; x < width; x++) {
				// the gray level of the palette entry (blue, green, red, 0)
				pixels[y * width + x] = b.get(paletteOffset + (b.get(row + x) & 0xFF) * 4 + 1);
			}
		}
		NImage image = new NImage(NPixelFormat.GRAYSCALE_8U, width, rows, width, pixels, 0);
		image.horzResolution = b.getInt(38) * 0.0254f;
		image.vertResolution = b.getInt(42) * 0.0254f;
		return image;
	}

	/**
	 * A 24-bit RGB copy of the bitmap.
	 */
	public static NImage fromBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			throw new NullPointerException("bitmap");
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] colors = new int[width * height];
		bitmap.getPixels(colors, 0, width, 0, 0, width, height);
		byte[] pixels = new byte[width * height * 3];
		for (int i = 0; i < colors.length; i++) {
			pixels[i * 3] = (byte) (colors[i] >> 16);
			pixels[i * 3 + 1] = (byte) (colors[i] >> 8);
			pixels[i * 3 + 2] = (byte) colors[i];
		}
		return new NImage(NPixelFormat.RGB_8U, width, height, width * 3, pixels, 0);
	}

	/**
	 * A 24-bit RGB copy of one video sample of the format; NV21 samples (a luma plane, then
	 * interleaved V and U at half width and half height) are converted with the BT.601 factors.
	 */
	public static NImage fromVideoSample(NVideoFormat format, byte[] sample) {
		if (format.getMediaSubtype() != 0x3132564E) {
			throw new UnsupportedOperationException("Video subtype " + Integer.toHexString(format.getMediaSubtype()));
		}
		int width = format.getWidth();
		int height = format.getHeight();
		int chromaStride = (width + 1) / 2 * 2;
		byte[] pixels = new byte[width * height * 3];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int chroma = width * height + (y / 2) * chromaStride + (x / 2) * 2;
				int c = 298 * ((sample[y * width + x] & 0xff) - 16);
				int v = (sample[chroma] & 0xff) - 128;
				int u = (sample[chroma + 1] & 0xff) - 128;
				int i = (y * width + x) * 3;
				pixels[i] = clip((c + 409 * v + 128) >> 8);
				pixels[i + 1] = clip((c - 100 * u - 208 * v + 128) >> 8);
				pixels[i + 2] = clip((c + 516 * u + 128) >> 8);
			}
		}
		return new NImage(NPixelFormat.RGB_8U, width, height, width * 3, pixels, 0);
	}

	private static byte clip(int value) {
		return (byte) Math.max(0, Math.min(255, value));
	}

	/**
	 * The image's info (its transform); changes to it stay with the image.
	 */
	public NImageInfo getInfo() {
		return info;
	}

	public NPixelFormat getPixelFormat() {
		return pixelFormat;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getStride() {
		return stride;
	}

	/**
	 * The pixels, rows of getStride() bytes; shares the image's memory.
	 */
	public ByteBuffer getPixels() {
		return ByteBuffer.wrap(data, offset, data.length - offset).slice();
	}

	public float getHorzResolution() {
		return horzResolution;
	}

	public void setHorzResolution(float value) {
		horzResolution = value;
	}

	public float getVertResolution() {
		return vertResolution;
	}

	public void setVertResolution(float value) {
		vertResolution = value;
	}

	/**
	 * A new image turned clockwise by the type's angle, then mirrored left to right when the type
	 * flips X.
	 */
	public NImage rotateFlip(NImageRotateFlipType type) {
		int turns = type.getValue() & 3;
		boolean flipX = type.getValue() >= 4;
		int bpp = pixelFormat.getBytesPerPixel();
		int w = turns % 2 == 0 ? width : height;
		int h = turns % 2 == 0 ? height : width;
		byte[] pixels = new byte[w * h * bpp];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int dx = flipX ? w - 1 - x : x;
				int sx = turns == 0 ? x : turns == 1 ? y : turns == 2 ? width - 1 - x : width - 1 - y;
				int sy = turns == 0 ? y : turns == 1 ? height - 1 - x : turns == 2 ? height - 1 - y : x;
				System.arraycopy(data, offset + sy * stride + sx * bpp, pixels, (y * w + dx) * bpp, bpp);
			}
		}
		NImage image = new NImage(pixelFormat, w, h, w * bpp, pixels, 0);
		image.horzResolution = turns % 2 == 0 ? horzResolution : vertResolution;
		image.vertResolution = turns % 2 == 0 ? vertResolution : horzResolution;
		return image;
	}

	/**
	 * The same as dispose.
	 */
	@Override
	public void close() {
		dispose();
	}

	/**
	 * Turns the image upside down in place: the last row becomes the first.
	 */
	public void flipVertically() {
		int rowSize = minStride(pixelFormat, width);
		byte[] row = new byte[rowSize];
		for (int top = 0, bottom = height - 1; top < bottom; top++, bottom--) {
			System.arraycopy(data, offset + top * stride, row, 0, rowSize);
			System.arraycopy(data, offset + bottom * stride, data, offset + top * stride, rowSize);
			System.arraycopy(row, 0, data, offset + bottom * stride, rowSize);
		}
	}

}
