/*
 * Shared state and default behaviour for capture devices. Subclasses supply the display name,
 * start and stop capture, and format handling. The class keeps the media type, a capturing flag,
 * native pointer parameters and two callbacks, and capturingChanged forwards to the registered
 * callback with the stored capture pointer. Frame and sound-sample getters throw unless
 * overridden, while focus and still-capture members return null or do nothing.
 */
package com.pelnenor.devices.media;

import android.graphics.RectF;

import com.pelnenor.devices.NCameraStatus;
import com.pelnenor.devices.impl.NDMDevice;
import com.pelnenor.devices.impl.NDMInterfaceV1;
import com.pelnenor.images.NImage;
import com.pelnenor.lang.NError;
import com.pelnenor.lang.NResult;
import com.pelnenor.media.NMediaFormat;
import com.pelnenor.media.NMediaType;
import com.pelnenor.media.NVideoFormat;
import com.pelnenor.sound.NSoundBuffer;
import com.sun.jna.Pointer;

/**
 * Base class for media devices. pCaptureParam records the caller that started capture, and NDMMedia
 * compares it on calls that change or read capture state; pConnectParam records the caller that
 * connected the device.
 */
abstract class NDMMediaDevice extends NDMDevice {

	private static final String NDM_MEDIA_MAKE = "Media";

	/**
	 * Records the throwable as the last error through NError.setLast and passes the value that
	 * returns to NResult.check.
	 */
	public static void check(Throwable throwable) {
		NResult.check(NError.setLast(throwable));
	}

	protected Pointer pCaptureParam = null;
	protected Pointer pConnectParam = null;
	protected NMediaType mediaType;
	protected boolean isDisconnectable;
	/**
	 * Volatile so a value written by setCapturing on one thread is seen by isCapturing on another;
	 * capturingChanged only notifies and never changes it.
	 */
	private volatile boolean isCapturing;
	protected NDMInterfaceV1.CaptureDeviceIsCapturingChanged capturingChangedCallback = null;
	protected NDMInterfaceV1.CameraStillCaptured stillCapturedCallback = null;

	NDMMediaDevice(NMediaType mediaType) {
		this.mediaType = mediaType;
	}

	@Override
	protected void dispose(boolean disposing) {
		// Pointers and callbacks are cleared before the parent disposes, so no callback can fire
		// on a disposed device.
		pCaptureParam = null;
		pConnectParam = null;
		capturingChangedCallback = null;
		stillCapturedCallback = null;
		super.dispose(disposing);
	}

	public abstract String getDisplayName();

	public abstract void startCapturing();

	public abstract void stopCapturing();

	public abstract NMediaFormat[] getFormats();

	public abstract NMediaFormat getCurrentFormat();

	public abstract void setFormat(NMediaFormat format);

	/**
	 * Does nothing when no callback is registered; the device itself and the stored capture
	 * pointer are passed on unchanged.
	 */
	public void capturingChanged() {
		if (capturingChangedCallback != null) {
			capturingChangedCallback.isCapturingChanged(this, pCaptureParam);
		}
	}

	public NImage getCameraFrame() {
		throw new UnsupportedOperationException();
	}

	public NSoundBuffer getMicrophoneSoundSample() {
		throw new UnsupportedOperationException();
	}

	public NMediaType getMediaType() {
		return mediaType;
	}

	public boolean isCapturing() {
		return isCapturing;
	}

	public void setCapturing(boolean isCapturing) {
		this.isCapturing = isCapturing;
	}

	public String getMake() {
		return NDM_MEDIA_MAKE;
	}

	/**
	 * The id is the display name, so two devices with the same name report the same id.
	 */
	public String getId() {
		return getDisplayName();
	}

	public boolean isFocusSupported() {
		return false;
	}

	public boolean isFocusRegionSupported() {
		return false;
	}

	public RectF getFocusRegion() {
		return null;
	}

	public void setFocusRegion(RectF value) {
	}

	public void resetFocus() {
	}

	public NCameraStatus focusCamera() {
		return null;
	}

	public NVideoFormat[] getCameraStillFormats() {
		return null;
	}

	public NVideoFormat getCameraCurrentStillFormat() {
		return null;
	}

	public void setCameraCurrentStillFormat(NVideoFormat format) {
	}

	public NCameraStatus captureCameraStill() {
		return null;
	}
}
