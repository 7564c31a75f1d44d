/*
 * Defines what a device plug-in must answer to its host, one method per slot, and wraps the host's
 * native callbacks so plug-in code can call them with Java objects. Each wrapper keeps a callback
 * that may be null: when it is null, the call does nothing or hands back the status it was given.
 * Otherwise it passes the device's native handle and the objects' handles to the host, and sends
 * the returned code through NResult.check. Both preview wrappers share answer, which gives the
 * host the current status in an in-out int and reads back the host's choice.
 */
package com.pelnenor.devices.impl;

import android.graphics.RectF;

import com.pelnenor.beans.NParameterDescriptor;
import com.pelnenor.beans.NPropertyDescriptor;
import com.pelnenor.biometrics.NBiometricStatus;
import com.pelnenor.biometrics.NBiometricType;
import com.pelnenor.biometrics.NEAttributes;
import com.pelnenor.biometrics.NEPosition;
import com.pelnenor.biometrics.NFAttributes;
import com.pelnenor.biometrics.NFImpressionType;
import com.pelnenor.biometrics.NFPosition;
import com.pelnenor.devices.NCameraStatus;
import com.pelnenor.devices.NDeviceType;
import com.pelnenor.images.NImage;
import com.pelnenor.io.NMemoryStream;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NCallback;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.media.NMediaFormat;
import com.pelnenor.media.NMediaType;
import com.pelnenor.media.NVideoFormat;
import com.pelnenor.sound.NSoundBuffer;
import com.pelnenor.util.NPropertyBag;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.util.AbstractMap;
import java.util.EnumSet;
import java.util.function.ToIntFunction;

/**
 * What a device plug-in does for its host, one method per slot of its interface table. The host's
 * callbacks that a capture calls arrive as native function pointers, wrapped for Java.
 */
public interface NDMInterfaceV1 {

	/**
	 * The host's answer is a result code, which the wrapper below checks.
	 */
	interface NDMIsCaptureDeviceCapturingChangedProc extends NCallback {
		int invoke(Pointer pDevice, Pointer pParam);
	}

	/**
	 * The stream, format and property bag cross as native object handles, not as Java objects.
	 */
	interface NDMCameraStillCapturedProc extends NCallback {
		int invoke(Pointer pDevice, HNObject hStream, HNObject hFormat, HNObject hProperties, Pointer pParam);
	}

	/**
	 * The status comes twice: by value in status, and as the starting value of rStatus, which the
	 * host may overwrite.
	 */
	interface NDMPreviewFScannerProc extends NCallback {
		int invoke(Pointer pDevice, HNObject hCaptureInfo, HNObject hImage, int status, IntByReference rStatus, Pointer pParam);
	}

	/**
	 * Same parameters as the finger-scanner preview, but a type of its own for iris captures.
	 */
	interface NDMPreviewIrisScannerProc extends NCallback {
		int invoke(Pointer pDevice, HNObject hCaptureInfo, HNObject hImage, int status, IntByReference rStatus, Pointer pParam);
	}

	/**
	 * Tells the host that a device started or stopped capturing.
	 */
	final class CaptureDeviceIsCapturingChanged {
		/**
		 * Null when the host gave no callback; isCapturingChanged then does nothing.
		 */
		private final NDMIsCaptureDeviceCapturingChangedProc proc;

		public CaptureDeviceIsCapturingChanged(NDMIsCaptureDeviceCapturingChangedProc proc) {
			this.proc = proc;
		}

		public void isCapturingChanged(NDMDevice device, Pointer pParam) {
			if (proc != null) {
				// The host gets the device's handle, which NDMDevice.fromHandle maps back to the
				// device.
				NResult.check(proc.invoke(device.getHandle(), pParam));
			}
		}
	}

	/**
	 * Hands the host a still picture and its properties.
	 */
	final class CameraStillCaptured {
		/**
		 * Null when the host gave no callback; stillCaptured then does nothing.
		 */
		private final NDMCameraStillCapturedProc proc;

		public CameraStillCaptured(NDMCameraStillCapturedProc proc) {
			this.proc = proc;
		}

