// Stand-in for the reader SDK's fingerprint reader (com.digitalpersona.uareu) and for the USB reader behind it: a
// reader is an attached USB device with the stand-in's vendor id. While streaming it computes each frame: a synthetic
// ridge pattern inside the contact area of the finger, placed as the finger lies on the sensor, or a blank frame with
// quality NO_FINGER while no finger is on it.
package com.digitalpersona.uareu;

import android.hardware.usb.UsbDevice;

public class Reader {

	public enum Priority {
		EXCLUSIVE
	}

	public enum ImageProcessing {
		IMG_PROC_DEFAULT
	}

	public enum CaptureQuality {
		GOOD, NO_FINGER, FAKE_FINGER, FINGER_TOO_LEFT, FINGER_TOO_RIGHT, FINGER_TOO_HIGH, FINGER_TOO_LOW,
		FINGER_OFF_CENTER, SCAN_SKEWED, SCAN_TOO_SHORT, SCAN_TOO_LONG, SCAN_TOO_FAST, SCAN_TOO_SLOW,
		SCAN_WRONG_DIRECTION, READER_DIRTY, TIMED_OUT, CANCELED
	}

	public static class Id {
		public final String product_name;
		public final int vendor_id;
		public final int product_id;

		Id(String productName, int vendorId, int productId) {
			this.product_name = productName;
			this.vendor_id = vendorId;
			this.product_id = productId;
		}
	}

	public static class Description {
		public final String serial_number;
		public final Id id;

		Description(String serialNumber, Id id) {
			this.serial_number = serialNumber;
			this.id = id;
		}
	}

	public static class Capabilities {
		public final int[] resolutions;

		Capabilities(int[] resolutions) {
			this.resolutions = resolutions;
		}
	}

	public static class CaptureResult {
		public final Fid image;
		public final CaptureQuality quality;

		CaptureResult(Fid image, CaptureQuality quality) {
			this.image = image;
			this.quality = quality;
		}
	}

	// Error codes of the stand-in reader.
	static final int BAD_PARAMETER = 96075796;
	static final int BAD_HANDLE = 96075797;
	static final int BAD_STATE = 96075806;

	/** The vendor id by which the stand-in recognises its readers on the USB host. */
	static final int VENDOR_ID = 0x0A5B;
	private static final int[] RESOLUTIONS = { 500, 1000 };
	private static final double SENSOR_WIDTH_MM = 14.6;
	private static final double SENSOR_HEIGHT_MM = 18.1;
	private static final double RIDGE_PERIOD_MM = 0.5;
	private static final long FRAME_MILLIS = 15;

	/** How the finger lies on the sensor, as the reader judges it; null while no finger is on it. */
	static volatile CaptureQuality touch;
	/** The code of an error the reader reports on Open, StartStreaming and GetStreamImage; 0 for none. */
	static volatile int fault;

	private final Description description;
	private boolean open;
	private boolean streaming;
	private int frame;

	Reader(UsbDevice device) {
		description = new Description(device.getSerialNumber(),
				new Id(device.getProductName(), device.getVendorId(), device.getProductId()));
	}

	public Description GetDescription() {
		return description;
	}

	public synchronized void Open(Priority priority) throws UareUException {
		fail(open ? BAD_STATE : fault);
		open = true;
	}

	public synchronized void Close() throws UareUException {
		fail(open ? 0 : BAD_HANDLE);
		open = false;
		streaming = false;
	}

	public Capabilities GetCapabilities() {
		return new Capabilities(RESOLUTIONS.clone());
	}

	public synchronized void StartStreaming() throws UareUException {
		fail(!open ? BAD_HANDLE : streaming ? BAD_STATE : fault);
		streaming = true;
		frame = 0;
	}

	public synchronized void StopStreaming() throws UareUException {
		fail(streaming ? 0 : BAD_STATE);
		streaming = false;
	}

	public CaptureResult GetStreamImage(Fid.Format format, ImageProcessing processing, int resolution)
			throws UareUException {
		synchronized (this) {
			fail(!open ? BAD_HANDLE : !streaming ? BAD_STATE : fault);
		}
		boolean known = false;
		for (int r : RESOLUTIONS) {
			known |= r == resolution;
		}
		fail(known ? 0 : BAD_PARAMETER);
		try {
			Thread.sleep(FRAME_MILLIS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		CaptureQuality quality = touch;
		int width = (int) Math.round(SENSOR_WIDTH_MM / 25.4 * resolution);
		int height = (int) Math.round(SENSOR_HEIGHT_MM / 25.4 * resolution);
		byte[] data = render(quality, width, height, resolution / 25.4, frame++);
		return new CaptureResult(new Fid(new Fid.Fiv(width, height, data)),
				quality == null ? CaptureQuality.NO_FINGER : quality);
	}

	private static void fail(int code) throws UareUException {
		if (code != 0) {
			throw new UareUException(code);
		}
	}

	/**
	 * White where nothing touches; inside the finger's elliptic contact area (which spreads over the first frames as
	 * the finger presses) ridges whorl around the core. The finger is moved off centre or turned as the touch says;
	 * a fake finger or a dirty sensor gives faint ridges.
	 */
	private static byte[] render(CaptureQuality quality, int width, int height, double pixelsPerMm, int frame) {
		byte[] data = new byte[width * height];
		java.util.Arrays.fill(data, (byte) 0xFF);
		if (quality == null) {
			return data;
		}
		double cx = width / 2.0;
		double cy = height / 2.0;
		double angle = 0;
		switch (quality) {
		case FINGER_TOO_LEFT: cx -= 0.4 * width; break;
		case FINGER_TOO_RIGHT: cx += 0.4 * width; break;
		case FINGER_TOO_HIGH: cy -= 0.4 * height; break;
		case FINGER_TOO_LOW: cy += 0.4 * height; break;
		case FINGER_OFF_CENTER: cx += 0.2 * width; cy += 0.2 * height; break;
		case SCAN_SKEWED: angle = Math.toRadians(35); break;
		default: break;
		}
		int contrast = quality == CaptureQuality.FAKE_FINGER || quality == CaptureQuality.READER_DIRTY ? 60 : 200;
		double spread = Math.min(1.0, 0.6 + 0.1 * frame);
		double a = 7.0 * spread;
		double b = 9.5 * spread;
		double cos = Math.cos(angle);
		double sin = Math.sin(angle);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				double dx = (x - cx) / pixelsPerMm;
				double dy = (y - cy) / pixelsPerMm;
				double u = dx * cos + dy * sin;
				double v = dy * cos - dx * sin;
				if ((u / a) * (u / a) + (v / b) * (v / b) > 1) {
					continue;
				}
				double r = Math.sqrt(u * u + 0.64 * v * v);
				double ridge = Math.cos(2 * Math.PI * r / RIDGE_PERIOD_MM + Math.atan2(v, u));
				data[y * width + x] = (byte) (255 - contrast * (1 + ridge) / 2);
			}
		}
		return data;
	}
}
