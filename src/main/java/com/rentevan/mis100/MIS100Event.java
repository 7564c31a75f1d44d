/*
 * Callbacks for device attach or detach, the permission result, and live preview images.
 */
package com.rentevan.mis100;

public interface MIS100Event
{	
	public void OnDeviceAttached(int vid, int pid, boolean hasPermission);
	public void OnDeviceDetached();
	public void OnMIS100AutoCaptureCallback(int errorcode, int quality, byte[] bmpimageData);
	public void OnHostCheckFailed(String err);
}
