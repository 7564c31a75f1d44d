package com.pelnenor.devices.fscanners.integratedbiometrics;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import com.integratedbiometrics.ibscanultimate.IBScan;
import com.integratedbiometrics.ibscanultimate.IBScanDevice;
import com.integratedbiometrics.ibscanultimate.IBScanDeviceListener;
import com.integratedbiometrics.ibscanultimate.IBScanException;
import com.integratedbiometrics.ibscanultimate.IBScanListener;
import com.pelnenor.biometrics.NBiometricStatus;
import com.pelnenor.biometrics.NBiometricType;
import com.pelnenor.biometrics.NFAttributes;
import com.pelnenor.biometrics.NFImpressionType;
import com.pelnenor.biometrics.NFPosition;
import com.pelnenor.devices.NDeviceType;
import com.pelnenor.devices.impl.NDMDevice;
import com.pelnenor.devices.impl.NDMInterfaceV1;
import com.pelnenor.devices.impl.NDMModuleV1Impl;
import com.pelnenor.images.NImage;
import com.pelnenor.images.NPixelFormat;
import com.pelnenor.lang.ExternalException;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NEnum;
import com.pelnenor.lang.NError;
import com.pelnenor.lang.NModule;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Pointer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

/**
 * Device module that exposes Integrated Biometrics USB fingerprint scanners on Android through the
 * IBScanUltimate library. A device is opened at the start of each capture and closed when the
 * capture ends.
 */
public final class NDMIntegratedBiometrics extends NDMModuleV1Impl {

	private static final String TAG = NDMIntegratedBiometrics.class.getSimpleName();
	private static final String ACTION_USB_PERMISSION = NDMIntegratedBiometrics.class.getName() + ".USB_PERMISSION";

	private static final String MODULE_NAME = "NdmIntegratedBiometrics";
	private static final String MODULE_COPYRIGHT_YEARS = "2013";
	private static final int COMPONENT_VERSION_MAJOR = 5;
	private static final int COMPONENT_VERSION_MINOR = 0;
	private static final int MODULE_VERSION_BUILD = 0;
	private static final int MODULE_VERSION_REVISION = 0;

	private static final String PLUGIN_NAME = "IntegratedBiometrics";
	private static final String PLUGIN_COMPONENT_CATEGORY = "Fingerprint Scanner";

	private static final String NDM_INTEGRATED_BIOMETRICS_MAKE = "Integrated Biometrics";

	private static final int PID_UNKNOWN = 0;
	private static final int PID_CURVE = 4100;
	private static final int PID_WATSON = 4101;
	private static final int PID_WATSON_REV1 = 4102;
	private static final int PID_SHERLOCK = 4112;
	private static final int PID_WATSON_MINI = 4128;
	private static final int PID_COLUMBO = 4352;
	private static final int PID_HOLMES = 4608;

	private enum IBScanDeviceDescription implements NEnum {

		UNKNOWN(PID_UNKNOWN, "Unknown"),
		CURVE(PID_CURVE, "Curve"),
		WATSON(PID_WATSON, "Watson"),
		WATSON_REV1(PID_WATSON_REV1, "Watson"),
		SHERLOCK(PID_SHERLOCK, "Sherlock"),
		WATSON_MINI(PID_WATSON_MINI, "Watson Mini"),
		COLOMBO(PID_COLUMBO, "Colombo"),
		HOLMES(PID_HOLMES, "Holmes");

		private int productId;
		private String model;
		private final static Map<Integer, IBScanDeviceDescription> lookup = NTypes.<Integer, IBScanDeviceDescription>getEnumMap(IBScanDeviceDescription.class);

		/**
		 * Product IDs missing from the table map to UNKNOWN instead of throwing. Unrecognised
		 * scanners therefore still enumerate, with single-finger, plain-only capabilities.
		 */
		public static IBScanDeviceDescription get(int value) {
			try {
				return NTypes.<Integer, IBScanDeviceDescription>getEnum(value, lookup);
			} catch (Exception e) {
				return UNKNOWN;
			}
		}

		private IBScanDeviceDescription(int productId, String model) {
			this.productId = productId;
			this.model = model;
		}

