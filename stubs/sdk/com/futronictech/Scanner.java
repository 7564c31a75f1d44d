// Stand-in for the scanner SDK's Scanner (com.futronictech) and for the USB fingerprint scanner behind it. The model is
// the compatibility code that UsbDeviceDataExchangeImpl reads from the product id; GetVersionInfo leads with it. Frames
// are computed: a synthetic ridge pattern inside the finger's contact area, faint for a fake finger. With no finger
// present the calls report the no-finger code; with spoof detection on (option bit 1) a fake finger gives the fake
// finger code. A rolled capture builds the print over ROLL_FRAMES frames as the finger rolls from left to right; the
// FS60 and FS64 (codes 8, 15, 24) start a roll only in roll mode (option bits 0x700 set to 0x100). Switching the finger
// LEDs off can be made to fail once, as on a scanner pulled out at the end of a capture.
package com.futronictech;

import java.util.Arrays;

public class Scanner {

	// Error codes of the stand-in scanner.
	static final int NOT_READY = 21;
	static final int NO_FINGER = 4306;
	static final int FAKE_FINGER = 536870914;
	static final int ROLL_NOT_STARTED = 536870919;
	static final int ROLL_IN_PROGRESS = 536870920;
	static final int USB_ERROR = 536870929;

	/** What is on the sensor. */
	static final int NO_FINGER_ON = 0, LIVE_FINGER = 1, FAKE_FINGER_ON = 2;
	static volatile int finger = NO_FINGER_ON;
	/** The code of an error that every frame read reports; 0 for none. */
	static volatile int fault;
	/** The code of an error that the next switching off of the finger LEDs reports; 0 for none. */
	static volatile int ledsOffFault;

	private static final int SPOOF_DETECTION = 1;
	private static final int ROLL_MODE_MASK = 0x700;
	private static final int ROLL_MODE = 0x100;
	private static final int ROLL_FRAMES = 8;
	private static final long FRAME_MILLIS = 15;
	private static volatile int lastError;

	private UsbDeviceDataExchangeImpl host;
	private int options;
	private int width;
	private int height;
	private boolean rolling;
	private int rollFrame;
	private int frame;

	public Scanner() {
	}

	static boolean result(boolean success, int errorCode) {
		lastError = success ? 0 : errorCode;
		return success;
	}

	public int GetErrorCode() {
		return lastError;
	}

	public boolean SetGlobalSyncDir(String directory) {
		return result(directory != null, NOT_READY);
	}

	public boolean OpenDeviceOnInterfaceUsbHost(UsbDeviceDataExchangeImpl host) {
		this.host = host.device != null ? host : null;
		// Options hold for the session the open starts (the plug-in sets them all at each capture's open).
		options = 0;
		rolling = false;
		frame = 0;
		return result(this.host != null, USB_ERROR);
	}

	public boolean CloseDeviceUsbHost() {
		host = null;
		rolling = false;
		return result(true, 0);
	}

	private int compatibility() {
		return host.device.getProductId() - UsbDeviceDataExchangeImpl.PRODUCT_ID_BASE;
	}

	private boolean isOpen() {
		return result(host != null && host.device != null, NOT_READY);
	}

	public String GetVersionInfo() {
		return isOpen() ? compatibility() + ":" + host.device.getVersion() : null;
	}

	public boolean SetOptions(int mask, int flags) {
		if (isOpen()) {
			options = (options & ~mask) | (flags & mask);
		}
		return isOpen();
	}

	public boolean ControlPin3(int fingerLeds, int a, int b) {
		if (fingerLeds == 0 && ledsOffFault != 0) {
			int code = ledsOffFault;
			ledsOffFault = 0;
			return result(false, code);
		}
		return isOpen();
	}

	/** Scanners of several fingers (compatibility codes 7, 8, 15, 24) have the larger sensor. */
	public boolean GetImageSize() {
		if (isOpen()) {
			boolean large = Arrays.asList(7, 8, 15, 24).contains(compatibility());
			width = large ? 800 : 320;
			height = large ? 750 : 480;
		}
		return isOpen();
	}

	public int GetImageWidth() {
		return width;
	}

	public int GetImaegHeight() {
		return height;
	}

	public boolean IsFingerPresent() {
		pace();
		return isOpen() && result(finger != NO_FINGER_ON, NO_FINGER);
	}

	public boolean GetFrame(byte[] data) {
		pace();
		if (!readable()) {
			return false;
		}
		render(data, 1.0);
		return true;
	}

	public boolean RollStart() {
		rolling = isOpen() && result(!Arrays.asList(8, 15, 24).contains(compatibility()) || (options & ROLL_MODE_MASK) == ROLL_MODE,
				ROLL_NOT_STARTED);
		rollFrame = 0;
		return rolling;
	}

	public boolean RollAbort(boolean wait) {
		rolling = false;
		return result(true, 0);
	}

	public boolean RollGetImage(int timeout, byte[] data) {
		pace();
		if (!result(rolling, ROLL_NOT_STARTED) || !readable()) {
			return false;
		}
		rollFrame++;
		render(data, (double) rollFrame / ROLL_FRAMES);
		rolling = rollFrame < ROLL_FRAMES;
		return result(!rolling, ROLL_IN_PROGRESS);
	}

	private boolean readable() {
		return isOpen() && result(fault == 0, fault) && result(finger != NO_FINGER_ON, NO_FINGER)
				&& result(finger != FAKE_FINGER_ON || (options & SPOOF_DETECTION) == 0, FAKE_FINGER);
	}

	private static void pace() {
		try {
			Thread.sleep(FRAME_MILLIS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * White where nothing touches; inside the elliptic contact area (spreading over the first frames as the finger
	 * presses) ridges whorl around the core, with 10 pixels between ridges. For a roll only the part of the finger
	 * rolled so far (the left share {@code rolled}) shows.
	 */
	private void render(byte[] data, double rolled) {
		Arrays.fill(data, 0, width * height, (byte) 0xFF);
		int contrast = finger == FAKE_FINGER_ON ? 60 : 200;
		double spread = Math.min(1.0, 0.6 + 0.1 * frame++);
		double a = 0.3 * Math.min(width, height * 0.75) * spread;
		double b = a / 0.75;
		double cx = width / 2.0;
		double cy = height / 2.0;
		double edge = cx - a + 2 * a * rolled;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width && x <= edge; x++) {
				double u = x - cx;
				double v = y - cy;
				if ((u / a) * (u / a) + (v / b) * (v / b) > 1) {
					continue;
				}
				double r = Math.sqrt(u * u + 0.64 * v * v);
				double ridge = Math.cos(2 * Math.PI * r / 10 + Math.atan2(v, u));
				data[y * width + x] = (byte) (255 - contrast * (1 + ridge) / 2);
			}
		}
	}
}
