/*
 * Stand-in control, not a class of the IBScanUltimate SDK: the simulated scanners behind the IBScan
 * and IBScanDevice stand-ins. It knows the models by USB product id (fingers per image, rolled
 * capture, platen LEDs), holds what lies on the platen (a live finger, a fake one, or nothing),
 * records the LED pattern each scanner shows, computes the fingerprint images and judges whether
 * a finger image is fake (a live finger shows sweat pores along its ridges, a cast does not).
 */
package com.integratedbiometrics.ibscanultimate;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SimulatedScanners {
	/** The USB vendor id that the simulated scanners report. */
	public static final int VENDOR_ID = 0x2A5B;

	public enum Finger { LIVE, FAKE, NONE }

	private static volatile Finger finger = Finger.LIVE;
	private static final Map<String, Integer> leds = new ConcurrentHashMap<>();

	private SimulatedScanners() {
	}

	/** What the user puts on the platen of every simulated scanner from the next acquisition on. */
	public static void place(Finger value) {
		finger = value;
	}

	static Finger finger() {
		return finger;
	}

	/** The LED mask last shown by the scanner at this USB device name, null if none was set. */
	public static Integer leds(String deviceName) {
		return leds.get(deviceName);
	}

	static void showLeds(String deviceName, int mask) {
		leds.put(deviceName, mask);
	}

	/** Fingers one image of the model takes; 0 for a product id that is no scanner. */
	static int maxFingers(int productId) {
		switch (productId) {
		case 0x1004: case 0x1100: case 0x1101: case 0x1200: case 0x1600: case 0x7100:
			return 1;
		case 0x1005: case 0x1006: case 0x1010: case 0x1020:
			return 2;
		case 0x1300: case 0x1500:
			return 4;
		default:
			return 0;
		}
	}

	static boolean rolls(int productId) {
		return maxFingers(productId) > 1;
	}

	static boolean hasLeds(int productId) {
		return productId == 0x1300;
	}

	/**
	 * An upright 8-bit image of width x height with `present` of `fingers` finger tips side by side,
	 * white background. Ridges whorl about a core that moves with the seed; faint ridges stand for a
	 * finger that is still settling; live fingers carry pores.
	 */
	static byte[] render(int width, int height, int fingers, int present, boolean live, boolean faint, long seed) {
		byte[] image = new byte[width * height];
		java.util.Arrays.fill(image, (byte) 255);
		int column = width / fingers;
		double contrast = faint ? 40 : 110;
		for (int f = 0; f < present; f++) {
			double cx = column * (f + 0.5) + column * 0.05 * Math.sin(seed + f);
			double cy = height * (0.45 + 0.03 * Math.cos(seed * 0.7 + f));
			double ax = column * 0.4;
			double ay = height * 0.42;
			for (int y = (int) Math.max(0, cy - ay); y < Math.min(height, cy + ay); y++) {
				for (int x = (int) Math.max(0, cx - ax); x < Math.min(width, cx + ax); x++) {
					double dx = (x - cx) / ax;
					double dy = (y - cy) / ay;
					double outline = dx * dx + dy * dy;
					if (outline >= 1) {
						continue;
					}
					double r = Math.hypot(x - cx, (y - cy) * 0.8);
					double twist = 2 * (x - cx) * (y - cy) / (r * r + 1);
					int value = (int) Math.round(128 + contrast * Math.cos(2 * Math.PI * r / 9.0 + twist) * (1 - outline * outline));
					if (live && value < 60 && ((x * 73856093) ^ (y * 19349663)) % 53 == 0) {
						value = 230; // a sweat pore
					}
					image[y * width + x] = (byte) value;
				}
			}
		}
		return image;
	}

	/** Fake when the ridges carry fewer pores than the spoof level (0..10) asks for. */
	static boolean looksFake(IBScanDevice.ImageData image, int level) {
		int ridge = 0;
		int pores = 0;
		int w = image.width;
		byte[] b = image.buffer;
		for (int y = 1; y < image.height - 1; y++) {
			for (int x = 1; x < w - 1; x++) {
				int v = b[y * w + x] & 0xFF;
				if (v < 100) {
					ridge++;
				} else if (v > 200 && (b[y * w + x - 1] & 0xFF) < 100 && (b[y * w + x + 1] & 0xFF) < 100
						&& (b[(y - 1) * w + x] & 0xFF) < 100 && (b[(y + 1) * w + x] & 0xFF) < 100) {
					pores++;
				}
			}
		}
		return ridge == 0 || pores * 2500L < (long) ridge * level;
	}
}
