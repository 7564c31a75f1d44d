// Stand-in for the JNI driver (library MIS100R0V2) behind com.rentevan.mis100.mis100api: a Robolectric shadow
// of the natives that MIS100.java calls, with the arguments as MIS100.java passes them. It drives the scanner
// that MIS100Scanner attaches and computes its frames: an eye whose iris pattern follows from the device's
// serial number, coming into place (and quality rising) as the capture goes on.
package com.pelnenor.stubs.mantra;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.rentevan.mis100.mis100api;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

@Implements(className = "com.rentevan.mis100.mis100api", isInAndroidSdk = false)
public class ShadowMis100api {

	static final int WIDTH = 640;
	static final int HEIGHT = 480;
	static final int K7_WIDTH = 320;
	static final int K7_HEIGHT = 240;
	static final int FRAME_MS = 40;
	/** Milliseconds per quality point: the eye is in place (quality 100) after three seconds. */
	static final int MS_PER_QUALITY = 30;
	static final int SDK_VERSION = 200;

	private static final class Scanner {
		final int seed;
		boolean rotated;

		Scanner(String serialNumber) {
			this.seed = serialNumber.hashCode();
		}
	}

	private static final Map<Long, Scanner> scanners = new HashMap<>();
	private static long nextHandle = 0x5100;
	private static volatile int lastError;
	private static boolean capturing;
	private static volatile boolean stopped;

	@Resetter
	public static synchronized void reset() {
		scanners.clear();
		capturing = false;
		stopped = false;
		lastError = 0;
	}

	private static UsbDevice attached() {
		UsbManager manager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
		for (UsbDevice device : manager.getDeviceList().values()) {
			if (device.getVendorId() == MIS100Scanner.VENDOR_ID && device.getProductId() == MIS100Scanner.PRODUCT_ID) {
				return device;
			}
		}
		return null;
	}

	private static synchronized Scanner scanner(long hDevice) {
		return scanners.get(hDevice);
	}

	private static int fail(int code) {
		lastError = code;
		return code;
	}

	@Implementation
	protected static int MIS100GetSDKVersion() {
		return SDK_VERSION;
	}

	@Implementation
	protected static int MIS100LastErrorCode() {
		return lastError;
	}

	/** 0 while the scanner is on the bus, otherwise MIS100_E_NO_DEVICE. */
	@Implementation
	protected static int MIS100DeviceConnected(int fd) {
		return attached() != null ? 0 : mis100api.MIS100_E_NO_DEVICE;
	}

	/** Opens the scanner and writes its serial number (ASCII, NUL padded) into serialNo; 0 on failure. */
	@Implementation
	protected static long MIS100Init(byte[] serialNo, int arg1, int arg2, int fd) {
		UsbDevice device = attached();
		if (device == null) {
			fail(mis100api.MIS100_E_NO_DEVICE);
			return 0;
		}
		if (!RuntimeEnvironment.getApplication().getSystemService(UsbManager.class).hasPermission(device)) {
			fail(mis100api.MIS100_E_USB_ERROR_ACCESS);
			return 0;
		}
		if (serialNo == null) {
			fail(mis100api.MIS100_E_NULLPARAM);
			return 0;
		}
		String serial = device.getSerialNumber();
		byte[] bytes = serial.getBytes(StandardCharsets.US_ASCII);
		java.util.Arrays.fill(serialNo, (byte) 0);
		System.arraycopy(bytes, 0, serialNo, 0, Math.min(bytes.length, serialNo.length));
		synchronized (ShadowMis100api.class) {
			long handle = nextHandle++;
			scanners.put(handle, new Scanner(serial));
			lastError = 0;
			return handle;
		}
	}

	@Implementation
	protected static int MIS100GetWidth(long hDevice) {
		return scanner(hDevice) != null ? WIDTH : fail(mis100api.MIS100_E_NOT_INITIALIZED);
	}

	@Implementation
	protected static int MIS100GetHeight(long hDevice) {
		return scanner(hDevice) != null ? HEIGHT : fail(mis100api.MIS100_E_NOT_INITIALIZED);
	}

	@Implementation
	protected static String MIS100GetMake(int fd) {
		UsbDevice device = attached();
		return device != null ? device.getManufacturerName() : null;
	}

	@Implementation
	protected static String MIS100GetModel(int fd) {
		UsbDevice device = attached();
		return device != null ? device.getProductName() : null;
	}

	/** A nonzero direction turns the scanner's images upside down, 0 turns them back. */
	@Implementation
	protected static int MIS100RotateImage(long hDevice, int direction) {
		Scanner scanner = scanner(hDevice);
		if (scanner == null) {
			return fail(mis100api.MIS100_E_NOT_INITIALIZED);
		}
		scanner.rotated = direction != 0;
		return 0;
	}

	@Implementation
	protected static synchronized int MIS100Uninit(long hDevice) {
		return scanners.remove(hDevice) != null ? 0 : fail(mis100api.MIS100_E_NOT_INITIALIZED);
	}

	/** Ends a running capture, which then returns MIS100_E_BAD_TEMPLATE (MIS100 reports it as stopped). */
	@Implementation
	protected static synchronized void MIS100StopAutoCapture() {
		if (capturing) {
			stopped = true;
		}
	}

