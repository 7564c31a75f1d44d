/*
 * Stand-in for the IBScanUltimate SDK's IBScan: recognises the simulated scanners among the USB
 * devices by their vendor and product ids (see SimulatedScanners), numbers them in the order of
 * their USB device names, opens one asynchronously (progress, then open-complete through the
 * listener) once the app holds the USB permission, and describes it with the serial number the
 * USB device reports.
 */
package com.integratedbiometrics.ibscanultimate;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Keeps one shared instance whose context each getInstance call replaces. Unlike the SDK, which
 * opens the scanner itself, the open thread here connects to nothing: once the permission check
 * has passed, it sleeps 20 ms before each of five progress reports (0 to 100 in steps of 25). It
 * then completes with a null exception even if it was interrupted.
 */
public class IBScan {

	public static final class DeviceDescription {
		public final String serialNumber;

		DeviceDescription(String serialNumber) {
			this.serialNumber = serialNumber;
		}
	}

	private static IBScan instance;

	private volatile Context context;
	private volatile IBScanListener listener;

	private IBScan() {
	}

	public static synchronized IBScan getInstance(Context context) {
		if (instance == null) {
			instance = new IBScan();
		}
		instance.context = context;
		return instance;
	}

	public static boolean isScanDevice(UsbDevice device) {
		return device.getVendorId() == SimulatedScanners.VENDOR_ID && SimulatedScanners.maxFingers(device.getProductId()) > 0;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setScanListener(IBScanListener listener) {
		this.listener = listener;
	}

	private UsbManager usbManager() throws IBScanException {
		Context c = context;
		if (c == null) {
			throw new IBScanException(IBScanException.Type.DEVICE_NOT_INITIALIZED);
		}
		return (UsbManager) c.getSystemService(Context.USB_SERVICE);
	}

	private List<UsbDevice> scanDevices() throws IBScanException {
		List<UsbDevice> devices = new ArrayList<>();
		for (UsbDevice device : usbManager().getDeviceList().values()) {
			if (isScanDevice(device)) {
				devices.add(device);
			}
		}
		devices.sort(Comparator.comparing(UsbDevice::getDeviceName));
		return devices;
	}

	private UsbDevice scanDevice(int index) throws IBScanException {
		List<UsbDevice> devices = scanDevices();
		if (index < 0 || index >= devices.size()) {
			throw new IBScanException(IBScanException.Type.DEVICE_NOT_FOUND);
		}
		return devices.get(index);
	}

	boolean isAttached(UsbDevice device) {
		try {
			return usbManager().getDeviceList().containsKey(device.getDeviceName());
		} catch (IBScanException e) {
			return false;
		}
	}

	public void openDeviceAsync(final int index) throws IBScanException {
		final UsbDevice device = scanDevice(index);
		if (!usbManager().hasPermission(device)) {
			throw new IBScanException(IBScanException.Type.DEVICE_NOT_ACCESSIBLE);
		}
		Thread thread = new Thread(() -> {
			try {
				for (int progress = 0; progress <= 100; progress += 25) {
					Thread.sleep(20);
					IBScanListener l = listener;
					if (l != null) l.scanDeviceInitProgress(index, progress);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			IBScanListener l = listener;
			if (l != null) l.scanDeviceOpenComplete(index, new IBScanDevice(this, device), null);
		}, "open " + device.getDeviceName());
		thread.setDaemon(true);
		thread.start();
	}

	public DeviceDescription getDeviceDescription(int index) throws IBScanException {
		UsbDevice device = scanDevice(index);
		return new DeviceDescription(device.getSerialNumber());
	}
}