		public void stillCaptured(NDMDevice device, NMemoryStream stream, NMediaFormat format, NPropertyBag properties, Pointer pParam) {
			if (proc != null) {
				// NObject.toHandle turns each Java object into the handle the native callback
				// expects.
				NResult.check(proc.invoke(device.getHandle(), NObject.toHandle(stream), NObject.toHandle(format), NObject.toHandle(properties), pParam));
			}
		}
	}

	/**
	 * Shows the host a capture's frame and status; the host answers with the status to go on with.
	 */
	final class FScannerPreview {
		/**
		 * With no callback, preview hands back the status it was given unchanged.
		 */
		private final NDMPreviewFScannerProc proc;

		public FScannerPreview(NDMPreviewFScannerProc proc) {
			this.proc = proc;
		}

		public NBiometricStatus preview(NDMDevice device, NObject captureInfo, NImage image, NBiometricStatus status, Pointer pParam) {
			// For example, a status passed in comes back as the same value if the host leaves
			// rStatus untouched, or as whatever status the host wrote there.
			return proc == null ? status : answer(status, rStatus -> proc.invoke(device.getHandle(), NObject.toHandle(captureInfo),
					NObject.toHandle(image), status.getValue(), rStatus, pParam));
		}
	}

	/**
	 * Iris counterpart of FScannerPreview, with the same answer logic and the same pass-through of
	 * status when there is no callback.
	 */
	final class IrisScannerPreview {
		private final NDMPreviewIrisScannerProc proc;

		public IrisScannerPreview(NDMPreviewIrisScannerProc proc) {
			this.proc = proc;
		}

		public NBiometricStatus preview(NDMDevice device, NObject captureInfo, NImage image, NBiometricStatus status, Pointer pParam) {
			return proc == null ? status : answer(status, rStatus -> proc.invoke(device.getHandle(), NObject.toHandle(captureInfo),
					NObject.toHandle(image), status.getValue(), rStatus, pParam));
		}
	}

	/**
	 * The status that the host's preview answers, given in and out through rStatus.
	 */
	private static NBiometricStatus answer(NBiometricStatus status, ToIntFunction<IntByReference> preview) {
		// Seeding rStatus with the current status means a host that writes nothing leaves the
		// status as it was.
		IntByReference rStatus = new IntByReference(status.getValue());
		// The result is checked before rStatus is read, so if the check throws, no status is
		// returned.
		NResult.check(preview.applyAsInt(rStatus));
		// Maps the int the host left back to its enum value.
		return NBiometricStatus.get(rStatus.getValue());
	}

	/**
	 * The base class's default getDeviceType returns this set for any device.
	 */
	EnumSet<NDeviceType> getSupportedDeviceTypes();

	void updateDeviceList();

	boolean canUse(Pointer pOtherPlugin);

	void deviceAdded(Pointer pDevice, Pointer pPlugin, Pointer pParam);

	void deviceLost(Pointer pDevice, Pointer pPlugin, Pointer pParam);

	void deviceRemoved(Pointer pDevice, Pointer pPlugin, Pointer pParam);

	EnumSet<NDeviceType> getDeviceType(Pointer pDevice);

	/**
	 * The pair of pointers describes a device's parent; the base class answers null.
	 */
	AbstractMap.SimpleEntry<Pointer, Pointer> getDeviceParent(Pointer pDevice);

	String getDeviceId(Pointer pDevice);

	String getDeviceDisplayName(Pointer pDevice);

	String getDeviceMake(Pointer pDevice);

	String getDeviceModel(Pointer pDevice);

	String getDeviceSerialNumber(Pointer pDevice);

	void startCaptureDeviceCapturing(Pointer pDevice, CaptureDeviceIsCapturingChanged isCapturingChanged, Pointer pParam);

	NImage getCameraFrame(Pointer pDevice, Pointer pParam);

	void stopCaptureDeviceCapturing(Pointer pDevice, Pointer pParam);

	boolean isCaptureDeviceCapturing(Pointer pDevice, Pointer pParam);

	EnumSet<NBiometricType> getBiometricDeviceBiometricType(Pointer pDevice);

