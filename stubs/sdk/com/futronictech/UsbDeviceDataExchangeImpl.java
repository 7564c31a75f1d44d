// Stand-in for the scanner SDK's USB host interface (com.futronictech): finds the attached scanners on the Android
// USB host and opens one for the Scanner. The stand-in's scanners carry its vendor id and a product id whose offset
// from PRODUCT_ID_BASE is the scanner's compatibility code (the model).
package com.futronictech;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;

public class UsbDeviceDataExchangeImpl {

	static final int VENDOR_ID = 0x0F1E;
	static final int PRODUCT_ID_BASE = 0x0100;
	private static final int LAST_COMPATIBILITY_CODE = 24;

	private final Context context;
	UsbDevice device;
	private UsbDeviceConnection connection;

	public UsbDeviceDataExchangeImpl(Context context, Handler handler) {
		this.context = context;
	}

	public static boolean IsFutronicDevice(int vendorId, int productId) {
		return vendorId == VENDOR_ID && productId >= PRODUCT_ID_BASE
				&& productId <= PRODUCT_ID_BASE + LAST_COMPATIBILITY_CODE;
	}

	/** Opens the index-th attached scanner that the app may use. */
	public boolean OpenDevice(int index) {
		CloseDevice();
		UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		for (UsbDevice candidate : usbManager.getDeviceList().values()) {
			if (IsFutronicDevice(candidate.getVendorId(), candidate.getProductId())
					&& usbManager.hasPermission(candidate) && index-- == 0) {
				connection = usbManager.openDevice(candidate);
				device = connection != null ? candidate : null;
				break;
			}
		}
		return Scanner.result(device != null, Scanner.USB_ERROR);
	}

	public void CloseDevice() {
		if (connection != null) {
			connection.close();
		}
		connection = null;
		device = null;
	}

	public void Destroy() {
		CloseDevice();
	}
}
