// Stand-in for plugging the USB fingerprint reader of the com.digitalpersona.uareu SDK stand-in into the Android USB
// host: attaches the reader to Robolectric's UsbManager, and sets how a finger lies on it or an error it reports.
package com.digitalpersona.uareu;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;

import com.pelnenor.devices.standin.UsbHost;

public final class UsbReaders {

	private static int attached;

	private UsbReaders() {
	}

	/** Attaches a reader with no finger on it. */
	public static UsbDevice attach(final String serial, String productName, int productId) {
		UsbDevice device = new UsbDevice.Builder(String.format("/dev/bus/usb/007/%03d", ++attached),
				Reader.VENDOR_ID, productId, 0, 0, 0, "DigitalPersona", productName, "1.0", new UsbConfiguration[0],
				serial, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return serial;
					}
				});
		UsbHost.attach(device);
		Reader.touch = null;
		Reader.fault = 0;
		return device;
	}

	/** How the finger lies on the reader, as the reader will judge it (GOOD: well placed); null takes it away. */
	public static void touch(Reader.CaptureQuality how) {
		Reader.touch = how;
	}

	/** Makes the reader report an error with the code on Open, StartStreaming and GetStreamImage (0: none). */
	public static void fail(int errorCode) {
		Reader.fault = errorCode;
	}
}
