/*
 * Stand-in for the IBScanUltimate SDK's IBScanDevice, and for the opened scanner behind it (see
 * SimulatedScanners). An acquisition runs on its own thread and reports to the listener: the empty
 * platen, the fingers arriving (count and quality changes, then a preview image), then
 * the result image with one segment per finger, then the fingers leaving (a count change to no
 * finger). Images are computed and delivered bottom row first, as NDMIntegratedBiometrics flips
 * them back. With nothing on the platen the previews go on until the acquisition is cancelled.
 */
package com.integratedbiometrics.ibscanultimate;

import android.hardware.usb.UsbDevice;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

/**
 * Each capture runs one daemon thread that steps every 40 ms and checks a stop flag between steps.
 * Cancel and close set that flag and wait up to 2 s for the thread. The thread clears the active
 * flag however it ends, so a new capture can begin once it has finished. Unlike the SDK, no image
 * comes from a sensor: each frame is rendered from a per-capture seed and the finger state that
 * SimulatedScanners holds. The result is cut into equal-width columns, one per finger, whatever
 * the fingers' positions.
 */
public class IBScanDevice {

	public enum ImageFormat { GRAY }

	public enum ImageResolution {
		RESOLUTION_500(500);

		final int dpi;

		ImageResolution(int dpi) {
			this.dpi = dpi;
		}
	}

	public enum ImageType {
		FLAT_SINGLE_FINGER(1, 400, 500), ROLL_SINGLE_FINGER(1, 800, 750), FLAT_TWO_FINGERS(2, 800, 750),
		FLAT_THREE_FINGERS(3, 1200, 1000), FLAT_FOUR_FINGERS(4, 1600, 1000);

		final int fingers;
		final int width;
		final int height;

		ImageType(int fingers, int width, int height) {
			this.fingers = fingers;
			this.width = width;
			this.height = height;
		}
	}

	public enum PropertyId { ENABLE_POWER_SAVE_MODE, ENABLE_SPOOF, SPOOF_LEVEL }

	public enum FingerQualityState { GOOD, FAIR, POOR, FINGER_NOT_PRESENT }

	public enum FingerCountState { FINGER_COUNT_OK, TOO_MANY_FINGERS, TOO_FEW_FINGERS, NON_FINGER }

	public enum PlatenState { HAS_FINGERS }

	public static class ImageData {
		public final byte[] buffer;
		public final int width;
		public final int height;
		public final double resolutionX;
		public final double resolutionY;
		public final ImageFormat format;

		ImageData(byte[] buffer, int width, int height, int dpi) {
			this.buffer = buffer;
			this.width = width;
			this.height = height;
			this.resolutionX = dpi;
			this.resolutionY = dpi;
			this.format = ImageFormat.GRAY;
		}
	}

	/** Where a segment lies in the result image (no caller reads it). */
	public static class SegmentPosition {
	}

	private static final int STEP_MS = 40;

	private final IBScan owner;
	private final UsbDevice usbDevice;
	private final int productId;
	private final Map<PropertyId, String> properties = new EnumMap<>(PropertyId.class);
	private volatile IBScanDeviceListener listener;
	private volatile boolean active;
	private volatile boolean stop;
	private volatile boolean closed;
	private Thread acquisition;
	private long acquisitions;

	IBScanDevice(IBScan owner, UsbDevice usbDevice) {
		this.owner = owner;
		this.usbDevice = usbDevice;
		this.productId = usbDevice.getProductId();
	}

	private void checkOpen() throws IBScanException {
		if (closed) {
			throw new IBScanException(IBScanException.Type.DEVICE_NOT_INITIALIZED);
		}
		if (!owner.isAttached(usbDevice)) {
			throw new IBScanException(IBScanException.Type.DEVICE_IO);
		}
	}

	public void setScanDeviceListener(IBScanDeviceListener listener) {
		this.listener = listener;
	}

	public void setProperty(PropertyId id, String value) throws IBScanException {
		checkOpen();
		if (value == null) {
			throw new IBScanException(IBScanException.Type.INVALID_PARAM_VALUE);
		}
		properties.put(id, value);
	}

	public boolean isCaptureActive() throws IBScanException {
		checkOpen();
		return active;
	}

	public synchronized void beginCaptureImage(ImageType imageType, ImageResolution resolution, int options) throws IBScanException {
		checkOpen();
		if (active) {
			throw new IBScanException(IBScanException.Type.CAPTURE_STILL_RUNNING);
		}
		if (imageType.fingers > SimulatedScanners.maxFingers(productId)
				|| (imageType == ImageType.ROLL_SINGLE_FINGER && !SimulatedScanners.rolls(productId))) {
			throw new IBScanException(IBScanException.Type.CAPTURE_INVALID_MODE);
		}
		active = true;
		stop = false;
		long seed = ++acquisitions + System.nanoTime() % 1000;
		acquisition = new Thread(() -> acquire(imageType, resolution.dpi, seed), "acquisition " + usbDevice.getDeviceName());
		acquisition.setDaemon(true);
		acquisition.start();
	}