		/**
		 * Two-finger positions are offered only for the models that also get rolled impressions.
		 * Capture turns two available parts into FLAT_TWO_FINGERS.
		 */
		private NFPosition[] getSupportedPositions() {
			switch (productId) {
			case PID_CURVE:
			case PID_COLUMBO:
			case PID_HOLMES:
				return new NFPosition[]{NFPosition.UNKNOWN};
			case PID_WATSON:
			case PID_WATSON_MINI:
			case PID_WATSON_REV1:
			case PID_SHERLOCK:
				return new NFPosition[]{NFPosition.UNKNOWN, NFPosition.UNKNOWN_TWO_FINGERS};
			default:
				return new NFPosition[]{NFPosition.UNKNOWN};
			}
		}

		private NFImpressionType[] getSupportedImpressionTypes() {
			switch (productId) {
			case PID_CURVE:
			case PID_COLUMBO:
			case PID_HOLMES:
				return new NFImpressionType[]{NFImpressionType.LIVE_SCAN_PLAIN};
			case PID_WATSON:
			case PID_WATSON_MINI:
			case PID_WATSON_REV1:
			case PID_SHERLOCK:
				return new NFImpressionType[]{NFImpressionType.LIVE_SCAN_PLAIN, NFImpressionType.LIVE_SCAN_ROLLED};
			default:
				return new NFImpressionType[]{NFImpressionType.LIVE_SCAN_PLAIN};
			}
		}

		public String getModel() {
			return model;
		}

		@Override
		public int getValue() {
			return productId;
		}
	}

	/**
	 * Per-scanner state, matched to USB devices by the Android device ID. initialized tells
	 * whether ibScanDevice is currently open.
	 */
	private final class NDMIntegratedBiometricsDevice extends NDMDevice {

		/**
		 * Set by cancel() on another thread and read by the capture loop on every pass, hence
		 * volatile.
		 */
		private volatile boolean cancelCapturing;
		/**
		 * Held by captureFScanner for a whole capture; cancel() blocks on it until the capture
		 * ends.
		 */
		private Object captureEvent;
		private UsbDevice usbDevice;
		private IBScanDeviceDescription deviceDescription;
		private boolean initialized;
		private final int deviceId;
		private final int vendorId;
		private final int productId;

		/**
		 * Written both by the library's listener callbacks and by the capture loop.
		 */
		private volatile NBiometricStatus status;
		private NImage image;

		private Pointer pCaptureParam;
		private volatile IBScanDevice ibScanDevice;
		private int fpToScan;

		NDMIntegratedBiometricsDevice(UsbDevice usbDevice) {
			this.status = NBiometricStatus.NONE;
			this.image = null;
			this.usbDevice = usbDevice;
			deviceId = usbDevice.getDeviceId();
			vendorId = usbDevice.getVendorId();
			productId = usbDevice.getProductId();
			deviceDescription = IBScanDeviceDescription.get(productId);
			captureEvent = new Object();
		}
	}

	private volatile boolean isCapturing = false;
	private static NDMIntegratedBiometrics instance;

	/**
	 * Maps the library error type to a Java exception and records it as the last error. Types not
	 * listed leave error null. The ExternalException keeps the original exception as its cause.
	 */
	private static void check(IBScanException e) {

		Object error = null;

		String message = getErrorMessage(e.getType());
		switch (e.getType()) {
			case MEM_ALLOC:
				error = new OutOfMemoryError(message);
				break;
			case FILE_OPEN:
			case FILE_READ:
			case RESOURCE_LOCKED:
			case CHANNEL_IO_CAMERA_WRONG:
			case CHANNEL_IO_COMMAND_FAILED:
			case CHANNEL_IO_FRAME_MISSING:
			case CHANNEL_IO_READ_FAILED:
			case CHANNEL_IO_WRITE_FAILED:
			case CHANNEL_IO_SLEEP_STATUS:
			case CHANNEL_IO_READ_TIMEOUT:
			case CHANNEL_IO_WRITE_TIMEOUT:
			case CHANNEL_IO_UNEXPECTED_FAILED:
			case DEVICE_IO:
				error = new IOException(message);
				break;
			case INVALID_PARAM_VALUE:
			case INVALID_ACCESS_POINTER:
			case CHANNEL_IO_INVALID_HANDLE:
			case CHANNEL_IO_WRONG_PIPE_INDEX:
				error = new IllegalArgumentException(message);
				break;
			case ALREADY_INITIALIZED:
			case DEVICE_INVALID_STATE:
			case DEVICE_NOT_INITIALIZED:
			case CAPTURE_INVALID_MODE:
			case CAPTURE_STILL_RUNNING:
			case CAPTURE_NOT_RUNNING:
				error = new IllegalStateException(message);
				break;
			case CAPTURE_TIMEOUT:
				error = new TimeoutException(message);
				break;
			case NOT_SUPPORTED:
			case DEVICE_NOT_SUPPORTED_FEATURE:
			case DEVICE_NEED_UPDATE_FIRMWARE:
				error = new UnsupportedOperationException(message);
				break;
			case THREAD_CREATE:
			case COMMAND_FAILED:
			case DEVICE_NOT_FOUND:
			case DEVICE_NOT_MATCHED:
			case DEVICE_ACTIVE:
			case DEVICE_BUSY:
			case INVALID_LICENSE:
			case USB20_REQUIRED:
			case CAPTURE_ALGORITHM:
			case CAPTURE_COMMAND_FAILED:
			case CAPTURE_ROLLING:
			case CAPTURE_ROLLING_TIMEOUT:
			case CAPTURE_STOP:
			case BGET_IMAGE:
			case DEVICE_ENABLED_POWER_SAVE_MODE:
			case DEVICE_NOT_ACCESSIBLE:
			case EMPTY_IBSM_RESULT_IMAGE:
			case MISSING_RESOURCE:
			case NBIS_NFIQ_FAILED:
			case OUTDATED_FIRMWARE:
			case ROLLING_NOT_RUNNING:
				error = new ExternalException(-90, 0, message, e);
				break;
			default:
				break;
		}
		NResult.check(NError.setLast((Throwable) error));

	}

