/*
 * Stand-in: Robolectric shadow of android.bluetooth.BluetoothDevice that supplies the hidden
 * createRfcommSocket(int), which FutronicConnection reaches by reflection and Robolectric does not
 * shadow. Each call returns a new Robolectric piped socket with the simulated scanner of
 * FutronicBluetoothScanner at its far end.
 */
package com.pelnenor.devices.fscanners.futronic;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;

@Implements(BluetoothDevice.class)
public class ShadowRfcommBluetoothDevice extends ShadowBluetoothDevice {
	@RealObject private BluetoothDevice realDevice;

	@Implementation
	protected BluetoothSocket createRfcommSocket(int channel) throws IOException {
		BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
		FutronicBluetoothScanner.serve(realDevice.getAddress(), channel, socket);
		return socket;
	}
}
