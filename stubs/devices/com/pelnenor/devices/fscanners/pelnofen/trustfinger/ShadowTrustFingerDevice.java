// Stands in for the native libraries "TrustFinger" and "TrustFingerAlg" behind the natives of
// com.pelnofen.trustfinger.sdk.TrustFingerDevice that its public calls reach. Everything is
// computed from the inputs: a feature is the ridge orientation of each 16 x 16 block of the image
// (a 4-byte format tag, position, grid width, grid height, then one byte a block, 0xFF where the
// block holds no ridges); verification compares two features at the best shift of at most one
// block; generalizing fills the first template's empty blocks from the two others; quality is the
// share of blocks that hold ridges; BMP is 8-bit gray; the ISO and ANSI image records are a
// simplified layout ("FIR\0", version, length, position, compression, width, height, resolution,
// then the pixels, raw or through the WSQ stand-in).
package com.pelnenor.devices.fscanners.pelnofen.trustfinger;

import com.cognaxon.WSQlib;
import com.pelnofen.trustfinger.sdk.Result;
import com.pelnofen.trustfinger.sdk.TrustFingerDevice;
import com.pelnofen.trustfinger.sdk.TrustFingerException.Type;
import com.pelnofen.trustfinger.sdk.VerifyResult;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@Implements(value = TrustFingerDevice.class, isInAndroidSdk = false)
public class ShadowTrustFingerDevice {

	private static final int BLOCK = 16;
	private static final int BINS = 32;
	private static final int EMPTY = 0xFF;
	private static final int HEADER = 7;
	/** Feature formats, in the order of the codes checkFeaFormatNative returns (1, 2, 3). */
	private static final String[] FORMATS = {"TFPF", "ISOF", "ANSF"};
	private static final int SAME_FINGER = 70;

	/** Ridge orientation (0..BINS-1) or EMPTY of each block, row by row. */
	private static byte[] blocks(byte[] raw, int width, int height) {
		int gw = width / BLOCK;
		int gh = height / BLOCK;
		byte[] grid = new byte[gw * gh];
		for (int by = 0; by < gh; by++) {
			for (int bx = 0; bx < gw; bx++) {
				double sum = 0, squares = 0, gxx = 0, gxy = 0;
				for (int y = by * BLOCK; y < by * BLOCK + BLOCK; y++) {
					for (int x = bx * BLOCK; x < bx * BLOCK + BLOCK; x++) {
						int g = raw[y * width + x] & 0xFF;
						sum += g;
						squares += g * g;
						if (x > 0 && y > 0 && x < width - 1 && y < height - 1) {
							int dx = (raw[y * width + x + 1] & 0xFF) - (raw[y * width + x - 1] & 0xFF);
							int dy = (raw[(y + 1) * width + x] & 0xFF) - (raw[(y - 1) * width + x] & 0xFF);
							gxx += dx * dx - dy * dy;
							gxy += 2 * dx * dy;
						}
					}
				}
				double mean = sum / (BLOCK * BLOCK);
				boolean ridges = squares / (BLOCK * BLOCK) - mean * mean > 30 * 30;
				double angle = 0.5 * Math.atan2(gxy, gxx) + Math.PI / 2;
				grid[by * gw + bx] = (byte) (ridges ? (int) Math.round(angle / Math.PI * BINS) % BINS : EMPTY);
			}
		}
		return grid;
	}

	private static int filled(byte[] grid, int from) {
		int n = 0;
		for (int i = from; i < grid.length; i++) {
			if ((grid[i] & 0xFF) != EMPTY) n++;
		}
		return n;
	}

	private static Result feature(int format, int position, byte[] raw, int width, int height) {
		if (raw.length != width * height || width < BLOCK || height < BLOCK) return new Result(Type.INVALID_PARAM_VALUE.toCode(), null);
		byte[] grid = blocks(raw, width, height);
		if (filled(grid, 0) * 4 < grid.length) return new Result(Type.FP_BAD_IMAGE.toCode(), null);
		ByteBuffer feature = ByteBuffer.allocate(HEADER + grid.length);
		feature.put(FORMATS[format].getBytes(StandardCharsets.US_ASCII)).put((byte) position).put((byte) (width / BLOCK)).put((byte) (height / BLOCK)).put(grid);
		return new Result(0, feature.array());
	}

