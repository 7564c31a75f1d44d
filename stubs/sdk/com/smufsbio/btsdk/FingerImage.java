/*
 * Stand-in for the Smufsbio Bluetooth SDK's finger image (the vendor SDK is not available):
 * written from its callers in this project. The image is computed by SmufsBTDevice.
 */
package com.smufsbio.btsdk;

import android.graphics.Bitmap;

public class FingerImage {

	public enum ImageCaptureStatus {
		IMAGE_CAPTURED,
		FINGERIMAGE_TIMEDOUT
	}

	public final ImageCaptureStatus capture_Status;
	private final Bitmap bitmap;

	FingerImage(ImageCaptureStatus status, Bitmap bitmap) {
		this.capture_Status = status;
		this.bitmap = bitmap;
	}

	public Bitmap getBitmapImage() {
		return bitmap;
	}
}
