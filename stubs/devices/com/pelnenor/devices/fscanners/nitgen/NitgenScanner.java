/*
 * Stand-in for the Nitgen fingerprint scanner on USB (vendor 0x0A86, product 0x0650): attach() plugs
 * it in (UsbHost), and awaitListed() waits until the plug-in lists it.
 * The BSP behind it is stood in for by stubs/sdk/com/nitgen/SDK/AndroidBSP/NBioBSPJNI.
 */
package com.pelnenor.devices.fscanners.nitgen;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbDevice;

import com.pelnenor.devices.NDeviceManager;
import com.pelnenor.devices.standin.UsbHost;

public final class NitgenScanner {
	public static final int VENDOR_ID = 0x0A86;
	public static final int PRODUCT_ID = 0x0650;

	private NitgenScanner() {
	}

	/** Attaches one scanner (USB device 13001) with permission granted. */
	public static UsbDevice attach() {
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/013/001", VENDOR_ID, PRODUCT_ID, 0, 0, 0,
				"Nitgen", "Fingerprint Scanner", "1.0", new UsbConfiguration[0], "013001", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					public String getSerial(String packageName) {
						return "013001";
					}
				});
		return UsbHost.attach(device);
	}

	/**
	 * The plug-in creates its BSP on a thread of its own once plugged and lists the scanner from
	 * there: this waits until the scanner is listed (at most 2 s).
	 */
	public static void awaitListed(NDeviceManager deviceManager, String id) {
		for (int i = 0; i < 100 && !deviceManager.getDevices().contains(id); i++) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}
}
