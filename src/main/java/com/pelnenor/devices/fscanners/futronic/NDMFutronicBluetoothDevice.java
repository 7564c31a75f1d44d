/*
 * Represents a Bluetooth device reached by its MAC address, with fixed image geometry (320x480 at
 * 500 dpi) and id and display-name getters that fall back to the make plus the MAC when unset. The
 * constructor resolves the remote device once from the default adapter and keeps it for later use.
 * Capture state lives in volatile flags.
 */
package com.pelnenor.devices.fscanners.futronic;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.pelnenor.devices.impl.NDMDevice;
import com.sun.jna.Pointer;

public class NDMFutronicBluetoothDevice extends NDMDevice {
	private static final String NDM_FUTRONIC_BLUETOOTH = "FutronicBluetooth";
	private static final boolean DEVICE_IS_DISCONNECTABLE = true;

	private static final int IMAGE_WIDTH = 320;
	private static final int IMAGE_HEIGTH = 480;
	private static final int IMAGE_DPI = 500;

	protected BluetoothDevice device;

	//Android specific properties
	protected String mac;
	/**
	 * Volatile so a flag written on one thread is seen by another thread polling
	 * isCancelCapturing.
	 */
	protected volatile boolean isCapturing;
	protected volatile boolean cancelCapturing;
	// --Initiation Properties
	protected String displayName;
	protected String id;
	protected Pointer pParam = null;
	protected Pointer pCaptureParam = null;
	protected Object captureEvent;
	/**
	 * The connection of this device's capture; null while it is not capturing.
	 */
	protected FutronicConnection connection;

	public NDMFutronicBluetoothDevice(String mac) {
		this.mac = mac;

		BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
		mAdapter.cancelDiscovery();
		// Android's getRemoteDevice throws IllegalArgumentException for a malformed MAC, so a bad
		// address fails here.
		device = mAdapter.getRemoteDevice(mac);
		captureEvent = new Object();
	}

	/**
	 * With a null id and MAC "00:11:22:33:44:55", this yields "FutronicBluetooth
	 * 00:11:22:33:44:55"; a subclass overriding getMake changes that prefix.
	 */
	private String getStringOf(String value) {
		if (value != null) return value;

		return String.format("%s %s", getMake(), mac);
	}

	protected String getMake() {
		return NDM_FUTRONIC_BLUETOOTH;
	}

	protected String getId() {
		return getStringOf(id);
	}

	protected String getDisplayName() {
		return getStringOf(displayName);
	}

	protected boolean isDisconnectable() {
		return DEVICE_IS_DISCONNECTABLE;
	}

	protected BluetoothDevice getBluetoothDevice() {
		return device;
	}

	public boolean isCancelCapturing() {
		return cancelCapturing;
	}

	public int getImageWidth() {
		return IMAGE_WIDTH;
	}

	public int getImageHeight() {
		return IMAGE_HEIGTH;
	}

	public int getImageDpi() {
		return IMAGE_DPI;
	}


}
