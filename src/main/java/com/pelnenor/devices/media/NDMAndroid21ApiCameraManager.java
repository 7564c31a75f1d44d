package com.pelnenor.devices.media;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;

import com.pelnenor.lang.NCore;

/**
 * Lists the cameras of the system's camera2 CameraManager for NDMMedia when the
 * "use-camera2-api" preference is set.
 */
final class NDMAndroid21ApiCameraManager {

	private NDMAndroid21ApiCameraManager() {
	}

	static CameraManager getManager() {
		return NCore.getContext().getSystemService(CameraManager.class);
	}

	/**
	 * The ids of the system's cameras; an access failure is stored as the last error and thrown.
	 */
	public static String[] getCameraIdList() {
		try {
			return getManager().getCameraIdList();
		} catch (CameraAccessException e) {
			NDMMediaDevice.check(e);
			return new String[0];
		}
	}
}
