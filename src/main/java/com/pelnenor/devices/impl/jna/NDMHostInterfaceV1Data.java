/*
 * A JNA structure laid over caller-supplied native memory that holds six callback function
 * pointers for device and driver events. The constructor binds to that memory, copies the pointers
 * into the Java fields, and then passes each callback to NTypes.setCallbackThreadInitializer.
 * finalize references every field so the callback objects stay reachable as long as the structure
 * is.
 */
package com.pelnenor.devices.impl.jna;

import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NCallback;
import com.pelnenor.jna.ptr.BooleanByReference;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public final class NDMHostInterfaceV1Data extends Structure {

	public NDMHostInterfaceV1IsDriverLoaded isDriverLoaded;
	public NDMHostInterfaceV1AddDevice addDevice;
	public NDMHostInterfaceV1LoseDevice loseDevice;
	public NDMHostInterfaceV1RemoveDevice removeDevice;
	public NDMHostInterfaceV1DevicePropertyChanged devicePropertyChanged;
	public NDMHostInterfaceV1IsDevicePresent isDevicePresent;

	public NDMHostInterfaceV1Data(Pointer pValue) {
		// useMemory has to come before read, so read fills the fields from the memory at pValue
		// rather than from a fresh allocation.
		useMemory(pValue);
		read();
		NTypes.setCallbackThreadInitializer(isDriverLoaded);
		NTypes.setCallbackThreadInitializer(addDevice);
		NTypes.setCallbackThreadInitializer(loseDevice);
		NTypes.setCallbackThreadInitializer(removeDevice);
		NTypes.setCallbackThreadInitializer(devicePropertyChanged);
		NTypes.setCallbackThreadInitializer(isDevicePresent);
	}

	@Override
	protected List<String> getFieldOrder() {
		// JNA lays out the fields in this order when it computes their offsets, so it has to match
		// the native structure.
		return Arrays.asList("isDriverLoaded", "addDevice", "loseDevice", "removeDevice", "devicePropertyChanged", "isDevicePresent");
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// Touch the callbacks so they stay reachable until the structure is finalized
		isDriverLoaded.getClass();
		addDevice.getClass();
		loseDevice.getClass();
		removeDevice.getClass();
		devicePropertyChanged.getClass();
		isDevicePresent.getClass();
	}

	public static interface NDMHostInterfaceV1AddDevice extends NCallback {
		/**
		 * Add, lose and remove callbacks all take the same context, device and info pointers and
		 * return an int.
		 */
		int invoke(Pointer context, Pointer device, Pointer info);
	}

	public static interface NDMHostInterfaceV1DevicePropertyChanged extends NCallback {
		int invoke(Pointer context, Pointer device, HNString propertyName, Pointer value);
	}

	public static interface NDMHostInterfaceV1IsDevicePresent extends NCallback {
		/**
		 * The answer is written through the isPresent out parameter, separately from the int
		 * return value.
		 */
		int invoke(HNString driverName, HNString deviceType, HNString deviceName, BooleanByReference isPresent);
	}

	public static interface NDMHostInterfaceV1IsDriverLoaded extends NCallback {
		int invoke(HNString driverName, BooleanByReference isLoaded);
	}

	public static interface NDMHostInterfaceV1LoseDevice extends NCallback {
		int invoke(Pointer context, Pointer device, Pointer info);
	}

	public static interface NDMHostInterfaceV1RemoveDevice extends NCallback {
		int invoke(Pointer context, Pointer device, Pointer info);
	}
}
