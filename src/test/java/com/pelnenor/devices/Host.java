package com.pelnenor.devices;

import com.pelnenor.biometrics.NBiometricStatus;
import com.pelnenor.biometrics.NEAttributes;
import com.pelnenor.biometrics.NEPosition;
import com.pelnenor.biometrics.NFAttributes;
import com.pelnenor.biometrics.NFImpressionType;
import com.pelnenor.biometrics.NFPosition;
import com.pelnenor.devices.impl.NDMInterfaceV1;
import com.pelnenor.images.NImage;
import com.pelnenor.jna.HNObject;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.util.NPropertyBag;
import com.sun.jna.Function;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The host's part of a capture, as the native host does it: it calls the device's capture slot in
 * its plug-in's table and answers the plug-in's previews.
 */
public final class Host {

	/**
	 * Names this host to the plug-ins as the caller of a capture and of its cancel.
	 */
	public static final Pointer PARAM = new Memory(8);

	/**
	 * The devices whose capture slot this host is in now, with how many calls are in it.
	 */
	private static final Map<NDevice, Integer> CAPTURING = new ConcurrentHashMap<NDevice, Integer>();

	public static final class Capture {
		public NBiometricStatus status;
		public NImage[] images;
		public int imageCount = -1;
		public final List<NBiometricStatus> previews = new CopyOnWriteArrayList<NBiometricStatus>();
		public final NPropertyBag info = new NPropertyBag();
		long deadline;
	}

	private Host() {
	}

	/**
	 * A preview's answer: a final status as it came, TIMEOUT once the capture's time is up, OK when
	 * the capture asks for detection and the frame holds a finger, otherwise the status as it came.
	 */
	static NBiometricStatus answer(Capture capture, HNObject hImage, NBiometricStatus status) {
		capture.previews.add(status);
		if (status.isFinal()) {
			return status;
		}
		if (System.currentTimeMillis() > capture.deadline) {
			return NBiometricStatus.TIMEOUT;
		}
		NImage image = NObject.fromHandle(hImage, false, false, NImage.class);
		if (Boolean.TRUE.equals(capture.info.getProperty("Fingers.PerformDetection")) && image != null && !isUniform(image)) {
			return NBiometricStatus.OK;
		}
		return status;
	}

