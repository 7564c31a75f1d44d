// Stands in for the system's USB permission dialog behind android.hardware.usb.UsbManager
// .requestPermission: the answer is broadcast through the caller's PendingIntent at once, granted
// when the device was attached with permission (ShadowUsbManager.addOrUpdateUsbDevice(device, true)).
package com.jalvarel.fingerprint.NXTSensor;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class ShadowUsbPermissionManager extends ShadowUsbManager {

	@Implementation
	protected void requestPermission(UsbDevice device, PendingIntent pi) {
		Intent answer = new Intent();
		answer.putExtra(UsbManager.EXTRA_DEVICE, device);
		answer.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, hasPermission(device));
		try {
			pi.send(RuntimeEnvironment.getApplication(), 0, answer);
		} catch (PendingIntent.CanceledException e) {
			throw new IllegalStateException(e);
		}
	}
}