	/** The format code (1, 2, 3) of a feature, or 0 when it is none. */
	private static int format(byte[] feature) {
		if (feature.length < HEADER || feature.length != HEADER + (feature[5] & 0xFF) * (feature[6] & 0xFF)) return 0;
		String tag = new String(feature, 0, 4, StandardCharsets.US_ASCII);
		return Arrays.asList(FORMATS).indexOf(tag) + 1;
	}

	/** Best similarity (0..100) of b against a over shifts of at most one block, with that shift. */
	private static int[] compare(byte[] a, byte[] b) {
		int gw = a[5] & 0xFF;
		int gh = a[6] & 0xFF;
		int most = Math.max(filled(a, HEADER), filled(b, HEADER));
		int[] best = {0, 0, 0};
		for (int sy = -1; sy <= 1; sy++) {
			for (int sx = -1; sx <= 1; sx++) {
				int matches = 0;
				for (int y = Math.max(0, -sy); y < Math.min(gh, gh - sy); y++) {
					for (int x = Math.max(0, -sx); x < Math.min(gw, gw - sx); x++) {
						int va = a[HEADER + y * gw + x] & 0xFF;
						int vb = b[HEADER + (y + sy) * gw + x + sx] & 0xFF;
						int d = Math.abs(va - vb);
						if (va != EMPTY && vb != EMPTY && Math.min(d, BINS - d) <= 1) matches++;
					}
				}
				int similarity = matches * 100 / Math.max(1, most);
				if (similarity > best[0]) best = new int[] {similarity, sx, sy};
			}
		}
		return best;
	}

	private static boolean comparable(byte[] a, byte[] b) {
		return format(a) > 0 && format(b) > 0 && a.length == b.length && a[5] == b[5];
	}

	@Implementation
	protected Result extractFeatureNative(int position, byte[] rawData, int width, int height, int resolution) {
		return feature(0, position, rawData, width, height);
	}

	@Implementation
	protected Result extractIsoFeatureNative(int position, byte[] rawData, int width, int height, int resolution) {
		return feature(1, position, rawData, width, height);
	}

	@Implementation
	protected Result extractANSIFeatureNative(int position, byte[] rawData, int width, int height, int resolution) {
		return feature(2, position, rawData, width, height);
	}

	@Implementation
	protected int checkFeaFormatNative(byte[] template) {
		int format = format(template);
		return format > 0 ? format : Type.FP_INVALID_DATA.toCode();
	}

	/** Level 1, 2, 3 asks for a similarity of 60, 70, 80. */
	@Implementation
	protected VerifyResult verifyAllNative(int level, byte[] template1, byte[] template2) {
		if (!comparable(template1, template2)) return new VerifyResult(Type.FP_INVALID_DATA.toCode(), false);
		if (level < 1 || level > 3) return new VerifyResult(Type.INVALID_PARAM_VALUE.toCode(), false);
		int similarity = compare(template1, template2)[0];
		return new VerifyResult(0, similarity >= 50 + 10 * level);
	}

	@Implementation
	protected Result generalizeTemplateNative(byte[] template1, byte[] template2, byte[] template3) {
		if (!comparable(template1, template2) || !comparable(template1, template3)) return new Result(Type.FP_INVALID_DATA.toCode(), null);
		int gw = template1[5] & 0xFF;
		byte[] merged = template1.clone();
		for (byte[] other : new byte[][] {template2, template3}) {
			int[] best = compare(template1, other);
			if (best[0] < SAME_FINGER) return new Result(Type.GENERALIZE_TEMPLATE_FAIL_NOT_SAME_FINGER.toCode(), null);
			for (int i = HEADER; i < merged.length; i++) {
				int x = (i - HEADER) % gw + best[1];
				int y = (i - HEADER) / gw + best[2];
				int j = HEADER + y * gw + x;
				if ((merged[i] & 0xFF) == EMPTY && x >= 0 && x < gw && j >= HEADER && j < merged.length) merged[i] = other[j];
			}
		}
		return new Result(0, merged);
	}

