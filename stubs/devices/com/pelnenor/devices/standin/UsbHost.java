package com.pelnenor.devices.standin;

// Stand-in for plugging a USB device into the phone: puts it on Robolectric's UsbManager with the
// user's permission, or takes it off, and sends the attach or detach broadcast as the system does.

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

public final class UsbHost {

	private UsbHost() {
	}

	private static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	public static UsbDevice attach(UsbDevice device) {
		Shadows.shadowOf((UsbManager) context().getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
		context().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
		return device;
	}

	public static void detach(UsbDevice device) {
		Shadows.shadowOf((UsbManager) context().getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
		context().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
	}
}
