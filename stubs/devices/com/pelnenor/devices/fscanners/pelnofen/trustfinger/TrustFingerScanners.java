// Stand-in for plugging the USB fingerprint scanners of the com.pelnofen.trustfinger.sdk
// stand-in into the Android USB host: attaches a scanner (vendor id 0x5046, product name = model,
// version = firmware; interface 0 with a bulk IN and a bulk OUT endpoint) to Robolectric's
// UsbManager with permission, or detaches it, and broadcasts the event as the system does.
package com.pelnenor.devices.fscanners.pelnofen.trustfinger;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import com.pelnenor.devices.standin.UsbHost;

public final class TrustFingerScanners {

	private static int attached;

	private TrustFingerScanners() {
	}

	public static UsbDevice attach(String model, final String serial, String firmware) {
		UsbInterface usbInterface = new UsbInterface(0, 0, null, 0xFF, 0, 0);
		usbInterface.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x81, 2, 512, 0), new UsbEndpoint(0x02, 2, 512, 0)});
		UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
		configuration.setInterfaces(new UsbInterface[] {usbInterface});
		UsbDevice device = new UsbDevice.Builder(String.format("/dev/bus/usb/004/%03d", ++attached), 0x5046, 0x0600, 0, 0, 0,
				"Pelnofen", model, firmware, new UsbConfiguration[] {configuration}, serial,
				false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return serial;
					}
				});
		return UsbHost.attach(device);
	}

	public static void detach(UsbDevice device) {
		UsbHost.detach(device);
	}
}
