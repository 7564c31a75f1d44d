/*
 * Stand-in for the fingerprint SDK's device driver, and with it for the scanner itself (written
 * from its callers in this project). It describes the scanner from its USB descriptor (product
 * name = model, serial number, version = firmware) and the model's image size, keeps the lamps
 * and the live-finger-detection level, and computes every frame: the first frames after opening
 * find no finger (null); then a finger lands and presses down over a few frames. The finger is a
 * synthetic ridge pattern, drawn from the scanner's serial number and its size, that drifts a
 * little from frame to frame.
 */
package com.pelnofen.trustfinger.sdk;

import java.util.Random;

public class DeviceDriver {

	/** Frames sensed before the finger lands, and frames it takes to press down fully. */
	static final int LANDING_FRAME = 50;
	static final int PRESS_FRAMES = 3;

	private static final int MAX_LFD_LEVEL = 5;

	private int frames;

	public DeviceDescription readDeviceDescription(TrustFingerDevice device) throws TrustFingerException {
		String model = device.getUsbDevice().getProductName();
		// width, height and resolution in pixels per inch of each model
		int[] size = "A400".equals(model) ? new int[] {208, 288, 400} : new int[] {256, 360, 500};
		return new DeviceDescription(model, device.getUsbDevice().getSerialNumber(), device.getUsbDevice().getVersion(), size[0], size[1], size[2]);
	}

	public int setLedStatus(TrustFingerDevice device, LedIndex ledIndex, LedStatus ledStatus) {
		// The stand-in has no lamps to switch; it only checks the request.
		return ledIndex == null || ledStatus == null ? TrustFingerException.Type.INVALID_PARAM_VALUE.toCode() : 0;
	}

	/** The stand-in has no lamps, so there is nothing to read back. */
	public void refreshLedStatus() {
	}

	public boolean isFingerPresent(TrustFingerDevice device) {
		return frames++ >= LANDING_FRAME;
	}

	public void setLfdLevel(TrustFingerDevice device, int level) throws TrustFingerException {
		if (!device.isOpened()) throw new TrustFingerException(TrustFingerException.Type.DEVICE_NOT_OPENED);
		if (level < 0 || level > MAX_LFD_LEVEL) throw new TrustFingerException(TrustFingerException.Type.INVALID_PARAM_VALUE);
		device.setLfdLevelValue(level);
	}

	/**
	 * Senses one frame: null while no finger is on the scanner, else the gray pixels (width x
	 * height, row by row). A non-empty lfdLevel receives the frame's liveness score (0..100).
	 */
	public byte[] captureRawData(TrustFingerDevice device, int[] lfdLevel) throws TrustFingerException {
		int frame = frames++;
		if (frame < LANDING_FRAME) return null;
		DeviceDescription d = device.getDeviceDescription();
		double press = Math.min(1.0, (frame - LANDING_FRAME + 1) / (double) PRESS_FRAMES);
		byte[] raw = fingerprint(d.getImageWidth(), d.getImageHeight(), d.getResolution(), device.getUsbDevice().getSerialNumber().hashCode(), frame, press);
		if (lfdLevel != null && lfdLevel.length > 0) lfdLevel[0] = (int) Math.round(100 * press);
		return raw;
	}

	private static byte[] fingerprint(int width, int height, int ppi, int seed, int frame, double press) {
		Random random = new Random(seed);
		// The finger: its contact area, its core, the elongation and turn of its ridges.
		double cx = width / 2.0 + 3 * Math.sin(frame * 0.3);
		double cy = height / 2.0 + 3 * Math.cos(frame * 0.2);
		double ax = 0.45 * width * press;
		double ay = 0.46 * height * press;
		double coreX = cx + (random.nextDouble() - 0.5) * 0.2 * width;
		double coreY = cy - 0.1 * height + (random.nextDouble() - 0.5) * 0.2 * height;
		double squeeze = 0.6 + 0.4 * random.nextDouble();
		double turn = (random.nextDouble() - 0.5) * 1.4;
		double wave = 1 + 2 * random.nextDouble();
		double waveTurn = 2 * Math.PI * random.nextDouble();
		double arch = 0.9 * random.nextDouble();
		double archTurn = 2 * Math.PI * random.nextDouble();
		double period = ppi / 50.0; // ridges about half a millimetre apart
		byte[] raw = new byte[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				double ex = (x - cx) / ax;
				double ey = (y - cy) / ay;
				double inside = 1 - ex * ex - ey * ey;
				int gray = 255;
				if (inside > 0) {
					double dx = x - coreX;
					double dy = y - coreY;
					double u = dx * Math.cos(turn) + dy * Math.sin(turn);
					double v = (dy * Math.cos(turn) - dx * Math.sin(turn)) / squeeze;
					double distance = Math.hypot(u, v) + arch * (u * Math.cos(archTurn) + v * Math.sin(archTurn));
					double phase = 2 * Math.PI * distance / period + wave * Math.sin(Math.atan2(v, u) + waveTurn);
					double ridge = 128 - 110 * Math.cos(phase);
					gray = (int) Math.round(255 - (255 - ridge) * Math.min(1, inside * 5));
				}
				raw[y * width + x] = (byte) gray;
			}
		}
		return raw;
	}
}
