// Stands in for the USB wire behind android.hardware.usb.UsbDeviceConnection: bulk and control
// transfers on a connection to an attached simulated device go to that device (a Peer); any other
// device keeps Robolectric's own UsbDeviceConnection behaviour. It counts the connections closed on each device.
package com.jalvarel.fingerprint.NXTSensor;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(UsbDeviceConnection.class)
public class ShadowRoutedUsbConnection extends ShadowUsbDeviceConnection {

	/** A simulated device on the other end of the wire; each call returns bytes moved or -1. */
	public interface Peer {
		int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length);
		int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset, int length);
	}

	private static final Map<String, Peer> PEERS = new ConcurrentHashMap<String, Peer>();
	private static final Map<String, Integer> CLOSED = new ConcurrentHashMap<String, Integer>();

	@RealObject
	private UsbDeviceConnection connection;

	public static void route(UsbDevice device, Peer peer) {
		PEERS.put(device.getDeviceName(), peer);
	}

	/** How many connections to the device have been closed. */
	public static int closed(UsbDevice device) {
		return CLOSED.getOrDefault(device.getDeviceName(), 0);
	}

	private Peer peer() {
		UsbDevice device = ReflectionHelpers.getField(connection, "mDevice");
		return device == null ? null : PEERS.get(device.getDeviceName());
	}

	@Implementation
	protected void close() {
		UsbDevice device = ReflectionHelpers.getField(connection, "mDevice");
		if (device != null) {
			CLOSED.merge(device.getDeviceName(), 1, Integer::sum);
		}
	}

	@Implementation
	@Override
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
		Peer peer = peer();
		return peer == null ? super.bulkTransfer(endpoint, buffer, offset, length, timeout) : peer.bulkTransfer(endpoint, buffer, offset, length);
	}

	@Implementation
	@Override
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		return bulkTransfer(endpoint, buffer, 0, length, timeout);
	}

	@Implementation
	@Override
	protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset, int length, int timeout) {
		Peer peer = peer();
		return peer == null ? super.controlTransfer(requestType, request, value, index, buffer, offset, length, timeout) : peer.controlTransfer(requestType, request, value, index, buffer, offset, length);
	}

	@Implementation
	@Override
	protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
		return controlTransfer(requestType, request, value, index, buffer, 0, length, timeout);
	}
}
