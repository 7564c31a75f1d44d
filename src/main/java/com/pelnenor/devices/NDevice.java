/*
 * Wraps a device handle created by NDevices. Every getter looks up the device's record through
 * NDevices.getSlots and calls the matching slot of the plug-in's interface table with the device
 * pointer, so each value is asked of the plug-in anew on every call. The static block makes
 * NTypeMap wrap handles of the plain device type as NDevice.
 */
package com.pelnenor.devices;

import com.pelnenor.jna.HNObject;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NTypeMap;

import java.util.EnumSet;

/**
 * A device that a plug-in gives a device manager. Its values come from the plug-in's table.
 */
public class NDevice extends NObject {

	static {
		NTypeMap.add(NDevices.typeOf(NDevices.DEVICE_TYPE), NDevice.class, new NObject.FromHandle() {
			public NObject fromHandle(HNObject hObject) {
				return new NDevice(hObject, false);
			}
		}, null);
	}

	protected NDevice(HNObject handle, boolean hasOwnership) {
		super(handle, hasOwnership);
	}

	public String getId() {
		NDevices.Slots slots = NDevices.getSlots(this);
		// getString checks the slot's result, converts the native string and frees it even if
		// conversion fails.
		return slots.getString(slots.table.pGetDeviceIdProc);
	}

	public String getDisplayName() {
		NDevices.Slots slots = NDevices.getSlots(this);
		return slots.getString(slots.table.pGetDeviceDisplayNameProc);
	}

	public String getMake() {
		NDevices.Slots slots = NDevices.getSlots(this);
		return slots.getString(slots.table.pGetDeviceMakeProc);
	}

	public String getModel() {
		NDevices.Slots slots = NDevices.getSlots(this);
		return slots.getString(slots.table.pGetDeviceModelProc);
	}

	public String getSerialNumber() {
		NDevices.Slots slots = NDevices.getSlots(this);
		return slots.getString(slots.table.pGetDeviceSerialNumberProc);
	}

	public EnumSet<NDeviceType> getDeviceType() {
		NDevices.Slots slots = NDevices.getSlots(this);
		// The plug-in's int mask is split into flags by NDeviceType.getSet.
		return NDeviceType.getSet(slots.getInt(slots.table.pGetDeviceTypeProc));
	}

	@Override
	public String toString() {
		// Calls into the plug-in like getId, so printing a device can fail the same way.
		return getId();
	}

}
