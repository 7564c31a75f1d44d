// Stand-in for plugging the USB fingerprint scanner of the com.futronictech SDK stand-in into the Android USB host:
// attaches the scanner to Robolectric's UsbManager with permission, puts a finger on it, or makes it fail.
package com.futronictech;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;

import com.pelnenor.devices.standin.UsbHost;

public final class UsbScanners {

	private static int attached;

	private UsbScanners() {
	}

	/** Attaches a scanner of the given compatibility code (the model; 0 is an FS80, 24 an FS64) with no finger on it. */
	public static UsbDevice attach(int compatibilityCode) {
		final String serial = "FTR" + (1000 + attached);
		UsbDevice device = new UsbDevice.Builder(String.format("/dev/bus/usb/009/%03d", ++attached),
				UsbDeviceDataExchangeImpl.VENDOR_ID, UsbDeviceDataExchangeImpl.PRODUCT_ID_BASE + compatibilityCode,
				0, 0, 0, "Futronic", "Fingerprint scanner", "1.0", new UsbConfiguration[0], serial,
				false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return serial;
					}
				});
		UsbHost.attach(device);
		Scanner.finger = Scanner.NO_FINGER_ON;
		Scanner.fault = 0;
		Scanner.ledsOffFault = 0;
		return device;
	}

	public static void detach(UsbDevice device) {
		UsbHost.detach(device);
	}

	public static void placeFinger(boolean fake) {
		Scanner.finger = fake ? Scanner.FAKE_FINGER_ON : Scanner.LIVE_FINGER;
	}

	/** Makes every frame read fail with the code (0: no failure). */
	public static void fail(int errorCode) {
		Scanner.fault = errorCode;
	}

	/** Makes the next switching off of the finger LEDs fail with the code. */
	public static void failLedsOff(int errorCode) {
		Scanner.ledsOffFault = errorCode;
	}
}
