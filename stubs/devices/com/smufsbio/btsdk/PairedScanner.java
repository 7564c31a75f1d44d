/*
 * Device stand-in: a Smufsbio scanner paired with the phone, on Robolectric's Bluetooth adapter.
 * The SDK stand-in (stubs/sdk/com/smufsbio/btsdk) opens it by its name.
 */
package com.smufsbio.btsdk;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.HashSet;
import java.util.Set;

public final class PairedScanner {

	private PairedScanner() {
	}

	/**
	 * Pairs a scanner of this name and address, with a finger on its sensor.
	 */
	public static BluetoothDevice attach(String name, String mac) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice(mac);
		shadowOf(device).setName(name);
		Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>(adapter.getBondedDevices());
		bonded.add(device);
		shadowOf(adapter).setBondedDevices(bonded);
		SmufsBTDevice.placeFinger(name, true);
		return device;
	}
}