	private static boolean isUniform(NImage image) {
		ByteBuffer pixels = image.getPixels();
		byte first = pixels.get(0);
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth() * image.getPixelFormat().getBytesPerPixel(); x++) {
				if (pixels.get(y * image.getStride() + x) != first) {
					return false;
				}
			}
		}
		return true;
	}

	private static Pointer handles(NObject[] objects) {
		Memory array = new Memory((long) Native.POINTER_SIZE * Math.max(objects.length, 1));
		array.clear();
		for (int i = 0; i < objects.length; i++) {
			array.setPointer((long) i * Native.POINTER_SIZE, objects[i].getHandle().getPointer());
		}
		return array;
	}

	private static NImage[] images(Pointer array, int length) {
		NImage[] images = new NImage[length];
		for (int i = 0; i < length; i++) {
			Pointer p = array.getPointer((long) i * Native.POINTER_SIZE);
			images[i] = p == null ? null : NObject.fromHandle(new HNObject(p), NImage.class);
		}
		return images;
	}

	public static Capture captureFinger(NDevice device, NFImpressionType impressionType, NFPosition position, NFPosition[] fingers, int timeoutMilliseconds) {
		NDevices.Slots slots = NDevices.getSlots(device);
		final Capture capture = new Capture();
		capture.deadline = System.currentTimeMillis() + timeoutMilliseconds;
		NFAttributes[] objects = new NFAttributes[fingers.length];
		for (int i = 0; i < fingers.length; i++) {
			objects[i] = new NFAttributes(fingers[i]);
		}
		int imagesLength = Math.max(fingers.length, 1);
		Memory arhImages = new Memory((long) Native.POINTER_SIZE * imagesLength);
		arhImages.clear();
		IntByReference rImageCount = new IntByReference(-1);
		IntByReference rStatus = new IntByReference();
		NDMInterfaceV1.NDMPreviewFScannerProc preview = new NDMInterfaceV1.NDMPreviewFScannerProc() {
			public int invoke(Pointer pDevice, HNObject hCaptureInfo, HNObject hImage, int status, IntByReference rStatus, Pointer pParam) {
				rStatus.setValue(answer(capture, hImage, NBiometricStatus.get(status)).getValue());
				return 0;
			}
		};
		CAPTURING.merge(device, 1, Integer::sum);
		try {
			NResult.check(Function.getFunction(slots.table.pCaptureFScannerProc).invokeInt(new Object[] {slots.pDevice, capture.info.getHandle(),
					impressionType.getValue(), position.getValue(), null, 0, true, timeoutMilliseconds, handles(objects), objects.length,
					arhImages, imagesLength, rImageCount, rStatus, preview, PARAM}));
		} finally {
			CAPTURING.computeIfPresent(device, (d, n) -> n == 1 ? null : n - 1);
			NObject.disposeArray(objects);
		}
		capture.status = NBiometricStatus.get(rStatus.getValue());
		capture.images = images(arhImages, imagesLength);
		capture.imageCount = rImageCount.getValue();
		return capture;
	}

	public static Capture captureIris(NDevice device, NEPosition position, int timeoutMilliseconds) {
		return captureIris(device, position, timeoutMilliseconds, new Capture());
	}

	/**
	 * Fills the given capture, whose previews another thread may watch while the capture runs.
	 */
	public static Capture captureIris(NDevice device, NEPosition position, int timeoutMilliseconds, final Capture capture) {
		NDevices.Slots slots = NDevices.getSlots(device);
		capture.deadline = System.currentTimeMillis() + timeoutMilliseconds;
		NEAttributes[] objects = {new NEAttributes(position)};
		Memory arhImages = new Memory(Native.POINTER_SIZE);
		arhImages.clear();
		IntByReference rImageCount = new IntByReference(-1);
		IntByReference rStatus = new IntByReference();
		NDMInterfaceV1.NDMPreviewIrisScannerProc preview = new NDMInterfaceV1.NDMPreviewIrisScannerProc() {
			public int invoke(Pointer pDevice, HNObject hCaptureInfo, HNObject hImage, int status, IntByReference rStatus, Pointer pParam) {
				rStatus.setValue(answer(capture, hImage, NBiometricStatus.get(status)).getValue());
				return 0;
			}
		};
		CAPTURING.merge(device, 1, Integer::sum);
		try {
			NResult.check(Function.getFunction(slots.table.pCaptureIrisScannerProc).invokeInt(new Object[] {slots.pDevice, capture.info.getHandle(),
					position.getValue(), null, 0, true, timeoutMilliseconds, handles(objects), objects.length, arhImages, 1, rImageCount,
					rStatus, preview, PARAM}));
		} finally {
			CAPTURING.computeIfPresent(device, (d, n) -> n == 1 ? null : n - 1);
			NObject.disposeArray(objects);
		}
		capture.status = NBiometricStatus.get(rStatus.getValue());
		capture.images = images(arhImages, 1);
		capture.imageCount = rImageCount.getValue();
		return capture;
	}

	/**
	 * Cancels the device's capture from this thread, as another thread of the host does.
	 */
	public static void cancel(NDevice device) {
		NDevices.Slots slots = NDevices.getSlots(device);
		NResult.check(Function.getFunction(slots.table.pCancelBiometricDeviceProc).invokeInt(new Object[] {slots.pDevice, PARAM}));
	}

	/**
	 * Cancels the device's capture after the delay, from another thread: once the capture has
	 * started, and again until it has ended, so that a cancel that comes before the plug-in is
	 * capturing is not lost.
	 */
	public static Thread cancelLater(final NDevice device, final long delayMilliseconds) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(delayMilliseconds);
					long end = System.currentTimeMillis() + 30000;
					while (!CAPTURING.containsKey(device) && System.currentTimeMillis() < end) {
						Thread.sleep(10);
					}
					while (CAPTURING.containsKey(device)) {
						try {
							cancel(device);
						} catch (RuntimeException e) {
							// Not capturing yet: try again
						}
						Thread.sleep(50);
					}
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		thread.start();
		return thread;
	}

}
