/*
 * Connects one USB iris scanner model, recognized by vendor and product id, to the biometric
 * device framework as a single shared module instance. Plugging creates the permission broadcast
 * intent, loads the native scanner library and builds the device list from the attached USB
 * devices. A capture holds the device's monitor for its whole run. It obtains USB permission,
 * initializes the static scanner SDK object with a per-frame preview callback, runs the blocking
 * auto-capture on a worker thread, polls for the outcome, and tears the SDK object down in a
 * finally block. A cancel sets a flag that the polling loop reads, then blocks on the same monitor
 * until the capture has ended.
 */
package com.pelnenor.devices.irisscanners.mantra;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import com.rentevan.mis100.DeviceInfo;
import com.rentevan.mis100.IrisData;
import com.rentevan.mis100.MIS100;
import com.rentevan.mis100.MIS100Event;
import com.rentevan.mis100.mis100api;
import com.pelnenor.biometrics.NBiometricStatus;
import com.pelnenor.biometrics.NBiometricType;
import com.pelnenor.biometrics.NEAttributes;
import com.pelnenor.biometrics.NEPosition;
import com.pelnenor.devices.NDeviceType;
import com.pelnenor.devices.impl.NDMDevice;
import com.pelnenor.devices.impl.NDMInterfaceV1;
import com.pelnenor.devices.impl.NDMModuleV1Impl;
import com.pelnenor.images.NImage;
import com.pelnenor.lang.ExternalException;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NError;
import com.pelnenor.lang.NModule;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;

public final class NDMMantra extends NDMModuleV1Impl {

	private static final boolean DEBUG = false;

	/**
	 * Per-scanner state, found through NDMDevice.fromHandle. The capturing thread, the worker
	 * thread and a cancelling thread share its fields.
	 */
	private final class NDMMantraDevice extends NDMDevice {

		/**
		 * USB device id from UsbManager; device-list refreshes use it to match a scanner to its
		 * existing object.
		 */
		private final int deviceId;
		/**
		 * Set by cancel and read by the capture polling loop, so it is volatile.
		 */
		private volatile boolean cancelCapturing;
		/**
		 * Monitor held by captureIrisScanner for a whole capture; cancel blocks on it until that
		 * capture ends.
		 */
		private Object captureEvent;
		/**
		 * Caller token of the running capture; a cancel acts only when its token equals this one.
		 */
		private Pointer pCaptureParam;
		private NImage image;
		/**
		 * Written by the worker thread and polled by the capturing thread; OBJECT_NOT_FOUND while
		 * a capture is running.
		 */
		private volatile NBiometricStatus status;
		/**
		 * Empty until the first successful SDK initialization reads it from the scanner, so it
		 * reads as empty before any capture.
		 */
		private String serialNumber;

		NDMMantraDevice(int deviceId) {
			this.deviceId = deviceId;
			this.captureEvent = new Object();
			this.serialNumber = "";
		}
	}

	private static final String TAG = NDMMantra.class.getSimpleName();

	private static final String ACTION_USB_PERMISSION = NDMMantra.class.getName() + ".USB_PERMISSION";
	private static final String MODULE_NAME = "NdmMantra";
	private static final String MODULE_COPYRIGHT_YEARS = "2020-2021";

	private static final int COMPONENT_VERSION_MAJOR = 12;
	private static final int COMPONENT_VERSION_MINOR = 2;
	private static final int MODULE_VERSION_BUILD = 0;
	private static final int MODULE_VERSION_REVISION = 0;
	private static final String PLUGIN_NAME = "Mantra";
	private static final String PLUGIN_COMPONENT_CATEGORY = "Iris Scanner";

	private static final String NDM_MANTRA_MAKE = "Mantra";
	private static final String NDM_MANTRA_MODEL = "MIS100V2";
	private static final float NDM_MANTRA_IMAGE_RESOLUTION = 500f;
	/**
	 * Passed to AutoCapture as the lowest quality the SDK should accept.
	 */
	private static final int NDM_MANTRA_MIN_QUALITY_ACCEPTED = 40;
	private static final int NDM_MANTRA_MIS100V2_VID = 11279;
	private static final int NDM_MANTRA_MIS100V2_PID = 8448;