	/**
	 * Streams frames to MIS100AutoCaptureCallback (raw frame, 0, quality, x mirrored, y, iris radius) until the
	 * quality reaches minQuality, then fills the raw image, the template and its length, the K7 image and its
	 * size. A timeout of 0 waits without end; a scanner taken off the bus ends it with MIS100_E_NO_DEVICE.
	 */
	@Implementation
	protected static int MIS100AutoCapture(long hDevice, int timeout, int minQuality, byte[] rawImage, byte[] template, int[] templateLength,
			byte[] k7Image, int[] k7Width, int[] k7Height) {
		Scanner scanner = scanner(hDevice);
		if (scanner == null) {
			return fail(mis100api.MIS100_E_NOT_INITIALIZED);
		}
		if (rawImage == null || template == null || templateLength == null || k7Image == null || k7Width == null || k7Height == null) {
			return fail(mis100api.MIS100_E_NULLPARAM);
		}
		if (rawImage.length < WIDTH * HEIGHT || k7Image.length < K7_WIDTH * K7_HEIGHT || template.length < Eye.TEMPLATE_SIZE) {
			return fail(mis100api.MIS100_E_INVALIDPARAM);
		}
		synchronized (ShadowMis100api.class) {
			if (capturing) {
				return fail(mis100api.MIS100_E_CAPTURING_IN_PROCESS);
			}
			capturing = true;
			stopped = false;
		}
		try {
			long start = System.currentTimeMillis();
			for (int frame = 0; ; frame++) {
				long elapsed = System.currentTimeMillis() - start;
				if (stopped) {
					return fail(mis100api.MIS100_E_BAD_TEMPLATE);
				}
				if (scanner(hDevice) == null) {
					return fail(mis100api.MIS100_E_NOT_INITIALIZED);
				}
				if (attached() == null) {
					return fail(mis100api.MIS100_E_NO_DEVICE);
				}
				if (timeout > 0 && elapsed >= timeout) {
					return fail(mis100api.MIS100_E_TIMEOUT);
				}
				int quality = (int) Math.min(100, elapsed / MS_PER_QUALITY);
				Eye eye = new Eye(WIDTH, HEIGHT, scanner.seed, quality, scanner.rotated);
				byte[] raw = eye.render(frame);
				mis100api.MIS100AutoCaptureCallback(raw, 0, quality, WIDTH - eye.cx, eye.cy, eye.r);
				if (quality >= minQuality) {
					System.arraycopy(raw, 0, rawImage, 0, raw.length);
					templateLength[0] = eye.template(raw, template);
					eye.k7(raw, k7Image, K7_WIDTH, K7_HEIGHT);
					k7Width[0] = K7_WIDTH;
					k7Height[0] = K7_HEIGHT;
					lastError = 0;
					return 0;
				}
				long next = start + (long) (frame + 1) * FRAME_MS - System.currentTimeMillis();
				if (next > 0) {
					try {
						Thread.sleep(next);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						return fail(mis100api.MIS100_E_OTHER);
					}
				}
			}
		} finally {
			synchronized (ShadowMis100api.class) {
				capturing = false;
				stopped = false;
			}
		}
	}

	/**
	 * Writes raw 8-bit pixels (width x height, top row first) as a grayscale BMP: 14-byte file header,
	 * 40-byte info header, 256-entry gray palette (1078 bytes in all), then the rows bottom-up.
	 */
	@Implementation
	protected static int MIS100ConvertRawToBmp(long hDevice, byte[] rawData, byte[] bmpData, int height, int width) {
		if (scanner(hDevice) == null) {
			return fail(mis100api.MIS100_E_NOT_INITIALIZED);
		}
		if (rawData == null || bmpData == null) {
			return fail(mis100api.MIS100_E_NULLPARAM);
		}
		int stride = (width + 3) & ~3;
		int size = 1078 + stride * height;
		if (width <= 0 || height <= 0 || rawData.length < width * height || bmpData.length < size) {
			return fail(mis100api.MIS100_E_INVALIDPARAM);
		}
		java.util.Arrays.fill(bmpData, 0, size, (byte) 0);
		bmpData[0] = 'B';
		bmpData[1] = 'M';
		putInt(bmpData, 2, size);
		putInt(bmpData, 10, 1078);
		putInt(bmpData, 14, 40);
		putInt(bmpData, 18, width);
		putInt(bmpData, 22, height);
		bmpData[26] = 1;
		bmpData[28] = 8;
		putInt(bmpData, 34, stride * height);
		putInt(bmpData, 38, 19685); // 500 dpi in pixels per metre
		putInt(bmpData, 42, 19685);
		putInt(bmpData, 46, 256);
		for (int i = 0; i < 256; i++) {
			bmpData[54 + i * 4] = (byte) i;
			bmpData[55 + i * 4] = (byte) i;
			bmpData[56 + i * 4] = (byte) i;
		}
		for (int y = 0; y < height; y++) {
			System.arraycopy(rawData, y * width, bmpData, 1078 + (height - 1 - y) * stride, width);
		}
		return 0;
	}