	/**
	 * Types not listed here, including some that check() maps, get the generic message.
	 */
	private static String getErrorMessage(IBScanException.Type type) {
		String message = null;
		switch (type) {
			case INVALID_PARAM_VALUE:
				message = "Invalid parameter value";
				break;
			case INVALID_ACCESS_POINTER:
				message = "Invalid access pointer address";
				break;
			case CHANNEL_IO_WRONG_PIPE_INDEX:
				message = "I/O handle state is invalid";
				break;
			case MEM_ALLOC:
				message = "Insufficient memory";
				break;
			case NOT_SUPPORTED:
				message = "Requested functionality isn't supported";
				break;
			case DEVICE_NOT_SUPPORTED_FEATURE:
				message = "No hardware support for requested function";
				break;
			case DEVICE_NEED_UPDATE_FIRMWARE:
				message = "Need to update firmware";
				break;
			case FILE_OPEN:
				message = "File open failed";
				break;
			case FILE_READ:
				message = "File read failed";
				break;
			case RESOURCE_LOCKED:
				message = "Failure due to a locked resource";
				break;
			case CHANNEL_IO_COMMAND_FAILED:
				message = "Command execution failed";
				break;
			case CHANNEL_IO_READ_FAILED:
				message = "Input communication failed";
				break;
			case CHANNEL_IO_WRITE_FAILED:
				message = "Output communication failed";
				break;
			case CHANNEL_IO_READ_TIMEOUT:
				message = "Input command execution timed out, but device communication is alive";
				break;
			case CHANNEL_IO_WRITE_TIMEOUT:
				message = "Output command execution timed out, but device communication is alive";
				break;
			case CHANNEL_IO_UNEXPECTED_FAILED:
				message = "Unexpected communication failed";
				break;
			case DEVICE_IO:
				message = "Device communication failed";
				break;
			case ALREADY_INITIALIZED:
				message = "Already initialized";
				break;
			case DEVICE_NOT_INITIALIZED:
				message = "Device needs to be initialized";
				break;
			case DEVICE_INVALID_STATE:
				message = "Device state is invalid";
				break;
			case CAPTURE_INVALID_MODE:
				message = "Capture mode is not valid or not supported";
				break;
			case CAPTURE_STILL_RUNNING:
				message = "A capture is still running";
				break;
			case CAPTURE_NOT_RUNNING:
				message = "A capture is not running";
				break;
			case CAPTURE_TIMEOUT:
				message = "Timeout during capturing";
				break;
			case THREAD_CREATE:
				message = "Thread creation failed";
				break;
			case COMMAND_FAILED:
				message = "Generic command execution failed";
				break;
			case DEVICE_NOT_FOUND:
				message = "No device is detected/active";
				break;
			case DEVICE_NOT_MATCHED:
				message = "No matching device is detected";
				break;
			case DEVICE_ACTIVE:
				message = "Initialization failed because in use by another thread/process";
				break;
			case DEVICE_BUSY:
				message = "Another thread is currently using device functions";
				break;
			case INVALID_LICENSE:
				message = "The license is invalid or does not match to the device";
				break;
			case USB20_REQUIRED:
				message = "Device is connected to an USB full speed port but high speed is required";
				break;
			case CAPTURE_ALGORITHM:
				message = "Generic algorithm processing failure";
				break;
			case CAPTURE_COMMAND_FAILED:
				message = "Image acquisition failed";
				break;
			case CAPTURE_ROLLING:
				message = "Image processing failure at rolled finger print processing";
				break;
			case CAPTURE_ROLLING_TIMEOUT:
				message = "No roll start detected within a defined timeout period";
				break;
			case CAPTURE_STOP:
				message = "Stop capture failed";
				break;
			case DEVICE_ENABLED_POWER_SAVE_MODE:
				message = "Device is enabled the power save mode";
				break;
			case MISSING_RESOURCE:
				message = "Failure due to a missing resource (e.g. DLL file)";
				break;
			default:
				message = "Unknown IBScanUltimate API error occured";
				break;
		}

		return message;
	}