	public void cancelCaptureImage() throws IBScanException {
		checkOpen();
		stopAcquisition();
	}

	public void setLEDs(int mask) throws IBScanException {
		checkOpen();
		if (!SimulatedScanners.hasLeds(productId)) {
			throw new IBScanException(IBScanException.Type.DEVICE_NOT_SUPPORTED_FEATURE);
		}
		SimulatedScanners.showLeds(usbDevice.getDeviceName(), mask);
	}

	public boolean IsSpoofFingerDetected(ImageData image) throws IBScanException {
		checkOpen();
		if (!"TRUE".equals(properties.get(PropertyId.ENABLE_SPOOF))) {
			throw new IBScanException(IBScanException.Type.PAD_PROPERTY_DISABLED);
		}
		String level = properties.get(PropertyId.SPOOF_LEVEL);
		return SimulatedScanners.looksFake(image, level == null ? 5 : Integer.parseInt(level));
	}

	public void close() throws IBScanException {
		stopAcquisition();
		closed = true;
	}

	private void stopAcquisition() {
		Thread thread;
		synchronized (this) {
			stop = true;
			thread = acquisition;
		}
		if (thread != null && thread != Thread.currentThread()) {
			try {
				thread.join(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private boolean pause() throws InterruptedException {
		Thread.sleep(STEP_MS);
		return !stop;
	}

	private void acquire(ImageType type, int dpi, long seed) {
		int n = type.fingers;
		try {
			IBScanDeviceListener l = listener;
			if (l != null) l.deviceAcquisitionBegun(this, type);
			do {
				l = listener;
				if (l != null) {
					l.deviceFingerCountChanged(this, FingerCountState.NON_FINGER);
					l.deviceImagePreviewAvailable(this, frame(type, dpi, 0, true, false, seed));
				}
			} while (pause() && SimulatedScanners.finger() == SimulatedScanners.Finger.NONE);
			if (stop) {
				return;
			}
			boolean live = SimulatedScanners.finger() == SimulatedScanners.Finger.LIVE;
			FingerQualityState[] quality = new FingerQualityState[n];
			Arrays.fill(quality, FingerQualityState.FINGER_NOT_PRESENT);
			quality[0] = FingerQualityState.GOOD;
			l = listener;
			if (n > 1 && l != null) {
				l.devicePlatenStateChanged(this, PlatenState.HAS_FINGERS);
				l.deviceFingerCountChanged(this, FingerCountState.TOO_FEW_FINGERS);
				l.deviceFingerQualityChanged(this, quality);
				l.deviceImagePreviewAvailable(this, frame(type, dpi, 1, live, true, seed));
				if (!pause()) return;
			}
			Arrays.fill(quality, FingerQualityState.GOOD);
			l = listener;
			if (l != null) {
				l.deviceFingerCountChanged(this, FingerCountState.FINGER_COUNT_OK);
				l.deviceFingerQualityChanged(this, quality);
				l.deviceImagePreviewAvailable(this, frame(type, dpi, n, live, false, seed));
			}
			if (!pause()) return;
			ImageData result = frame(type, dpi, n, live, false, seed);
			ImageData[] segments = new ImageData[n];
			SegmentPosition[] positions = new SegmentPosition[n];
			int column = type.width / n;
			for (int f = 0; f < n; f++) {
				byte[] segment = new byte[column * type.height];
				for (int y = 0; y < type.height; y++) {
					System.arraycopy(result.buffer, y * type.width + f * column, segment, y * column, column);
				}
				segments[f] = new ImageData(segment, column, type.height, dpi);
				positions[f] = new SegmentPosition();
			}
			l = listener;
			if (l != null) {
				l.deviceAcquisitionCompleted(this, type);
				l.deviceImageResultExtendedAvailable(this, null, result, type, n, segments, positions);
				l.deviceFingerCountChanged(this, FingerCountState.NON_FINGER);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			active = false;
		}
	}

	/** A computed frame, bottom row first. */
	private static ImageData frame(ImageType type, int dpi, int present, boolean live, boolean faint, long seed) {
		byte[] upright = SimulatedScanners.render(type.width, type.height, type.fingers, present, live, faint, seed);
		byte[] flipped = new byte[upright.length];
		for (int y = 0; y < type.height; y++) {
			System.arraycopy(upright, y * type.width, flipped, (type.height - 1 - y) * type.width, type.width);
		}
		return new ImageData(flipped, type.width, type.height, dpi);
	}
}
