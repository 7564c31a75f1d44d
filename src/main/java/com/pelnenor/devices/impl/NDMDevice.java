package com.pelnenor.devices.impl;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;

import java.util.HashMap;
import java.util.Map;

/**
 * A plug-in's device. Its handle is the address of a small native block that names it to the
 * host; fromHandle finds the device again from that address.
 */
public class NDMDevice {

	private static final Map<Pointer, NDMDevice> DEVICES = new HashMap<Pointer, NDMDevice>();

	private final Memory handle;
	private boolean disposed;

	public NDMDevice() {
		handle = new Memory(8);
		handle.clear();
		synchronized (DEVICES) {
			DEVICES.put(handle, this);
		}
	}

	/**
	 * The device of this handle, which must be of the given class.
	 */
	public static <T extends NDMDevice> T fromHandle(Pointer handle, Class<T> cls) {
		if (handle == null) {
			throw new NullPointerException("handle");
		}
		NDMDevice device;
		synchronized (DEVICES) {
			device = DEVICES.get(handle);
		}
		if (device == null) {
			throw new IllegalArgumentException("Unknown device handle " + handle);
		}
		return cls.cast(device);
	}

	public Pointer getHandle() {
		return handle;
	}

	/**
	 * Releases the device once; its handle names no device after this.
	 */
	public final void dispose() {
		if (!disposed) {
			disposed = true;
			dispose(true);
			synchronized (DEVICES) {
				DEVICES.remove(handle);
			}
		}
	}

	protected void dispose(boolean disposing) {
	}

}