	/**
	 * Singleton created lazily by moduleOf.
	 */
	private static NDMMantra instance;
	/**
	 * A single SDK object shared by all devices: each capture creates it and finishCapture
	 * disposes of it and sets it back to null.
	 */
	private static MIS100 mis100 = null;
	/**
	 * Makes captures exclusive across every device of this module and freezes the device list
	 * while one runs.
	 */
	private volatile boolean isCapturing = false;

	private static boolean isDeviceSupported(UsbDevice device) {
		return device.getVendorId() == NDM_MANTRA_MIS100V2_VID && device.getProductId() == NDM_MANTRA_MIS100V2_PID;
	}

	/**
	 * A result of 0 means success and is ignored. Any other code is turned into an error by
	 * setError and handed to NResult.check.
	 */
	private static void check(int result) {
		if (result != 0) {
			NResult.check(setError(result));
		}
	}

	/**
	 * Chooses the Throwable kind by the SDK error category and uses the SDK's own message for that
	 * code. Codes not listed fall back to an ExternalException that carries the raw code.
	 */
	private static int setError(int result) {
		String message = mis100.GetErrorMsg(result);
		Throwable th;
		switch (result) {
			case mis100api.MIS100_E_RSA_ENCRYPTION_FAILED:
			case mis100api.MIS100_E_AES_GCM_ENCRYPTION_FAILED:
			case mis100api.MIS100_E_INVALID_KEY:
			case mis100api.MIS100_E_NULL_TEMPLATE:
			case mis100api.MIS100_E_NULLPARAM:
			case mis100api.MIS100_E_INVALIDPARAM:
			case mis100api.MIS100_E_USB_ERROR_INVALID_PARAM:
				th = new IllegalArgumentException(message);
				break;
			case mis100api.MIS100_PID_XML_FAILED:
			case mis100api.MIS100_E_IMPROPER_OR_NO_FINGER_PLACEMENT:
			case mis100api.MIS100_E_LATENT_IRIS:
			case mis100api.MIS100_E_CAPTURING_STOPPED:
			case mis100api.MIS100_E_BAD_QUALITY:
			case mis100api.MIS100_E_LOAD_FIRMWARE_FAILED:
			case mis100api.MIS100_E_TIMEOUT:
			case mis100api.MIS100_E_SYNC_PROBLEM:
			case mis100api.MIS100_E_BAD_TEMPLATE:
			case mis100api.MIS100_E_BAD_VALUE:
			case mis100api.MIS100_E_BAD_FORMAT:
			case mis100api.MIS100_E_OTHER:
			case mis100api.MIS100_E_EXTRACTOR_INIT_FAILED:
			case mis100api.MIS100_E_NOT_GOOD_IMAGE:
			case mis100api.MIS100_E_BLANKIMAGE:
			case mis100api.MIS100_E_USB_ERROR_OTHER:
			case mis100api.MIS100_E_USB_LOAD_RAM_FAILED:
			case mis100api.MIS100_E_USB_CLAIM_INTERFACE_FAILED:
			case mis100api.MIS100_E_USB_OPEN_FAILED:
			case mis100api.MIS100_E_USB_ERROR_INTERRUPTED:
			case mis100api.MIS100_E_USB_ERROR_PIPE:
			case mis100api.MIS100_E_USB_ERROR_OVERFLOW:
			case mis100api.MIS100_E_USB_ERROR_TIMEOUT:
			case mis100api.MIS100_E_USB_ERROR_ACCESS:
				th = new Exception(message);
				break;
			case mis100api.MIS100_E_B64_ENCODE_FAILED:
			case mis100api.MIS100_E_PRIVATE_KEY_SIGN_FAILED:
			case mis100api.MIS100_E_SHA256_FAILED:
			case mis100api.MIS100_CANNOT_READ_PRIVATE_KEY:
			case mis100api.MIS100_E_CORRUPT_SERIAL:
			case mis100api.MIS100_E_EEPROM_DECRYPT_FAILED:
				th = new SecurityException(message);
				break;
			case mis100api.MIS100_E_CAPTURING_IN_PROCESS:
			case mis100api.MIS100_E_NOT_INITIALIZED:
			case mis100api.MIS100_E_NO_DEVICE:
			case mis100api.MIS100_E_UNKNOWN_SENSOR:
			case mis100api.MIS100_E_NOT_DEFINED:
			case mis100api.MIS100_E_BAD_LICENSE:
			case mis100api.MIS100_E_USB_ERROR_BUSY:
			case mis100api.MIS100_E_USB_ERROR_NOT_FOUND:
			case mis100api.MIS100_E_USB_ERROR_NO_DEVICE:
				th = new IllegalStateException(message);
				break;
			case mis100api.MIS100_E_EEPROM_DATA_FAILED:
			case mis100api.MIS100_E_EEPROM_READ_FAILED:
			case mis100api.MIS100_E_READ_ONLY:
			case mis100api.MIS100_E_FILE_IO:
			case mis100api.MIS100_E_USB_ERROR_IO:
				th = new IOException(message);
				break;
			case mis100api.MIS100_E_NOT_IMPLEMENTED:
			case mis100api.MIS100_E_USB_ERROR_NOT_SUPPORTED:
				th = new UnsupportedOperationException(message);
				break;
			case mis100api.MIS100_E_MEMORY:
			case mis100api.MIS100_E_USB_ERROR_NO_MEM:
				th = new OutOfMemoryError(message);
				break;
			default:
				th = new ExternalException(NError.N_E_EXTERNAL_ERROR, result, message, null);
				break;
		}
		// The error is recorded as the last error, and the value this returns is what check gives
		// to NResult.check.
		return NError.setLast(th);
	}

