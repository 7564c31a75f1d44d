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
		return NDevices.getSlots(this).getString(NDevices.getSlots(this).table.pGetDeviceIdProc);
	}

	public String getDisplayName() {
		return NDevices.getSlots(this).getString(NDevices.getSlots(this).table.pGetDeviceDisplayNameProc);
	}

	public String getMake() {
		return NDevices.getSlots(this).getString(NDevices.getSlots(this).table.pGetDeviceMakeProc);
	}

	public String getModel() {
		return NDevices.getSlots(this).getString(NDevices.getSlots(this).table.pGetDeviceModelProc);
	}

	public String getSerialNumber() {
		return NDevices.getSlots(this).getString(NDevices.getSlots(this).table.pGetDeviceSerialNumberProc);
	}

	public EnumSet<NDeviceType> getDeviceType() {
		return NDeviceType.getSet(NDevices.getSlots(this).getInt(NDevices.getSlots(this).table.pGetDeviceTypeProc));
	}

	@Override
	public String toString() {
		return getId();
	}

}