	int getBiometricDeviceVendorId(Pointer pDevice);

	int getBiometricDeviceProductId(Pointer pDevice);

	boolean isBiometricDeviceSpoofDetectionSupported(Pointer pDevice);

	boolean getBiometricDeviceSpoofDetection(Pointer pDevice);

	void setBiometricDeviceSpoofDetection(Pointer pDevice, boolean value, Pointer pParam);

	void cancelBiometricDevice(Pointer pDevice, Pointer pParam);

	NFImpressionType[] getFScannerSupportedImpressionTypes(Pointer pDevice);

	NFPosition[] getFScannerSupportedPositions(Pointer pDevice);

	/**
	 * Images and imagesLength are given separately; the preview wrapper lets the host see frames
	 * and change the status while the capture runs.
	 */
	NBiometricStatus captureFScanner(Pointer pDevice, NObject captureInfo, NFImpressionType impressionType, NFPosition position,
			NFPosition[] arMissingPositions, boolean automatic, int timeoutMilliseconds, NFAttributes[] objects, NImage[] images,
			int imagesLength, FScannerPreview preview, Pointer pParam);

	NEPosition[] getIrisScannerSupportedPositions(Pointer pDevice);

	/**
	 * Unlike the finger-scanner capture, this one also reports a count through rImageCount.
	 */
	NBiometricStatus captureIrisScanner(Pointer pDevice, NObject captureInfo, NEPosition position, NEPosition[] arMissingPositions,
			boolean automatic, int timeoutMilliseconds, NEAttributes[] objects, NImage[] images, int imagesLength,
			IntByReference rImageCount, IrisScannerPreview preview, Pointer pParam);

	NMediaType getCaptureDeviceMediaType(Pointer pDevice);

	NMediaFormat[] getCaptureDeviceFormats(Pointer pDevice);

	NMediaFormat getCaptureDeviceCurrentFormat(Pointer pDevice);

	void setCaptureDeviceCurrentFormat(Pointer pDevice, NMediaFormat format, Pointer pParam);

	NSoundBuffer getMicrophoneSoundSample(Pointer pDevice, Pointer pParam);

	void startBiometricDeviceSequence(Pointer pDevice, Pointer pParam);

	void endBiometricDeviceSequence(Pointer pDevice, Pointer pParam);

	boolean isConnectToDeviceSupported();

	NParameterDescriptor[] getConnectToDeviceParameters();

	/**
	 * Only slot that declares a checked exception; it returns the new device rather than a status.
	 */
	NDMDevice connectToDevice(NPropertyBag parameters, Pointer pParam) throws Exception;

	void disconnectFromDevice(Pointer pDevice, Pointer pParam);

	NPropertyDescriptor[] getDeviceProperties(Pointer pDevice);

	void devicePropertyChanged(Pointer pDevice, Pointer pPlugin, String propertyName, Pointer pParam);

	boolean isCameraFocusSupported(Pointer pDevice);

	boolean isCameraFocusRegionSupported(Pointer pDevice);

	RectF getCameraFocusRegion(Pointer pDevice);

	void setCameraFocusRegion(Pointer pDevice, RectF region, Pointer pParam);

	void resetCameraFocus(Pointer pDevice, Pointer pParam);

	NCameraStatus focusCamera(Pointer pDevice, Pointer pParam);

	boolean isCameraStillCaptureSupported(Pointer pDevice);

	NVideoFormat[] getCameraStillFormats(Pointer pDevice);

	NVideoFormat getCameraCurrentStillFormat(Pointer pDevice);

	void setCameraCurrentStillFormat(Pointer pDevice, NVideoFormat format, Pointer pParam);

	/**
	 * Takes both the capturing-changed and the still-captured callbacks, so one call wires both
	 * notices for a camera.
	 */
	void startCameraCapturing(Pointer pDevice, CaptureDeviceIsCapturingChanged isCapturingChanged, CameraStillCaptured stillCaptured, Pointer pParam);

	NCameraStatus captureCameraStill(Pointer pDevice, Pointer pParam);

}