	/**
	 * True when called on the thread of the main looper.
	 */
	private static boolean isUIThread() {
		return Looper.getMainLooper().getThread() == Thread.currentThread();
	}

	/**
	 * Lazily creates the single module instance. The method is synchronized so that concurrent
	 * first calls share one instance.
	 */
	public synchronized static NModule moduleOf() {

		if (instance == null) {
			instance = new NDMIntegratedBiometrics();
		}

		return instance.getModule();
	}

	private NDMIntegratedBiometrics() {
		super();
	}

	// ===========================================================
	// Private methods and functions
	// ===========================================================

	private String getDeviceModelInternal(NDMIntegratedBiometricsDevice value) {
		return value.deviceDescription.getModel();
	}

	private IBScan ibScanLib = null;
	/**
	 * Monitor used only to wait in init() for the asynchronous open to complete.
	 */
	private Object lock = new Object();

	private boolean requestPermission(NDMIntegratedBiometricsDevice device) {
		boolean result;

		// The receiver is registered before the request so the answer cannot arrive unobserved. It
		// is unregistered in finally whether or not permission was granted.
		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		NCore.getContext().registerReceiver(usbReceiver, filter);

		UsbManager usbManager = (UsbManager) NCore.getContext().getSystemService(Context.USB_SERVICE);

		try {
			if (!usbManager.hasPermission(device.usbDevice)) {
				usbManager.requestPermission(device.usbDevice, permissionIntent);

				// On the UI thread the method does not wait, because the permission broadcast is
				// delivered on that thread and waiting would block it. The result is then the
				// permission state right after the request, which stays false until the user
				// answers.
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

			result = usbManager.hasPermission(device.usbDevice);


		} finally {
			NCore.getContext().unregisterReceiver(usbReceiver);
		}

		return result;
	}

	private void init(NDMIntegratedBiometricsDevice device) {
		if (device == null) {
			throw new NullPointerException("device");
		}
		if (!device.initialized) {

			try {
				ibScanLib.setScanListener(new IBScanListener() {

					@Override
					public void scanDevicePermissionGranted(int deviceId, boolean granted) {
					}

					@Override
					public void scanDeviceOpenComplete(int deviceId, IBScanDevice ibScanDevice, IBScanException e) {
						device.ibScanDevice = ibScanDevice;
						synchronized (NDMIntegratedBiometrics.this.lock) {
							NDMIntegratedBiometrics.this.lock.notifyAll();
						}
					}

					@Override
					public void scanDeviceInitProgress(int deviceId, int progressValue) {
					}

					@Override
					public void scanDeviceCountChanged(int deviceCount) {
					}

					@Override
					public void scanDeviceAttached(int deviceId) {
					}

					@Override
					public void scanDeviceDetached(int deviceId) {
					}
				});

				if (!requestPermission(device)) {
					throw new IllegalStateException("Permissions were not granted");
				}

				// Opens the device at index 0 of the library's list. The thread then blocks on
				// lock until scanDeviceOpenComplete stores the handle in device.ibScanDevice and
				// notifies.
				ibScanLib.openDeviceAsync(0);
				synchronized (lock) {
					try {
						lock.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				device.initialized = true;

			} catch (IBScanException e) {
				// initialized stays false on this path, so a later call opens the device again.
				check(e);
			} finally {
				// The listener captures this device, so it is removed once opening is over and
				// later open events cannot write into it.
				ibScanLib.setScanListener(null);
			}
		}
	}

	private void cancel(NDMIntegratedBiometricsDevice device, Pointer pParam) {
		if (isCapturing) {
			if (pParam.equals(device.pCaptureParam)) {
				device.cancelCapturing = true;
				// captureFScanner holds captureEvent for the whole capture, so this block is
				// entered only after the capture loop has seen the flag and left. Clearing the
				// flag then keeps the next capture from being cancelled on its first poll. A
				// cancel arriving when no capture holds the lock sets and clears the flag at once.
				synchronized (device.captureEvent) {
					device.cancelCapturing = false;
				}
			}
		}
	}

	private void finishCapture(NDMIntegratedBiometricsDevice device) {
		if (device == null) {
			throw new NullPointerException("device");
		}

		try {
			device.ibScanDevice.setScanDeviceListener(null);
			device.ibScanDevice.close();
			// A non-OK status here makes the next capture call beginCaptureImage instead of ending
			// at once on a stale OK. Clearing initialized makes the next capture open the device
			// again.
			device.status = NBiometricStatus.OBJECT_NOT_FOUND;
			device.image = null;
		} catch (IBScanException e) {
			check(e);
		} finally {
			device.initialized = false;
			isCapturing = false;
		}
	}

	// ===========================================================
	// Overrides
	// ===========================================================

	// **********************************************************
	// Process Memory
	// **********************************************************

	@Override
	protected void free(NDMDevice value) {
		if (value == null) {
			throw new NullPointerException("value");
		}
		NDMIntegratedBiometricsDevice device = (NDMIntegratedBiometricsDevice) value;
		// Cancels a capture only if it runs with this device's own parameter. cancel() returns at
		// once when nothing is capturing.
		cancel(device, device.pCaptureParam);
		device = null;
	}

	// **********************************************************
	// Module (de)initialization
	// **********************************************************

	private PendingIntent permissionIntent = null;

	@Override
	protected void plugInternal(String directory) {
		// Plugging needs an Android context set through NCore and API level 14 or later.
		if (NCore.getContext() == null) {
			throw new NullPointerException("Android context is not set. Use NCore.setContext()");
		}
		if (Build.VERSION.SDK_INT < 14) {
			throw new UnsupportedOperationException("Android API Level is lower than minimum required API 14");
		}

		// The same PendingIntent is used for every permission request. Its object is also the
		// monitor that requestPermission waits on and usbReceiver notifies.
		permissionIntent = PendingIntent.getBroadcast(NCore.getContext(), 0,
				new Intent(ACTION_USB_PERMISSION), 0);
		ibScanLib = IBScan.getInstance(NCore.getContext());
		updateDeviceList();
	}

	@Override
	protected void unplugInternal() {
		permissionIntent = null;
		// The scan listener is cleared before the library reference is dropped.
		ibScanLib.setScanListener(null);
		ibScanLib = null;
	}

	// **********************************************************
	// Version information
	// **********************************************************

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

	// **********************************************************
	// Module registration
	// **********************************************************

	@Override
	protected String getPluginComponentCategory() {
		return PLUGIN_COMPONENT_CATEGORY;
	}

	@Override
	protected String getPluginName() {
		return PLUGIN_NAME;
	}

	// **********************************************************
	// Plugin registration
	// **********************************************************

	@Override
	public EnumSet<NDeviceType> getSupportedDeviceTypes() {
		return EnumSet.of(NDeviceType.FINGER_SCANNER);
	}

	// **********************************************************
	// Device enumeration
	// **********************************************************

	// Wakes up the thread waiting in requestPermission() once the USB permission answer arrives
	private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (ACTION_USB_PERMISSION.equals(action)) {
				synchronized (permissionIntent) {
					permissionIntent.notifyAll();
				}
			}
		}
	};

	@Override
	public List<NDMDevice> updateDeviceListInternal() {
		List<NDMDevice> result = new ArrayList<NDMDevice>();
		// While a capture runs the current list is returned unchanged, so the device in use is
		// neither dropped nor replaced.
		if (isCapturing) {
			result = getDevices();
		} else {
			UsbManager mUsbManager = (UsbManager) NCore.getContext().getSystemService(Context.USB_SERVICE);
			HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
			Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

			while (deviceIterator.hasNext()) {

				UsbDevice usbDevice = deviceIterator.next();

				boolean found = false;
				// Only USB devices the library recognises become scanners. An existing wrapper
				// with the same Android device ID is reused, so its state and open handle survive
				// a refresh.
				if (IBScan.isScanDevice(usbDevice)) {
					// look for existing instance
					for (NDMDevice device : getDevices()) {
						if (device instanceof NDMIntegratedBiometricsDevice) {
							if (((NDMIntegratedBiometricsDevice) device).deviceId == usbDevice.getDeviceId()) {
								found = true;
								result.add(device);
								break;
							}
						}
					}
					// if not, add a new device
					if (!found) {
						result.add(new NDMIntegratedBiometricsDevice(usbDevice));
					}

				}
			}
		}
		return result;
	}

	// **********************************************************
	// Device information
	// **********************************************************

	@Override
	public EnumSet<NDeviceType> getDeviceType(Pointer pDevice) {
		return EnumSet.of(NDeviceType.FINGER_SCANNER);
	}

	@Override
	public String getDeviceId(Pointer pDevice) {
		NDMIntegratedBiometricsDevice device = NDMDevice.fromHandle(pDevice, NDMIntegratedBiometricsDevice.class);
		// Example: a Watson with Android device ID 1002 gives "Integrated Biometrics Watson
		// #1002". The display name has no ID, so two scanners of the same model show the same
		// name.
		return String.format("%s %s #%d", NDM_INTEGRATED_BIOMETRICS_MAKE, getDeviceModelInternal(device), device.deviceId);
	}

	@Override
	public String getDeviceDisplayName(Pointer pDevice) {
		NDMIntegratedBiometricsDevice device = NDMDevice.fromHandle(pDevice, NDMIntegratedBiometricsDevice.class);
		return String.format("%s %s", NDM_INTEGRATED_BIOMETRICS_MAKE, getDeviceModelInternal(device));
	}

	@Override
	public String getDeviceMake(Pointer pDevice) {
		return NDM_INTEGRATED_BIOMETRICS_MAKE;
	}

	@Override
	public String getDeviceModel(Pointer pDevice) {
		NDMIntegratedBiometricsDevice device = NDMDevice.fromHandle(pDevice, NDMIntegratedBiometricsDevice.class);
		return getDeviceModelInternal(device);
	}

	@Override
	public int getBiometricDeviceVendorId(Pointer pDevice) {
		NDMIntegratedBiometricsDevice device = NDMDevice.fromHandle(pDevice, NDMIntegratedBiometricsDevice.class);
		return device.vendorId;
	}

	@Override
	public int getBiometricDeviceProductId(Pointer pDevice) {
		NDMIntegratedBiometricsDevice device = NDMDevice.fromHandle(pDevice, NDMIntegratedBiometricsDevice.class);
		return device.productId;
	}

	// **********************************************************
	// Capturing
	// **********************************************************

	@Override
	public void cancelBiometricDevice(Pointer pDevice, Pointer pParam) {
		NDMIntegratedBiometricsDevice device = NDMDevice.fromHandle(pDevice, NDMIntegratedBiometricsDevice.class);
		cancel(device, pParam);
	}

	// **********************************************************
	// Biometric
	// **********************************************************

	@Override
	public EnumSet<NBiometricType> getBiometricDeviceBiometricType(Pointer pDevice) {
		return EnumSet.of(NBiometricType.FINGER);
	}

	// **********************************************************
	// Fingerprint Scanner
	// **********************************************************

	@Override
	public NFImpressionType[] getFScannerSupportedImpressionTypes(Pointer pDevice) {
		NDMIntegratedBiometricsDevice device = NDMDevice.fromHandle(pDevice, NDMIntegratedBiometricsDevice.class);
		return device.deviceDescription.getSupportedImpressionTypes();
	}

	@Override
	public NFPosition[] getFScannerSupportedPositions(Pointer pDevice) {
		NDMIntegratedBiometricsDevice device = NDMDevice.fromHandle(pDevice, NDMIntegratedBiometricsDevice.class);
		return device.deviceDescription.getSupportedPositions();
	}

	@Override
	public NBiometricStatus captureFScanner(Pointer pDevice, NObject captureInfo, NFImpressionType impressionType, NFPosition position, NFPosition[] arMissingPositions, boolean automatic,
			int timeoutMilliseconds, NFAttributes[] objects, NImage[] images, int imagesLength, NDMInterfaceV1.FScannerPreview preview, Pointer pParam) {
		NDMIntegratedBiometricsDevice device = NDMDevice.fromHandle(pDevice, NDMIntegratedBiometricsDevice.class);
		NBiometricStatus result = NBiometricStatus.OBJECT_NOT_FOUND;
		boolean fpPresent = false;

		// Only automatic capturing is supported. isCapturing is module-wide, so one capture at a
		// time runs across all devices of this module.
		if (!automatic) {
			throw new UnsupportedOperationException("Module does not support non-automatic capturing");
		}
		if (isCapturing) {
			throw new IllegalStateException("Scanner is already capturing");
		}
		synchronized (device.captureEvent) {

			try {

				isCapturing = true;
				device.pCaptureParam = pParam;

				captureInfo.setProperty("Fingers.CheckDetectObjectsCleared", true);

				IBScanDevice.ImageType imageType = null;
				// The positions left after removing the missing ones decide the scan. One part
				// gives a single-finger image, rolled or flat according to impressionType. Two
				// parts always give a flat two-finger image, and any other count is refused.
				// fpToScan keeps the expected finger count for the quality callback.
				if (position.getAvailableParts(arMissingPositions).length == 1) {
					device.fpToScan = 1;
					if (impressionType.isRolled()) {
						imageType = IBScanDevice.ImageType.ROLL_SINGLE_FINGER;
					} else {
						imageType = IBScanDevice.ImageType.FLAT_SINGLE_FINGER;
					}
				} else if (position.getAvailableParts(arMissingPositions).length == 2) {
					device.fpToScan = 2;
					imageType = IBScanDevice.ImageType.FLAT_TWO_FINGERS;
				} else {
					throw new UnsupportedOperationException();
				}

				init(device);

				device.ibScanDevice.setProperty(IBScanDevice.PropertyId.ENABLE_POWER_SAVE_MODE, "TRUE");

				device.ibScanDevice.setScanDeviceListener(new IBScanDeviceListener() {

					@Override
					public void deviceWarningReceived(IBScanDevice ibScanDevice, IBScanException exception) {
					}

					@Override
					public void deviceImagePreviewAvailable(IBScanDevice ibScanDevice, IBScanDevice.ImageData imageData) {

						if (imageData.format != IBScanDevice.ImageFormat.GRAY) {
							throw new IllegalArgumentException("Only grayscale image format is supported");
						} else {
							// The stride equals the width: one byte per pixel, 8-bit gray, no row
							// padding. Rows are flipped vertically, the same as for the result
							// image. The preview handler receives the current status, and its
							// return value becomes the new status.
							NImage image = NImage.fromData(NPixelFormat.GRAYSCALE_8U, imageData.width, imageData.height, 0, imageData.width, ByteBuffer.wrap(imageData.buffer));
							image.setHorzResolution((float) imageData.resolutionX);
							image.setVertResolution((float) imageData.resolutionY);
							image.flipVertically();
							device.status = preview.preview(device, captureInfo, image, device.status, pParam);
						}

					}

					@Override
					public void deviceImageResultExtendedAvailable(IBScanDevice ibScanDevice, IBScanException exception, IBScanDevice.ImageData imageData, IBScanDevice.ImageType imageType,
							int detectedFingerCount, IBScanDevice.ImageData[] imageArray, IBScanDevice.SegmentPosition[] positionArray) {
					}

					@Override
					public void deviceImageResultAvailable(IBScanDevice ibScanDevice, IBScanDevice.ImageData imageData, IBScanDevice.ImageType imageType2,
							IBScanDevice.ImageData[] imageArray) {

						if (imageData.format != IBScanDevice.ImageFormat.GRAY) {
							throw new IllegalArgumentException("Only grayscale image format is supported");
						} else {
							NImage image = NImage.fromData(NPixelFormat.GRAYSCALE_8U, imageData.width, imageData.height, 0, imageData.width, ByteBuffer.wrap(imageData.buffer));
							image.setHorzResolution((float) imageData.resolutionX);
							image.setVertResolution((float) imageData.resolutionY);
							image.flipVertically();
							device.image = image;
							device.status = NBiometricStatus.OK;
						}
					}

					@Override
					public void deviceFingerQualityChanged(IBScanDevice ibScanDevice, IBScanDevice.FingerQualityState[] fingerQualityArray) {
						NBiometricStatus status = NBiometricStatus.OBJECT_NOT_FOUND;

						int fingerCount = fingerQualityArray.length;
						int notPresentFingerCount = 0;
						int poorQualityFingerCount = 0;
						for (IBScanDevice.FingerQualityState fingerQuality : fingerQualityArray) {
							switch (fingerQuality) {
								case FAIR:
								case POOR:
									poorQualityFingerCount++;
									break;
								case FINGER_NOT_PRESENT:
									notPresentFingerCount++;
									break;
								default:
									break;
							}
						}
						// Example: fpToScan is 1 and there are four entries, three
						// FINGER_NOT_PRESENT and one FAIR. That leaves 4 - 3 = 1 finger present,
						// which matches the target, and the one poor finger gives BAD_OBJECT. FAIR
						// counts as poor here.
						if ((fingerCount - notPresentFingerCount) > device.fpToScan) {
							status = NBiometricStatus.TOO_MANY_OBJECTS;
						} else if ((fingerCount - notPresentFingerCount) < device.fpToScan) {
							status = NBiometricStatus.TOO_FEW_OBJECTS;
						} else if (poorQualityFingerCount > 0) {
							status = NBiometricStatus.BAD_OBJECT;
						} else {
							status = NBiometricStatus.NONE;
						}

						// A result image sets status to OK. This guard keeps later finger-count
						// and quality events from replacing it before the loop reads it.
						if (device.status != NBiometricStatus.OK) {
							device.status = status;
						}
					}

					@Override
					public void deviceFingerCountChanged(IBScanDevice ibScanDevice, IBScanDevice.FingerCountState fingerState) {
						NBiometricStatus status = NBiometricStatus.OBJECT_NOT_FOUND;
						switch (fingerState) {
							case FINGER_COUNT_OK:
								status = NBiometricStatus.NONE;
								break;
							case TOO_FEW_FINGERS:
								status = NBiometricStatus.TOO_FEW_OBJECTS;
								break;
							case TOO_MANY_FINGERS:
								status = NBiometricStatus.TOO_MANY_OBJECTS;
								break;
							case NON_FINGER:
								status = NBiometricStatus.OBJECT_NOT_FOUND;
								break;
							default:
								break;
						}

						if (device.status != NBiometricStatus.OK) {
							device.status = status;
						}
					}

					@Override
					public void devicePlatenStateChanged(IBScanDevice ibScanDevice, IBScanDevice.PlatenState platenState) {
					}

					@Override
					public void deviceCommunicationBroken(IBScanDevice ibScanDevice) {
					}

					@Override
					public void deviceAcquisitionCompleted(IBScanDevice ibScanDevice, IBScanDevice.ImageType imageType) {
					}

					@Override
					public void deviceAcquisitionBegun(IBScanDevice ibScanDevice, IBScanDevice.ImageType imageType) {
					}
				});

				// Polling loop, one pass about every 10 ms. It starts acquisition again whenever
				// the library is idle and no result image has arrived. It exits only when
				// device.status becomes final, either through CANCELED here or through the
				// listener callbacks.
				while (true) {

					try {
						fpPresent = device.ibScanDevice.isFingerTouching();
					} catch (IBScanException e) {
						// Scanners without touch detection report NOT_SUPPORTED or
						// DEVICE_NOT_SUPPORTED_FEATURE. These count as no finger present instead
						// of failing the capture; any other error ends the capture through
						// check().
						if ((IBScanException.Type.NOT_SUPPORTED == e.getType()) || (IBScanException.Type.DEVICE_NOT_SUPPORTED_FEATURE == e.getType())) {
							fpPresent = false;
						} else {
							throw e;
						}
					}
					if (!fpPresent) {
						device.status = NBiometricStatus.OBJECT_NOT_FOUND;
					}
					if (device.cancelCapturing) {
						device.ibScanDevice.cancelCaptureImage();
						device.status = NBiometricStatus.CANCELED;
					} else if (!device.ibScanDevice.isCaptureActive() && device.status != NBiometricStatus.OK) {
						device.ibScanDevice.beginCaptureImage(imageType, IBScanDevice.ImageResolution.RESOLUTION_500, 3);
					}
					if (device.status.isFinal()) {
						break;
					}

					try {
						// Interrupts are ignored here, and the loop continues until the status is
						// final.
						Thread.sleep(10);
					} catch (InterruptedException e) {
					}
				}

			} catch (IBScanException e) {
				check(e);

			} finally {

				// device.status is read before finishCapture, which resets it. On OK the image
				// gets an extra reference before it is handed out through images[0]; on any other
				// status images[0] is set to null. images must have at least one slot.
				result = device.status;
				// populate image
				if (result != NBiometricStatus.OK) {
					device.image = null;
				} else {
					NObject.ref(device.image.getHandle());
				}

				images[0] = device.image;

				// finish capture
				finishCapture(device);
			}
		}
		return result;
	}

}
