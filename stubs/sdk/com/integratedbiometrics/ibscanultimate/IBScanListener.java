/*
 * Stand-in for the IBScanUltimate SDK's IBScanListener: the events of IBScan (device list and the
 * asynchronous open) that NDMIntegratedBiometrics listens to.
 */
package com.integratedbiometrics.ibscanultimate;

public interface IBScanListener {
	void scanDeviceAttached(int deviceIndex);

	void scanDeviceCountChanged(int deviceCount);

	void scanDeviceInitProgress(int deviceIndex, int progressValue);

	void scanDeviceOpenComplete(int deviceIndex, IBScanDevice openedDevice, IBScanException result);

	void scanDevicePermissionGranted(int deviceIndex, boolean granted);

	void scanDeviceDetached(int deviceIndex);
}
