// Stand-in for the MIS100 iris scanner on USB (vendor 0x2C0F, product 0x2100) as Android lists it. Its driver
// is ShadowMis100api; the answer to a permission request comes from ShadowUsbPermissionManager.
package com.pelnenor.stubs.mantra;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;

import com.pelnenor.devices.standin.UsbHost;

public final class MIS100Scanner {

	public static final int VENDOR_ID = 0x2C0F;
	public static final int PRODUCT_ID = 0x2100;

	private MIS100Scanner() {
	}

	/**
	 * Attaches the scanner (device id 1002) with the user's permission granted; its USB descriptor carries
	 * the given serial number.
	 */
	public static UsbDevice attach(final String serialNumber) {
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", VENDOR_ID, PRODUCT_ID, 0, 0, 0, "Mantra", "MIS100V2", "2.00",
				new UsbConfiguration[0], serialNumber, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
			@Override
			public String getSerial(String packageName) {
				return serialNumber;
			}
		});
		return UsbHost.attach(device);
	}
}
