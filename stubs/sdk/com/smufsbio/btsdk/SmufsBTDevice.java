/*
 * Stand-in for the Smufsbio Bluetooth SDK and the scanner behind it (neither is available):
 * written from its callers in this project. It opens a paired Bluetooth device by its name,
 * powers its sensor after a short warm-up (never, while its sensor is made to fail) and scans a
 * fingerprint computed from the scan's time while a finger is on the sensor.
 */
package com.smufsbio.btsdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SmufsBTDevice {

	public enum ConnectionError {
		NO_ERROR,
		BLUETOOTH_UNAVAILABLE,
		DEVICE_NOT_PAIRED
	}

	public static class Properties {
		public boolean isSensorPowered;
		public String ProductSerialNumber;
	}

	private static final int WIDTH = 256;
	private static final int HEIGHT = 360;
	private static final long WARM_UP_MILLIS = 200;
	private static final Map<String, Boolean> FINGERS = new ConcurrentHashMap<String, Boolean>();
	private static final Map<String, Boolean> POWER_FAULTS = new ConcurrentHashMap<String, Boolean>();
	private static volatile ConnectionError connectionError = ConnectionError.NO_ERROR;

	private final String name;
	private final Properties properties = new Properties();
	private long poweredAt = -1;

	private SmufsBTDevice(BluetoothDevice device) {
		this.name = device.getName();
		this.properties.ProductSerialNumber = "SB" + device.getAddress().replace(":", "");
	}

	/**
	 * Opens the paired scanner of this name, or returns null and records why not.
	 */
	public static SmufsBTDevice initialize(String deviceName, Object context, Object listener) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null || !adapter.isEnabled()) {
			connectionError = ConnectionError.BLUETOOTH_UNAVAILABLE;
			return null;
		}
		for (BluetoothDevice device : adapter.getBondedDevices()) {
			if (deviceName != null && deviceName.equals(device.getName())) {
				connectionError = ConnectionError.NO_ERROR;
				return new SmufsBTDevice(device);
			}
		}
		connectionError = ConnectionError.DEVICE_NOT_PAIRED;
		return null;
	}

	public static ConnectionError getConnectionError() {
		return connectionError;
	}

	/**
	 * Puts a finger on (or takes it off) the sensor of the scanner with this name.
	 */
	public static void placeFinger(String deviceName, boolean present) {
		FINGERS.put(deviceName, present);
	}

	/**
	 * Makes the sensor of the scanner with this name fail to power up (or mends it).
	 */
	public static void failSensorPower(String deviceName, boolean fails) {
		POWER_FAULTS.put(deviceName, fails);
	}

	public synchronized Properties getProperties() {
		properties.isSensorPowered = poweredAt >= 0 && System.currentTimeMillis() - poweredAt >= WARM_UP_MILLIS
				&& !Boolean.TRUE.equals(POWER_FAULTS.get(name));
		return properties;
	}

	public synchronized void StartSensorPower() {
		if (poweredAt < 0) {
			poweredAt = System.currentTimeMillis();
		}
	}

	public synchronized void CloseSensorPower() {
		poweredAt = -1;
	}

	/**
	 * Waits up to timeout milliseconds for a finger on the powered sensor and scans it.
	 */
	public FingerImage getFingerScan(boolean liveness, int timeout, Object listener) {
		long end = System.currentTimeMillis() + timeout;
		while (!getProperties().isSensorPowered || !Boolean.TRUE.equals(FINGERS.get(name))) {
			if (System.currentTimeMillis() >= end) {
				return new FingerImage(FingerImage.ImageCaptureStatus.FINGERIMAGE_TIMEDOUT, null);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return new FingerImage(FingerImage.ImageCaptureStatus.FINGERIMAGE_TIMEDOUT, null);
			}
		}
		return new FingerImage(FingerImage.ImageCaptureStatus.IMAGE_CAPTURED, scan(System.nanoTime()));
	}

	/**
	 * Ridges around a core point that moves with the seed, inside an oval finger print.
	 */
	private static Bitmap scan(long seed) {
		int[] colors = new int[WIDTH * HEIGHT];
		double cx = WIDTH / 2.0 + (seed % 21) - 10;
		double cy = HEIGHT / 2.5 + ((seed / 21) % 21) - 10;
		for (int y = 0; y < HEIGHT; y++) {
			for (int x = 0; x < WIDTH; x++) {
				double ex = (x - WIDTH / 2.0) / (WIDTH * 0.45);
				double ey = (y - HEIGHT / 2.0) / (HEIGHT * 0.45);
				int v = 255;
				if (ex * ex + ey * ey <= 1) {
					double r = Math.hypot(x - cx, (y - cy) * 0.8);
					v = (int) (128 + 110 * Math.sin(r / 1.6 + Math.atan2(y - cy, x - cx) * 0.5));
				}
				colors[y * WIDTH + x] = 0xFF000000 | (v << 16) | (v << 8) | v;
			}
		}
		return Bitmap.createBitmap(colors, WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
	}
}
