/*
 * Stand-in for the fingerprint SDK's entry class (written from its callers in this project): it
 * lists the scanners that Android's UsbManager has attached (vendor id 0x5046) as "MODEL-SERIAL"
 * ids, tells its DeviceListener of attach and detach broadcasts, opens a scanner with a
 * DeviceDriver (the scanner's stand-in) and releases what it opened.
 */
package com.pelnofen.trustfinger.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class TrustFinger {

	private static final int VENDOR_ID = 0x5046;

	private static TrustFinger instance;

	private final Context context;
	private final UsbManager usbManager;
	private final List<UsbDevice> devices = new ArrayList<>();
	private final List<TrustFingerDevice> openedDevices = new ArrayList<>();
	private boolean initialized;
	private DeviceListener deviceListener;
	private BroadcastReceiver receiver;

	private TrustFinger(Context context) {
		this.context = context;
		this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
	}

	/** The instance for the context; a new context (a new app run) gets a new instance. */
	public static synchronized TrustFinger getInstance(Context context) {
		if (instance == null || instance.context != context) instance = new TrustFinger(context);
		return instance;
	}

	private List<UsbDevice> scan() {
		List<UsbDevice> found = new ArrayList<>();
		for (UsbDevice device : usbManager.getDeviceList().values()) {
			if (device.getVendorId() == VENDOR_ID) found.add(device);
		}
		found.sort(Comparator.comparing(UsbDevice::getDeviceName));
		return found;
	}

	private static List<String> ids(List<UsbDevice> devices) {
		List<String> ids = new ArrayList<>();
		for (UsbDevice device : devices) {
			ids.add(device.getProductName() + "-" + device.getSerialNumber());
		}
		return ids;
	}

	/** Tells the listener of every scanner attach and detach broadcast from now on. */
	public synchronized void setDeviceListener(DeviceListener listener) {
		deviceListener = listener;
		if (receiver != null) return;
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctx, Intent intent) {
				UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				DeviceListener listener = deviceListener;
				if (listener == null || device == null || device.getVendorId() != VENDOR_ID) return;
				List<String> attached = ids(scan());
				if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
					listener.deviceAttached(attached);
				} else {
					listener.deviceDetached(attached);
				}
			}
		};
		IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		if (Build.VERSION.SDK_INT >= 33) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
	}

	/** Lists the attached scanners; throws DEVICE_NOT_FOUND when there is none. */
	public synchronized void initialize() throws TrustFingerException {
		devices.clear();
		devices.addAll(scan());
		initialized = true;
		if (devices.isEmpty()) throw new TrustFingerException(TrustFingerException.Type.DEVICE_NOT_FOUND);
	}

	/** The ids "MODEL-SERIAL" of the scanners found by the last initialize; empty once released. */
	public synchronized List<String> getDeviceList() {
		return ids(devices);
	}

	/** Opens the scanner at index of getDeviceList and tells the listener at once how it went. */
	public void openDevice(int index, DeviceOpenListener listener) throws TrustFingerException {
		UsbDevice usbDevice;
		synchronized (this) {
			if (!initialized) throw new TrustFingerException(TrustFingerException.Type.DEVICE_NOT_INITIALIZED);
			if (index < 0 || index >= devices.size()) throw new TrustFingerException(TrustFingerException.Type.INVALID_DEVICE_INDEX);
			usbDevice = devices.get(index);
		}
		if (!usbManager.hasPermission(usbDevice)) {
			listener.openFail(new TrustFingerException(TrustFingerException.Type.DEVICE_NOT_AUTHORILIZED).toString());
			return;
		}
		UsbDeviceConnection connection = usbManager.openDevice(usbDevice);
		if (connection == null) {
			listener.openFail(new TrustFingerException(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL).toString());
			return;
		}
		TrustFingerDevice device;
		try {
			device = new TrustFingerDevice(usbDevice, new DeviceDriver(), connection);
		} catch (TrustFingerException e) {
			connection.close();
			listener.openFail(e.toString());
			return;
		}
		synchronized (this) {
			openedDevices.add(device);
		}
		listener.openSuccess(device);
	}

	/** Closes the scanners opened since the last release and forgets the device list. */
	public synchronized void release() {
		for (TrustFingerDevice device : openedDevices) {
			if (device.isOpened()) device.close();
		}
		openedDevices.clear();
		devices.clear();
		initialized = false;
	}
}
