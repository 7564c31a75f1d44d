package com.pelnenor.devices;

import com.pelnenor.biometrics.NBiometricStatus;
import com.pelnenor.biometrics.NEAttributes;
import com.pelnenor.biometrics.NEPosition;
import com.pelnenor.biometrics.NFAttributes;
import com.pelnenor.biometrics.NFImpressionType;
import com.pelnenor.biometrics.NFPosition;
import com.pelnenor.devices.impl.NDMInterfaceV1;
import com.pelnenor.images.NImage;
import com.pelnenor.io.NMemoryStream;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NCallback;
import com.pelnenor.jna.NObjectArray;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.media.NMediaFormat;
import com.pelnenor.util.NPropertyBag;
import com.sun.jna.Function;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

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

	/**
	 * Calls a capture slot (the arguments before the image slots, then the host's own) while the
	 * device counts as capturing for cancelLater, and reads the status, the image count and the
	 * images that the plug-in wrote.
	 */
	private static Capture capture(NDevice device, Pointer slot, Capture capture, NObject[] objects, int imagesLength, NCallback preview,
			Object... arguments) {
		Memory arhImages = new Memory((long) Native.POINTER_SIZE * imagesLength);
		arhImages.clear();
		IntByReference rImageCount = new IntByReference(-1);
		IntByReference rStatus = new IntByReference();
		Object[] all = Arrays.copyOf(arguments, arguments.length + 6);
		System.arraycopy(new Object[] {arhImages, imagesLength, rImageCount, rStatus, preview, PARAM}, 0, all, arguments.length, 6);
		CAPTURING.merge(device, 1, Integer::sum);
		try {
			call(device, slot, all);
		} finally {
			CAPTURING.computeIfPresent(device, (d, n) -> n == 1 ? null : n - 1);
			NObject.disposeArray(objects);
		}
		capture.status = NBiometricStatus.get(rStatus.getValue());
		capture.images = images(arhImages, imagesLength);
		capture.imageCount = rImageCount.getValue();
		return capture;
	}

	public static Capture captureFinger(NDevice device, NFImpressionType impressionType, NFPosition position, NFPosition[] fingers, int timeoutMilliseconds) {
		final Capture capture = new Capture();
		capture.deadline = System.currentTimeMillis() + timeoutMilliseconds;
		NFAttributes[] objects = new NFAttributes[fingers.length];
		for (int i = 0; i < fingers.length; i++) {
			objects[i] = new NFAttributes(fingers[i]);
		}
		NDMInterfaceV1.NDMPreviewFScannerProc preview = new NDMInterfaceV1.NDMPreviewFScannerProc() {
			public int invoke(Pointer pDevice, HNObject hCaptureInfo, HNObject hImage, int status, IntByReference rStatus, Pointer pParam) {
				rStatus.setValue(answer(capture, hImage, NBiometricStatus.get(status)).getValue());
				return 0;
			}
		};
		return capture(device, NDevices.getSlots(device).table.pCaptureFScannerProc, capture, objects, Math.max(fingers.length, 1), preview,
				capture.info.getHandle(), impressionType.getValue(), position.getValue(), null, 0, true, timeoutMilliseconds, handles(objects),
				objects.length);
	}

	public static Capture captureIris(NDevice device, NEPosition position, int timeoutMilliseconds) {
		return captureIris(device, position, timeoutMilliseconds, new Capture());
	}

	/**
	 * Fills the given capture, whose previews another thread may watch while the capture runs.
	 */
	public static Capture captureIris(NDevice device, NEPosition position, int timeoutMilliseconds, final Capture capture) {
		capture.deadline = System.currentTimeMillis() + timeoutMilliseconds;
		NEAttributes[] objects = {new NEAttributes()};
		NDMInterfaceV1.NDMPreviewIrisScannerProc preview = new NDMInterfaceV1.NDMPreviewIrisScannerProc() {
			public int invoke(Pointer pDevice, HNObject hCaptureInfo, HNObject hImage, int status, IntByReference rStatus, Pointer pParam) {
				rStatus.setValue(answer(capture, hImage, NBiometricStatus.get(status)).getValue());
				return 0;
			}
		};
		return capture(device, NDevices.getSlots(device).table.pCaptureIrisScannerProc, capture, objects, 1, preview,
				capture.info.getHandle(), position.getValue(), null, 0, true, timeoutMilliseconds, handles(objects), objects.length);
	}

	/**
	 * Cancels the device's capture from this thread, as another thread of the host does.
	 */
	public static void cancel(NDevice device) {
		call(device, NDevices.getSlots(device).table.pCancelBiometricDeviceProc, PARAM);
	}

	/**
	 * Calls a slot of the device's table with its device pointer first; a failed call throws the
	 * plug-in's error.
	 */
	public static void call(NDevice device, Pointer slot, Object... args) {
		Object[] all = new Object[args.length + 1];
		all[0] = NDevices.getSlots(device).pDevice;
		System.arraycopy(args, 0, all, 1, args.length);
		NResult.check(Function.getFunction(slot).invokeInt(all));
	}

	/**
	 * The host's side of a capturing camera: it counts the capturing-changed notices and keeps the
	 * last still with its "Transform".
	 */
	public static final class Camera {
		public final AtomicInteger notices = new AtomicInteger();
		public volatile byte[] still;
		public volatile Object transform;

		public final NDMInterfaceV1.NDMIsCaptureDeviceCapturingChangedProc changed = new NDMInterfaceV1.NDMIsCaptureDeviceCapturingChangedProc() {
			public int invoke(Pointer pDevice, Pointer pParam) {
				notices.incrementAndGet();
				return 0;
			}
		};

		public final NDMInterfaceV1.NDMCameraStillCapturedProc stillCaptured = new NDMInterfaceV1.NDMCameraStillCapturedProc() {
			public int invoke(Pointer pDevice, HNObject hStream, HNObject hFormat, HNObject hProperties, Pointer pParam) {
				still = NObject.fromHandle(hStream, false, false, NMemoryStream.class).toByteArray();
				transform = NObject.fromHandle(hProperties, false, false, NPropertyBag.class).get("Transform");
				return 0;
			}
		};
	}

	public static NImage frame(NDevice camera) {
		HNObjectByReference rhImage = new HNObjectByReference();
		call(camera, NDevices.getSlots(camera).table.pGetCameraFrameProc, rhImage, PARAM);
		return NObject.fromHandle(rhImage.getValue(), NImage.class);
	}

	/**
	 * The formats that a formats slot hands over.
	 */
	public static <T extends NMediaFormat> T[] formats(NDevice device, Pointer slot, Class<T> cls) {
		PointerByReference rArray = new PointerByReference();
		IntByReference rCount = new IntByReference();
		call(device, slot, rArray, rCount);
		return new NObjectArray<T>(cls, rArray.getValue(), rCount.getValue()).getObjectArray();
	}

	/**
	 * The format that a current-format slot hands over.
	 */
	public static <T extends NMediaFormat> T format(NDevice device, Pointer slot, Class<T> cls) {
		HNObjectByReference rhFormat = new HNObjectByReference();
		call(device, slot, rhFormat);
		return NObject.fromHandle(rhFormat.getValue(), cls);
	}

	/**
	 * The status of a focus or still slot.
	 */
	public static NCameraStatus status(NDevice camera, Pointer slot) {
		IntByReference rStatus = new IntByReference();
		call(camera, slot, rStatus, PARAM);
		return NCameraStatus.get(rStatus.getValue());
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