	@Implementation
	protected int rawDataQualityNative(byte[] rawData, int width, int height, int resolution) {
		if (rawData.length != width * height || width < BLOCK || height < BLOCK) return 0;
		byte[] grid = blocks(rawData, width, height);
		return filled(grid, 0) * 100 / grid.length;
	}

	@Implementation
	protected byte[] raw2Bmp(byte[] rawData, int width, int height, int resolution) {
		if (rawData == null || width <= 0 || height <= 0 || rawData.length < width * height) return null;
		int stride = (width + 3) & ~3;
		int offset = 14 + 40 + 256 * 4;
		int ppm = (int) Math.round(resolution / 0.0254);
		ByteBuffer bmp = ByteBuffer.allocate(offset + stride * height).order(ByteOrder.LITTLE_ENDIAN);
		bmp.put((byte) 'B').put((byte) 'M').putInt(bmp.capacity()).putInt(0).putInt(offset);
		bmp.putInt(40).putInt(width).putInt(height).putShort((short) 1).putShort((short) 8).putInt(0).putInt(stride * height).putInt(ppm).putInt(ppm).putInt(256).putInt(0);
		for (int i = 0; i < 256; i++) {
			bmp.put((byte) i).put((byte) i).put((byte) i).put((byte) 0);
		}
		for (int y = height - 1; y >= 0; y--) {
			bmp.put(rawData, y * width, width).position(bmp.position() + stride - width);
		}
		return bmp.array();
	}

	@Implementation
	protected byte[] bmp2Raw(byte[] bmpData) {
		if (bmpData == null || bmpData.length < 54 || bmpData[0] != 'B' || bmpData[1] != 'M') return null;
		ByteBuffer bmp = ByteBuffer.wrap(bmpData).order(ByteOrder.LITTLE_ENDIAN);
		int offset = bmp.getInt(10);
		int width = bmp.getInt(18);
		int height = bmp.getInt(22);
		int stride = (width + 3) & ~3;
		if (bmp.getShort(28) != 8 || width <= 0 || height <= 0 || offset + stride * height > bmpData.length) return null;
		byte[] raw = new byte[width * height];
		for (int y = 0; y < height; y++) {
			System.arraycopy(bmpData, offset + (height - 1 - y) * stride, raw, y * width, width);
		}
		return raw;
	}

	private static Result record(String version, byte[] raw, int width, int height, int position, int resolution, int compressAlg) {
		if (raw == null || width <= 0 || height <= 0 || raw.length != width * height) return new Result(Type.INVALID_PARAM_VALUE.toCode(), null);
		byte[] pixels = compressAlg == 0 ? raw : compressAlg == 2 ? WSQlib.WSQ_encode_stream(raw, width, height, 0.75, resolution, "") : null;
		if (pixels == null) return new Result(Type.INVALID_PARAM_VALUE.toCode(), null);
		ByteBuffer record = ByteBuffer.allocate(20 + pixels.length);
		record.put("FIR\0".getBytes(StandardCharsets.US_ASCII)).put(version.getBytes(StandardCharsets.US_ASCII)).putInt(record.capacity());
		record.put((byte) position).put((byte) compressAlg).putShort((short) width).putShort((short) height).putShort((short) resolution).put(pixels);
		return new Result(0, record.array());
	}

	@Implementation
	protected Result raw2ISO(byte[] rawData, int width, int height, int position, int resolution, int compressAlg) {
		return record(" 10\0", rawData, width, height, position, resolution, compressAlg);
	}

	@Implementation
	protected Result raw2ANSI(byte[] rawData, int width, int height, int position, int resolution, int compressAlg) {
		return record("010\0", rawData, width, height, position, resolution, compressAlg);
	}
}
