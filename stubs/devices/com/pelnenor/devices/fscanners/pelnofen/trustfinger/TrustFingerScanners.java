// Stand-in for plugging the USB fingerprint scanners of the com.pelnofen.trustfinger.sdk
// stand-in into the Android USB host: attaches a scanner (vendor id 0x5046, product name = model,
// version = firmware; interface 0 with a bulk IN and a bulk OUT endpoint) to Robolectric's
// UsbManager with permission, or detaches it, and broadcasts the event as the system does.
package com.pelnenor.devices.fscanners.pelnofen.trustfinger;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

public final class TrustFingerScanners {

	private static int attached;

	private TrustFingerScanners() {
	}

	private static ShadowUsbManager usbManager() {
		return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE));
	}

	private static void broadcast(String action, UsbDevice device) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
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
		usbManager().addOrUpdateUsbDevice(device, true);
		broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, device);
		return device;
	}

	public static void detach(UsbDevice device) {
		usbManager().removeUsbDevice(device);
		broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, device);
	}
}
