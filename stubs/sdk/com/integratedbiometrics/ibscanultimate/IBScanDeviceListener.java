/*
 * Stand-in for the IBScanUltimate SDK's IBScanDeviceListener: the events of an acquisition on an
 * IBScanDevice that NDMIntegratedBiometrics listens to.
 */
package com.integratedbiometrics.ibscanultimate;

/**
 * Callbacks, each passed the IBScanDevice concerned, for key presses, preview and result images,
 * finger quality and count, platen state, warnings, lost communication and acquisition start and
 * end.
 */
public interface IBScanDeviceListener {
	void devicePressedKeyButtons(IBScanDevice device, int pressedButtons);

	void deviceImagePreviewAvailable(IBScanDevice device, IBScanDevice.ImageData image);

	void deviceImageResultExtendedAvailable(IBScanDevice device, IBScanException result, IBScanDevice.ImageData image,
			IBScanDevice.ImageType imageType, int detectedFingerCount, IBScanDevice.ImageData[] segmentImageArray,
			IBScanDevice.SegmentPosition[] segmentPositionArray);

	void deviceImageResultAvailable(IBScanDevice device, IBScanDevice.ImageData image, IBScanDevice.ImageType imageType,
			IBScanDevice.ImageData[] segmentImageArray);

	void deviceFingerQualityChanged(IBScanDevice device, IBScanDevice.FingerQualityState[] fingerQualityArray);

	void deviceFingerCountChanged(IBScanDevice device, IBScanDevice.FingerCountState fingerCountState);

	void devicePlatenStateChanged(IBScanDevice device, IBScanDevice.PlatenState state);

	void deviceWarningReceived(IBScanDevice device, IBScanException warning);

	void deviceCommunicationBroken(IBScanDevice device);

	void deviceAcquisitionBegun(IBScanDevice device, IBScanDevice.ImageType imageType);

	void deviceAcquisitionCompleted(IBScanDevice device, IBScanDevice.ImageType imageType);
}
