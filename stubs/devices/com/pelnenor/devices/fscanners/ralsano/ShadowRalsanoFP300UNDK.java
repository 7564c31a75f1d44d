/*
 * Stand-in for the Ralsano 360u fingerprint scanner: attach() puts the scanner on Robolectric's
 * UsbManager, and this Robolectric shadow stands in for the JNI capture driver (library
 * startekfp300u_jni) behind com.ralsano.fp300u.RalsanoFP300UNDK. Written from the callers in this
 * project only. The fingerprint is computed (a synthetic whorl), never stored.
 */
package com.pelnenor.devices.fscanners.ralsano;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;

import com.pelnenor.devices.standin.UsbHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@Implements(className = "com.ralsano.fp300u.RalsanoFP300UNDK", isInAndroidSdk = false)
public class ShadowRalsanoFP300UNDK {
	public static final int VENDOR_ID = 3018;
	public static final int PRODUCT_ID = 33632;
	/** 8-bit BMP of 640x480: 14-byte file header, 40-byte info header, 1024-byte palette, pixels. */
	static final int WIDTH = 640, HEIGHT = 480, PIXELS_OFFSET = 14 + 40 + 1024, FILE_SIZE = PIXELS_OFFSET + WIDTH * HEIGHT;
	/** 500 dpi in pixels per metre. */
	static final int PIXELS_PER_METRE = 19685;
	static final int ERROR_NOT_CONNECTED = -1, NO_FINGER = 1;

	private static volatile boolean fingerOn = true;

	private boolean initialized;
	private int fd = -1;
	private byte[] image;

	/** Attaches one scanner (USB device 20001) with permission granted and a finger on the sensor. */
	public static UsbDevice attach() {
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/020/001", VENDOR_ID, PRODUCT_ID, 0, 0, 0,
				"Ralsano", "FP300U", "1.0", new UsbConfiguration[0], "020001", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					public String getSerial(String packageName) {
						return "020001";
					}
				});
		UsbHost.attach(device);
		fingerOn = true;
		return device;
	}

	/** Puts a finger on the sensor or lifts it. */
	public static void setFinger(boolean on) {
		fingerOn = on;
	}

	@Implementation
	protected void SetFPLibraryPath(String libName) {
	}

	@Implementation
	protected void InitialSDK() {
		initialized = true;
	}

	@Implementation
	protected int FP_ConnectCaptureDriver(int fd) {
		if (!initialized || fd < 0) {
			return ERROR_NOT_CONNECTED;
		}
		this.fd = fd;
		return 0;
	}

	@Implementation
	protected void FP_DisconnectCaptureDriver() {
		fd = -1;
	}

	/** One exposure of the sensor: 0 when a finger image is ready. */
	@Implementation
	protected int FP_Capture() {
		if (fd < 0) {
			return ERROR_NOT_CONNECTED;
		}
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		boolean finger = fingerOn;
		image = bitmap(finger, System.currentTimeMillis());
		return finger ? 0 : NO_FINGER;
	}

	@Implementation
	protected void FP_GetImageBuffer(byte[] buffer) {
		byte[] bmp = image != null ? image : bitmap(false, 0);
		System.arraycopy(bmp, 0, buffer, 0, Math.min(bmp.length, buffer.length));
	}

	/**
	 * A complete top-down (negative height) 8-bit grayscale BMP. Without a finger the sensor is white;
	 * a finger leaves a whorl of dark ridges 9 px (0.46 mm) apart in an elliptic contact area whose
	 * centre moves with the time of the exposure.
	 */
	static byte[] bitmap(boolean finger, long time) {
		byte[] bmp = new byte[FILE_SIZE];
		ByteBuffer b = ByteBuffer.wrap(bmp).order(ByteOrder.LITTLE_ENDIAN);
		b.put((byte) 'B').put((byte) 'M').putInt(FILE_SIZE).putInt(0).putInt(PIXELS_OFFSET);
		b.putInt(40).putInt(WIDTH).putInt(-HEIGHT).putShort((short) 1).putShort((short) 8).putInt(0)
				.putInt(WIDTH * HEIGHT).putInt(PIXELS_PER_METRE).putInt(PIXELS_PER_METRE).putInt(256).putInt(0);
		for (int i = 0; i < 256; i++) {
			b.put((byte) i).put((byte) i).put((byte) i).put((byte) 0);
		}
		double cx = WIDTH / 2 + (time / 100) % 9 - 4, cy = HEIGHT / 2 + (time / 900) % 9 - 4;
		for (int y = 0; y < HEIGHT; y++) {
			for (int x = 0; x < WIDTH; x++) {
				double dx = (x - cx) / 150, dy = (y - cy) / 210, e = dx * dx + dy * dy;
				int v = 255;
				if (finger && e < 1) {
					double r = Math.hypot(x - cx, (y - cy) * 0.8), a = Math.atan2(y - cy, x - cx);
					double ridge = Math.cos(2 * Math.PI * r / 9 + a);
					v = (int) (255 - (1 - e * e) * (100 + 90 * ridge));
				}
				bmp[PIXELS_OFFSET + y * WIDTH + x] = (byte) v;
			}
		}
		return bmp;
	}
}