	private static void putInt(byte[] b, int at, int v) {
		b[at] = (byte) v;
		b[at + 1] = (byte) (v >> 8);
		b[at + 2] = (byte) (v >> 16);
		b[at + 3] = (byte) (v >> 24);
	}

	/** One frame's eye: it drifts from off-centre into the middle of the field and opens up as quality rises. */
	static final class Eye {
		static final int RINGS = 8;
		static final int ANGLES = 256;
		static final int TEMPLATE_SIZE = 12 + RINGS * ANGLES / 8;

		final int width;
		final int height;
		final int seed;
		final boolean rotated;
		final int cx;
		final int cy;
		final int r;
		final int rp;

		Eye(int width, int height, int seed, int quality, boolean rotated) {
			this.width = width;
			this.height = height;
			this.seed = seed;
			this.rotated = rotated;
			double p = quality / 100.0;
			int x = (int) Math.round(width / 2 + (1 - p) * width / 5);
			int y = (int) Math.round(height / 2 - (1 - p) * height / 6);
			this.r = (int) Math.round(60 + 50 * p);
			this.rp = (int) Math.round(r * (0.45 - 0.1 * p));
			this.cx = rotated ? width - 1 - x : x;
			this.cy = rotated ? height - 1 - y : y;
		}

		/** The iris's own texture: radial furrows and rings set by the seed, darker towards the limbus. */
		private int iris(double angle, double rho) {
			int a1 = 13 + (seed & 15);
			int a2 = 29 + ((seed >>> 4) & 15);
			double p1 = ((seed >>> 8) & 255) / 40.0;
			double p2 = ((seed >>> 16) & 255) / 40.0;
			double v = 100 + 28 * Math.sin(a1 * angle + p1 + 4 * rho) + 16 * Math.sin(a2 * angle - p2 - 7 * rho)
					+ 12 * Math.cos(17 * rho + p1 * p2) - 30 * rho * rho * rho * rho;
			return Math.max(0, Math.min(255, (int) v));
		}

		byte[] render(int frame) {
			byte[] raw = new byte[width * height];
			int x0 = rotated ? width - 1 - cx : cx;
			int y0 = rotated ? height - 1 - cy : cy;
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					int dx = x - x0;
					int dy = y - y0;
					int d2 = dx * dx + dy * dy;
					int v;
					if (d2 <= rp * rp) {
						v = 22;
					} else if (d2 <= r * r) {
						v = iris(Math.atan2(dy, dx), (Math.sqrt(d2) - rp) / (r - rp));
					} else if ((double) dx * dx / (4.8 * r * r) + (double) dy * dy / (1.6 * r * r) <= 1) {
						v = 205;
					} else {
						v = 140 + y / 8;
					}
					v += ((x * 73856093 ^ y * 19349663 ^ frame * 83492791) >>> 29) - 4; // sensor noise
					int at = rotated ? width * height - 1 - (y * width + x) : y * width + x;
					raw[at] = (byte) Math.max(0, Math.min(255, v));
				}
			}
			return raw;
		}

		private int pixel(byte[] raw, double angle, double radius) {
			int x = (int) Math.round(cx + radius * Math.cos(angle));
			int y = (int) Math.round(cy + radius * Math.sin(angle));
			return raw[y * width + x] & 0xFF;
		}

		/**
		 * An iris code read from the image: width, height, centre, iris and pupil radius (16 bits each, big-endian),
		 * then one bit per ring and angle, set where the iris is brighter than its ring's mean. Returns its length.
		 */
		int template(byte[] raw, byte[] out) {
			int[] head = {width, height, cx, cy, r, rp};
			for (int i = 0; i < head.length; i++) {
				out[2 * i] = (byte) (head[i] >> 8);
				out[2 * i + 1] = (byte) head[i];
			}
			java.util.Arrays.fill(out, 12, TEMPLATE_SIZE, (byte) 0);
			int[] ring = new int[ANGLES];
			for (int k = 0; k < RINGS; k++) {
				double radius = rp + (k + 0.5) * (r - rp) / RINGS;
				int sum = 0;
				for (int a = 0; a < ANGLES; a++) {
					ring[a] = pixel(raw, 2 * Math.PI * a / ANGLES, radius);
					sum += ring[a];
				}
				for (int a = 0; a < ANGLES; a++) {
					if (ring[a] * ANGLES > sum) {
						int bit = k * ANGLES + a;
						out[12 + bit / 8] |= (byte) (0x80 >>> (bit % 8));
					}
				}
			}
			return TEMPLATE_SIZE;
		}

		/** The K7 image: a crop around the iris, masked to mid-gray outside it. */
		void k7(byte[] raw, byte[] out, int w, int h) {
			int left = Math.max(0, Math.min(width - w, cx - w / 2));
			int top = Math.max(0, Math.min(height - h, cy - h / 2));
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					int dx = left + x - cx;
					int dy = top + y - cy;
					out[y * w + x] = dx * dx + dy * dy <= r * r ? raw[(top + y) * width + left + x] : (byte) 128;
				}
			}
		}
	}
}
