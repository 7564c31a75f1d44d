/*
 * Per-connection state for one scanner: the connect and capture handles, identity strings, the SDK
 * device, and the flags and lock that let a running capture be canceled.
 */
package com.pelnenor.devices.fscanners.smufsbio;

import com.pelnenor.devices.impl.NDMDevice;
import com.smufsbio.btsdk.SmufsBTDevice;
import com.sun.jna.Pointer;

public class NDMSmufsBioDevice extends NDMDevice {
	protected Pointer pConnectParam = null;
	protected Pointer pCaptureParam = null;
	protected String mac;
	protected String displayName;
	protected String id;
	protected String serialNumber;
	protected volatile boolean isCapturing;
	protected volatile boolean cancelCapturing;
	protected Object captureEvent = new Object();
	protected SmufsBTDevice device;

	public NDMSmufsBioDevice() {
		serialNumber = "";
	}
}