	private static boolean isUIThread() {
		return Looper.getMainLooper().getThread() == Thread.currentThread();
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized NModule moduleOf() {
		if (instance == null) {
			instance = new NDMMantra();
		}
		return instance.getModule();
	}

	private PendingIntent permissionIntent = null;
	/**
	 * Wakes the thread that requestPermission parks on permissionIntent's monitor once the
	 * permission dialog has been answered.
	 */
	private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_USB_PERMISSION.equals(action)) {
				synchronized (permissionIntent) {
					permissionIntent.notifyAll();
				}
			}
		}
	};

	private NDMMantra() {
	}

	/**
	 * Registers the receiver, then handles only the first supported scanner in the USB list. It
	 * asks for permission if needed, returns the resulting permission state, and throws if no
	 * supported scanner is attached. It needs plugInternal to have run, because permissionIntent
	 * is both the request intent and the lock.
	 */
	private boolean requestPermission() {
		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		// The permission answer is the app's own broadcast: from Android 13 the receiver is not exported, as
		// an app targeting Android 14 must say.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			NCore.getContext().registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			NCore.getContext().registerReceiver(usbReceiver, filter);
		}
		UsbManager usbManager = (UsbManager) NCore.getContext().getSystemService(Context.USB_SERVICE);
		try {
			HashMap<String, UsbDevice> usbDevs = usbManager.getDeviceList();
			for (UsbDevice device : usbDevs.values()) {
				if (isDeviceSupported(device)) {
					if (!usbManager.hasPermission(device)) {
						usbManager.requestPermission(device, permissionIntent);
						// Blocking the main thread would also block delivery of the broadcast, so
						// on that thread it does not wait and reports only the permission held at
						// that moment.
						if (!isUIThread()) {
							synchronized (permissionIntent) {
								try {
									permissionIntent.wait();
								} catch (InterruptedException e) {
									Log.w(TAG, "Thread was interrupted while waiting for device permission.", e);
								}
							}
						}
					}
					return usbManager.hasPermission(device);
				}
			}
			throw new IllegalStateException("No supported devices found.");
		} finally {
			// Runs on every exit, including the throw, so the receiver never stays registered
			// between captures.
			NCore.getContext().unregisterReceiver(usbReceiver);
		}
	}

	/**
	 * Only a running capture with a matching token is cancelled. Taking the monitor blocks this
	 * thread until the capture loop has seen the flag and released it, and only then is the flag
	 * cleared for the next capture.
	 */
	private void cancel(NDMMantraDevice device, Pointer pParam) {
		if (isCapturing && pParam.equals(device.pCaptureParam)) {
			device.cancelCapturing = true;
			synchronized (device.captureEvent) {
				device.cancelCapturing = false;
			}
		}
	}

	/**
	 * Releases the shared SDK object and clears isCapturing, which makes a new capture and a fresh
	 * device scan possible again.
	 */
	private void finishCapture(NDMMantraDevice device) {
		if (device == null) throw new NullPointerException("device");
		if (mis100 != null) {
			check(mis100.UnInit());
			mis100.Dispose();
		}
		isCapturing = false;
		mis100 = null;
	}

	/**
	 * Cancels any running capture for this device before the framework releases it.
	 */
	@Override
	protected void free(NDMDevice value) {
		if (value == null) throw new NullPointerException("value");
		NDMMantraDevice device = (NDMMantraDevice) value;
		cancel(device, device.pCaptureParam);
		device = null;
	}

	@Override
	protected void plugInternal(String directory) {
		if (NCore.getContext() == null) {
			throw new NullPointerException("Android context is not set. Use NCore.setContext()");
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			throw new UnsupportedOperationException("Android API Level is lower than minimum required API 19");
		}
		// FLAG_IMMUTABLE is added from API 23 up; older levels get no flags.
		permissionIntent = PendingIntent.getBroadcast(NCore.getContext(), 0, new Intent(ACTION_USB_PERMISSION), Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
		// The native library must be loaded before any SDK object is created in a capture.
		System.loadLibrary("MIS100R0V2");
		updateDeviceList();
	}

	@Override
	protected void unplugInternal() {
		permissionIntent = null;
	}

	@Override
	protected String getModuleName() {
		return MODULE_NAME;
	}

	@Override
	protected String getModuleCopyrightYears() {
		return MODULE_COPYRIGHT_YEARS;
	}

	@Override
	protected int getComponentVersionMajor() {
		return COMPONENT_VERSION_MAJOR;
	}

	@Override
	protected int getComponentVersionMinor() {
		return COMPONENT_VERSION_MINOR;
	}

	@Override
	protected int getModuleVersionBuild() {
		return MODULE_VERSION_BUILD;
	}

	@Override
	protected int getModuleVersionRevision() {
		return MODULE_VERSION_REVISION;
	}

	@Override
	protected String getPluginComponentCategory() {
		return PLUGIN_COMPONENT_CATEGORY;
	}

	@Override
	protected String getPluginName() {
		return PLUGIN_NAME;
	}

	@Override
	public EnumSet<NDeviceType> getSupportedDeviceTypes() {
		return EnumSet.of(NDeviceType.IRIS_SCANNER);
	}

	/**
	 * While a capture runs, the current list is returned unchanged. Otherwise the list is rebuilt
	 * from the attached USB devices: known ids keep their existing objects along with the cached
	 * serial, new ids get fresh objects, and scanners that were unplugged drop out.
	 */
	@Override
	public List<NDMDevice> updateDeviceListInternal() {
		List<NDMDevice> devices = new ArrayList<NDMDevice>();
		if (isCapturing) {
			devices = getDevices();
		} else {
			UsbManager mUsbManager = (UsbManager) NCore.getContext().getSystemService(Context.USB_SERVICE);
			HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
			for (UsbDevice usbDevice : deviceList.values()) {
				boolean found = false;
				if (isDeviceSupported(usbDevice)) {
					for (NDMDevice ndmDevice : getDevices()) {
						if (ndmDevice instanceof NDMMantraDevice && ((NDMMantraDevice) ndmDevice).deviceId == usbDevice.getDeviceId()) {
							found = true;
							devices.add(ndmDevice);
							break;
						}
					}
					if (!found) {
						devices.add(new NDMMantraDevice(usbDevice.getDeviceId()));
					}
				}
			}
		}
		return devices;
	}

	@Override
	public EnumSet<NDeviceType> getDeviceType(Pointer pDevice) {
		return EnumSet.of(NDeviceType.IRIS_SCANNER);
	}

	@Override
	public String getDeviceId(Pointer pDevice) {
		NDMMantraDevice device = NDMDevice.fromHandle(pDevice, NDMMantraDevice.class);
		// For example, USB device id 1003 gives the make and model followed by "#1003".
		return String.format("%s %s #%d", NDM_MANTRA_MAKE, NDM_MANTRA_MODEL, device.deviceId);
	}

	@Override
	public String getDeviceDisplayName(Pointer pDevice) {
		return String.format("%s %s", NDM_MANTRA_MAKE, NDM_MANTRA_MODEL);
	}

	@Override
	public String getDeviceMake(Pointer pDevice) {
		return NDM_MANTRA_MAKE;
	}

	@Override
	public String getDeviceModel(Pointer pDevice) {
		return NDM_MANTRA_MODEL;
	}

	@Override
	public String getDeviceSerialNumber(Pointer pDevice) {
		NDMMantraDevice device = NDMDevice.fromHandle(pDevice, NDMMantraDevice.class);
		return device.serialNumber;
	}

	@Override
	public void cancelBiometricDevice(Pointer pDevice, Pointer pParam) {
		NDMMantraDevice device = NDMDevice.fromHandle(pDevice, NDMMantraDevice.class);
		cancel(device, pParam);
	}

	@Override
	public EnumSet<NBiometricType> getBiometricDeviceBiometricType(Pointer pDevice) {
		return EnumSet.of(NBiometricType.IRIS);
	}

	@Override
	public NEPosition[] getIrisScannerSupportedPositions(Pointer pDevice) {
		return new NEPosition[]{NEPosition.UNKNOWN};
	}

	/**
	 * Only automatic capture is supported, and only one capture runs at a time. The image count is
	 * set to 1 when the status is OK and to 0 otherwise, and the SDK is torn down before
	 * returning.
	 */
	@Override
	public NBiometricStatus captureIrisScanner(Pointer pDevice, NObject captureInfo, NEPosition position, NEPosition[] arMissingPositions, boolean automatic, int timeoutMilliseconds, NEAttributes[] objects, NImage[] images, int imagesLength, IntByReference rImageCount, NDMInterfaceV1.IrisScannerPreview preview, Pointer pParam) {
		final NDMMantraDevice device = NDMDevice.fromHandle(pDevice, NDMMantraDevice.class);
		if (!automatic) {
			throw new UnsupportedOperationException("Module does not support non-automatic capturing");
		}
		if (isCapturing) {
			throw new IllegalStateException("Scanner is already capturing");
		}

		NBiometricStatus status = NBiometricStatus.NONE;
		synchronized (device.captureEvent) {
			try {
				// Set while the monitor is held so that refreshes and other captures see the
				// scanner as busy for this whole call, permission request included.
				isCapturing = true;
				device.pCaptureParam = pParam;
				device.image = null;
				device.status = NBiometricStatus.OBJECT_NOT_FOUND;
				if (!requestPermission()) {
					throw new IllegalStateException("Permissions were not granted");
				}

				final class MantraCallBackClass implements MIS100Event {
					@Override
					public void OnDeviceAttached(int vid, int pid, boolean hasPermission) {
					}

					@Override
					public void OnDeviceDetached() {
					}

					@Override
					public void OnHostCheckFailed(String err) {
					}

					@Override
					public void OnMIS100AutoCaptureCallback(int ErrorCode, int Quality, byte[] irisImage) {
						check(ErrorCode);
						NImage image = NImage.fromBitmap(BitmapFactory.decodeByteArray(irisImage, 0, irisImage.length));
						image.setHorzResolution(NDM_MANTRA_IMAGE_RESOLUTION);
						image.setVertResolution(NDM_MANTRA_IMAGE_RESOLUTION);
						preview.preview(device, captureInfo, image, device.status, device.pCaptureParam);

					}
				}
				MantraCallBackClass mantraCallBackClass = new MantraCallBackClass();

				mis100 = new MIS100(mantraCallBackClass);
				mis100.SetApplicationContext(NCore.getContext());

				// Retry initialization, failing once the attempt limit is exceeded
				int initTimeoutCounter = 0;
				int ret;
				do {
					ret = mis100.Init();
					initTimeoutCounter++;
					// The first 200 failures are retried with a 10 ms sleep between them, about
					// two seconds in all. A failure on attempt 201 goes to check.
					if (initTimeoutCounter > 200) {
						check(ret);
					}
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
					}
				} while (ret != 0);

				// The serial is read only once for each device object, after the SDK has been
				// initialized.
				if (device.serialNumber.equals("")) {
					DeviceInfo deviceInfo = mis100.GetDeviceInfo();
					device.serialNumber = deviceInfo.SerialNo();
				}

				class CaptureTask implements Runnable {
					private volatile int error;
					private volatile RuntimeException exception;

					@Override
					public void run() {
						IrisData irisData = new IrisData();
						int ret;
						// A negative timeout is passed as 0. An error that a frame raises in the
						// callback ends the capture here and is kept for the polling thread.
						try {
							ret = mis100.AutoCapture(irisData, NDM_MANTRA_MIN_QUALITY_ACCEPTED, timeoutMilliseconds < 0 ? 0 : timeoutMilliseconds);
						} catch (RuntimeException e) {
							exception = e;
							return;
						}
						if (ret == 0) {
							// The SDK image bytes are decoded as a bitmap; this image gets no
							// resolution, unlike the preview frames.
							device.image = NImage.fromBitmap(BitmapFactory.decodeByteArray(irisData.IRISImage(), 0, irisData.IRISImage().length));
							device.status = NBiometricStatus.OK;
						} else if (ret == mis100api.MIS100_E_TIMEOUT) {
							device.status = NBiometricStatus.TIMEOUT;
						} else {
							error = ret;
						}
					}
				}

				CaptureTask captureTask = new CaptureTask();
				Thread thread = new Thread(captureTask);
				thread.start();

				// The worker thread sets OK or TIMEOUT, or keeps the code or exception of any other
				// outcome. This thread polls until the status is final, raises the worker's error, or
				// on a cancel stops the worker's capture and waits for it to end before teardown.
				while (true) {
					if (device.cancelCapturing) {
						// StopAutoCapture is called again on each 10 ms join until the worker's
						// AutoCapture returns, so that SDK teardown never overlaps a running
						// capture.
						while (thread.isAlive()) {
							mis100.StopAutoCapture();
							try {
								thread.join(10);
							} catch (InterruptedException e) {
							}
						}
						device.status = NBiometricStatus.CANCELED;
					}
					// Loop ends once the status is final: OK, TIMEOUT or CANCELED.
					if (device.status.isFinal()) {
						break;
					}
					// The error stays 0 until the worker records a failure code, and check ignores
					// 0.
					check(captureTask.error);
					if (captureTask.exception != null) {
						throw captureTask.exception;
					}
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
					}
				}
			} finally {
				// Copies the status for the return value, since this block also runs when an
				// exception ends the capture.
				status = device.status;
				if (status != NBiometricStatus.OK) {
					device.image = null;
				} else {
					// An OK image gets an extra reference before it is handed to the caller
					// through images[0].
					NObject.ref(device.image.getHandle());
				}
				images[0] = device.image;
				rImageCount.setValue(device.image != null ? 1 : 0);
				finishCapture(device);
			}
		}
		return status;
	}
}
