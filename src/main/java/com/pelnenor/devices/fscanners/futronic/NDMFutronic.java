/*
 * Plugs USB fingerprint scanners driven by the com.futronictech Scanner API into the device
 * manager as a single shared module. plugInternal loads the native libraries and the USB host
 * helper, then updateDeviceListInternal finds attached scanners, asks Android for USB permission
 * where needed and probes each new one for a compatibility code. That code, kept on each
 * NDMFutronicDevice, decides the model name, positions, impression types and spoof support that
 * the Pointer-based accessors report. captureFScanner opens the scanner, lights finger LEDs or
 * starts a roll, and reads frames into one grayscale buffer until the preview callback returns a
 * final status. All devices share one scannerApi, one ftrUsbHost and one option mask, and capture
 * and cancel meet on each device's captureEvent monitor.
 */
package com.pelnenor.devices.fscanners.futronic;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.futronictech.Scanner;
import com.futronictech.UsbDeviceDataExchangeImpl;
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
import com.pelnenor.io.NBuffer;
import com.pelnenor.lang.ExternalException;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NError;
import com.pelnenor.lang.NModule;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.sun.jna.Pointer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class NDMFutronic extends NDMModuleV1Impl {

	private static final boolean DEBUG = false;
	private static final String TAG = NDMFutronic.class.getSimpleName();
	/**
	 * permissionIntent broadcasts this action and usbReceiver matches it, so both sides must use
	 * this same value.
	 */
	private static final String ACTION_USB_PERMISSION = NDMFutronic.class.getName() + ".USB_PERMISSION";
	private static final String MODULE_NAME = "NdmFutronic";
	private static final String MODULE_COPYRIGHT_YEARS = "2013-2022";
	private static final int COMPONENT_VERSION_MAJOR = 12;
	private static final int COMPONENT_VERSION_MINOR = 3;
	private static final int MODULE_VERSION_BUILD = 0;
	private static final int MODULE_VERSION_REVISION = 0;
	private static final String PLUGIN_NAME = "Futronic";
	private static final String PLUGIN_COMPONENT_CATEGORY = "Fingerprint Scanner";
	private static final String NDM_FUTRONIC_MAKE = "Futronic";
	/**
	 * Created in plugInternal and set to null in unplugInternal; every device goes through this
	 * one instance, including the last-error code that check and the capture loop read from it.
	 */
	private Scanner scannerApi;

	/**
	 * Gives each of the ten single fingers a pair of adjacent bits, on at bit 2k and off at bit
	 * 2k+1, from the left little finger (k=0) to the right little finger (k=9). For example,
	 * LEFT_INDEX_FINGER on is 64 (bit 6), and the right thumb plus right index on is 1024|4096 =
	 * 5120. Any other position gives 0.
	 */
	private static int mapLEDs(NFPosition position, boolean turnOn) {
		switch (position) {
		case LEFT_LITTLE_FINGER:
			return turnOn ? 1 : 2;
		case LEFT_RING_FINGER:
			return turnOn ? 4 : 8;
		case LEFT_MIDDLE_FINGER:
			return turnOn ? 16 : 32;
		case LEFT_INDEX_FINGER:
			return turnOn ? 64 : 128;
		case LEFT_THUMB:
			return turnOn ? 256 : 512;
		case RIGHT_THUMB:
			return turnOn ? 1024 : 2048;
		case RIGHT_INDEX_FINGER:
			return turnOn ? 4096 : 8192;
		case RIGHT_MIDDLE_FINGER:
			return turnOn ? 16384 : 32768;
		case RIGHT_RING_FINGER:
			return turnOn ? 65536 : 131072;
		case RIGHT_LITTLE_FINGER:
			return turnOn ? 262144 : 524288;
		default:
			return 0;
		}
	}

	/**
	 * True for exactly the ten positions that mapLEDs gives bits to, so multi-finger and unknown
	 * positions never add to the LED mask.
	 */
	private static boolean existsLED(NFPosition position) {
		switch (position) {
			case LEFT_LITTLE_FINGER:
			case LEFT_RING_FINGER:
			case LEFT_MIDDLE_FINGER:
			case LEFT_INDEX_FINGER:
			case LEFT_THUMB:
			case RIGHT_THUMB:
			case RIGHT_INDEX_FINGER:
			case RIGHT_MIDDLE_FINGER:
			case RIGHT_RING_FINGER:
			case RIGHT_LITTLE_FINGER:
				return true;
			default:
				return false;
		}
	}


	/**
	 * Reports a failed scanner call: it reads the error code from scannerApi, records it through
	 * setError and hands the result to NResult.check.
	 */
	private void check(boolean success) {
		if (!success) {
			NResult.check(setError(scannerApi.GetErrorCode()));
		}
	}

	/**
	 * Codes 536870916 and 536870917, which getErrorMessage describes as features the device or its
	 * firmware lacks, become UnsupportedOperationException; every other code is wrapped with its
	 * message in ExternalException. The return value is whatever NError.setLast gives for the
	 * stored error.
	 */
	private int setError(int errCode) {
		String msg = getErrorMessage(errCode);
		Throwable error;
		if (errCode == 536870916 || errCode == 536870917) {
			error = new UnsupportedOperationException(msg);
		} else {
			error = new ExternalException(errCode, msg);
		}
		return NError.setLast(error);
	}

	/**
	 * Turns a scanner error code into text for setError; a code not listed falls to the formatted
	 * message, so code 7 gives "Unknown ftrScanAPI error occured: Error code is 7".
	 */
	private String getErrorMessage(int errCode) {
		if (errCode == 0) {
			return "OK";
		} else if (errCode == 4306) {
			return "There is no fingerprint on the device";
		} else if (errCode == 536870913) {
			return "There is no stable fingerprint image on the device";
		} else if (errCode == 536870914) {
			return "Fake finger was detected";
		} else if (errCode == 536870916) {
			return "The device does not support the requested feature";
		} else if (errCode == 536870917) {
			return "The device firmware does not support the requested feature";
		} else if (errCode == 536870918) {
			return "The specified authorization code is not correct";
		} else if (errCode == 19) {
			return "Write Protect";
		} else if (errCode == 21) {
			return "Not ready";
		} else if (errCode == 8) {
			return "Not enough memory";
		} else if (errCode == 19) {
			return "Write Protect";
		} else if (errCode == 536870929) {
			return "System libusb error!";
		} else if (errCode == 50) {
			return "This feature is not supported";
		} else if (errCode == 536870919) {
			return "The roll operation is not started";
		} else if (errCode == 536870921) {
			return "Operation timeout...";
		} else if (errCode == 536870923) {
			return "Operation is already started";
		} else {
			return String.format("Unknown ftrScanAPI error occured: Error code is %d", errCode);
		}
	}

	/**
	 * Acts only while this device is capturing for the same pParam that captureFScanner stored, so
	 * a stale or foreign pParam does nothing. A roll in progress is aborted at the scanner first.
	 */
	private void cancel(NDMFutronicDevice device, Pointer pParam) {
		if (device.isCapturing && pParam.equals(device.pCaptureParam)) {
			if (device.isRolled) {
				check(scannerApi.RollAbort(false));
			}
			device.cancelCapturing = true;
			// The capture loop holds this monitor for the whole capture, so cancel waits here
			// until that capture has seen the flag and ended, then clears the flag so the next
			// capture starts uncancelled.
			synchronized (device.captureEvent) {
				device.cancelCapturing = false;
			}
		}
	}

	/**
	 * Runs from the finally block of captureFScanner, so the device is marked idle and the USB
	 * host device closed whether the capture ended normally or by an exception.
	 */
	private void finishCapture(NDMFutronicDevice device) {
		if (device == null) {
			throw new NullPointerException("device");
		}
		device.isCapturing = false;
		ftrUsbHost.CloseDevice();
	}

	/**
	 * Reopens the scanner API on the host device at index 0 only long enough to read the version
	 * text, then closes it again. A null version gives -1, which the device methods treat as an
	 * unknown model.
	 */
	private byte getDeviceCompatibility(UsbDevice usbDevice) {
		scannerApi.CloseDeviceUsbHost();
		ftrUsbHost.OpenDevice(0);
		scannerApi.OpenDeviceOnInterfaceUsbHost(ftrUsbHost);
		String versionString = scannerApi.GetVersionInfo();
		ftrUsbHost.CloseDevice();
		byte deviceCompatibility;
		if (versionString != null) {
			// The text before the first colon must be a decimal byte: a version beginning "16:"
			// gives 16, which getModel maps to FS26E.
			deviceCompatibility = Byte.valueOf(versionString.split("\\:")[0]);
		} else {
			deviceCompatibility = -1;
		}
		return deviceCompatibility;
	}

	/**
	 * Handles the answer to one permission request: it records whether the user refused and, if
	 * access was granted, refreshes the device list so the scanner can be added.
	 */
	private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_USB_PERMISSION.equals(action)) {
				boolean isPermissionGranted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
				// Once this is true, updateDeviceListInternal stops asking for permission on later
				// refreshes.
				mArePermissionsDenied = !isPermissionGranted;
				if (isPermissionGranted) {
					updateDeviceList();
				}
				// Unregistering after each answer makes the receiver one-shot, which is why
				// requestPermissionAsync registers it again before every request.
				NCore.getContext().unregisterReceiver(usbReceiver);
			}
		}
	};

	/**
	 * Returns at once; a scanner that needed permission joins the device list only after
	 * usbReceiver gets a granted answer and calls updateDeviceList.
	 */
	private void requestPermissionAsync(UsbDevice usbDevice) {
		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		// The permission answer is the app's own broadcast: from Android 13 the receiver is not exported, as
		// an app targeting Android 14 must say.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			NCore.getContext().registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			NCore.getContext().registerReceiver(usbReceiver, filter);
		}
		UsbManager usbManager = (UsbManager) NCore.getContext().getSystemService(Context.USB_SERVICE);
		usbManager.requestPermission(usbDevice, permissionIntent);
	}

	/**
	 * State kept for one attached scanner; the module passes it around as a native handle and gets
	 * it back through NDMDevice.fromHandle.
	 */
	private final class NDMFutronicDevice extends NDMDevice {

		private final UsbDevice device;
		private final int deviceId;
		private final float vertResolution;
		private final float horzResolution;
		private final int productId;
		private final int vendorId;
		/**
		 * Monitor held by captureFScanner for a whole capture; cancel locks it to wait for that
		 * capture to end.
		 */
		private Object captureEvent;
		/**
		 * The pParam of the running capture, which cancel compares against to decide whether a
		 * request is meant for it.
		 */
		private Pointer pCaptureParam;
		/**
		 * Set during each capture so that cancel knows to abort a roll at the scanner.
		 */
		private boolean isRolled;
		/**
		 * Stays -1 until updateDeviceListInternal probes the scanner; -1 and any unlisted code
		 * give "Unknown", a single UNKNOWN position, plain impressions only and no spoof support.
		 */
		private byte deviceCompatibility;

		/**
		 * Volatile because cancel and free set and read these from other threads than the one
		 * running the capture loop.
		 */
		private volatile boolean cancelCapturing;
		private volatile boolean isCapturing;

		NDMFutronicDevice(UsbDevice device) {
			super();
			this.device = device;
			deviceId = device.getDeviceId();
			// Both resolutions are fixed at 500 and copied onto each captured image.
			vertResolution = 500;
			horzResolution = 500;
			productId = device.getProductId();
			vendorId = device.getVendorId();
			captureEvent = new Object();
			deviceCompatibility = -1;
		}

		/**
		 * Identity rests on deviceId, productId and vendorId only, matching equals, so the capture
		 * state plays no part in hashing.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + deviceId;
			result = prime * result + productId;
			result = prime * result + vendorId;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			NDMFutronicDevice other = (NDMFutronicDevice) obj;
			if (deviceId != other.deviceId) {
				return false;
			}
			if (productId != other.productId) {
				return false;
			}
			if (vendorId != other.vendorId) {
				return false;
			}
			return true;
		}

		/**
		 * Maps the compatibility code to a model name; several codes can share one name, such as
		 * 15 and 24 for FS64.
		 */
		private String getModel() {
			switch (deviceCompatibility) {
				case 9:
					return "FS25";
				case 10:
					return "FS10";
				case 16:
					return "FS26E";
				case 18:
					return "FS26";
				case 20:
					return "FS26EU";
				case 22:
					return "FFS26H";
				case 8:
					return "FS60";
				case 15:
				case 24:
					return "FS64";
				case 6:
				case 12:
					return "FS90";
				case 21:
					return "FS84D";
				case 19:
					return "FS88HR";
				case 5:
					return "FS88";
				case 14:
					return "FS88H";
				case 13:
				case 23:
					return "FS80H";
				case 0:
				case 1:
				case 4:
				case 11:
					return "FS80";
				case 17:
					return "FS80HS";
				case 7:
					return "FS50";
				default:
					return "Unknown";
			}
		}

		/**
		 * Three groups: most models report only UNKNOWN, code 7 adds two-finger UNKNOWN, and codes
		 * 8, 15 and 24 add slaps, multi-finger and single-finger positions. A new array is built
		 * on every call.
		 */
		private NFPosition[] getSupportedPositions() {
			switch (deviceCompatibility) {
				case 0:// FS80
				case 1:// FS80
				case 4:// FS80
				case 5:// FS88
				case 6:// FS90
				case 9:// FS25
				case 10:// FS10
				case 11:// FS80
				case 12:// FS90
				case 13:// FS80H
				case 14:// FS88H
				case 16:// FS26E
				case 17:// FS80HS
				case 18:// FS26
				case 19:// FS88HR
				case 20:// FS26EU
				case 21:// FS84D
				case 22:// FFS26H
				case 23:// FS80H
					return new NFPosition[]{NFPosition.UNKNOWN};
				case 7:// FS50
					return new NFPosition[]{NFPosition.UNKNOWN, NFPosition.UNKNOWN_TWO_FINGERS};
				case 8:// FS60
				case 15:// FS64
				case 24:// FS64
					return new NFPosition[]{NFPosition.UNKNOWN, NFPosition.UNKNOWN_TWO_FINGERS,
						NFPosition.PLAIN_THUMBS, NFPosition.RIGHT_INDEX_MIDDLE_FINGERS,
						NFPosition.RIGHT_MIDDLE_RING_FINGERS, NFPosition.RIGHT_RING_LITTLE_FINGERS,
						NFPosition.LEFT_INDEX_MIDDLE_FINGERS, NFPosition.LEFT_MIDDLE_RING_FINGERS,
						NFPosition.LEFT_RING_LITTLE_FINGERS, NFPosition.RIGHT_INDEX_LEFT_INDEX_FINGERS,
						NFPosition.UNKNOWN_THREE_FINGERS, NFPosition.UNKNOWN_FOUR_FINGERS,
						NFPosition.RIGHT_INDEX_MIDDLE_RING_FINGERS, NFPosition.RIGHT_MIDDLE_RING_LITTLE_FINGERS,
						NFPosition.LEFT_INDEX_MIDDLE_RING_FINGERS, NFPosition.LEFT_MIDDLE_RING_LITTLE_FINGERS,
						NFPosition.RIGHT_THUMB,
						NFPosition.RIGHT_INDEX_FINGER, NFPosition.RIGHT_MIDDLE_FINGER, NFPosition.RIGHT_RING_FINGER,
						NFPosition.RIGHT_LITTLE_FINGER, NFPosition.LEFT_THUMB, NFPosition.LEFT_INDEX_FINGER,
						NFPosition.LEFT_MIDDLE_FINGER, NFPosition.LEFT_RING_FINGER, NFPosition.LEFT_LITTLE_FINGER,
						NFPosition.PLAIN_LEFT_FOUR_FINGERS, NFPosition.PLAIN_RIGHT_FOUR_FINGERS};
				default:
					return new NFPosition[]{NFPosition.UNKNOWN};
			}
		}

		/**
		 * Rolled impressions are offered only for codes 7, 8, 15 and 24; captureFScanner rejects a
		 * rolled capture on any device whose list lacks one.
		 */
		private NFImpressionType[] getSupportedImpressionTypes() {
			switch (deviceCompatibility) {
				case 0:// FS80
				case 1:// FS80
				case 4:// FS80
				case 5:// FS88
				case 6:// FS90
				case 9:// FS25
				case 10:// FS10
				case 11:// FS80
				case 12:// FS90
				case 13:// FS80H
				case 14:// FS88H
				case 16:// FS26E
				case 17:// FS80HS
				case 18:// FS26
				case 19:// FS88HR
				case 20:// FS26EU
				case 21:// FS84D
				case 22:// FFS26H
				case 23:// FS80H
					return new NFImpressionType[]{NFImpressionType.LIVE_SCAN_PLAIN};
				case 7:// FS50
				case 8:// FS60
				case 15:// FS64
				case 24:// FS64
					return new NFImpressionType[]{NFImpressionType.LIVE_SCAN_PLAIN,
						NFImpressionType.LIVE_SCAN_ROLLED};
				default:
					return new NFImpressionType[]{NFImpressionType.LIVE_SCAN_PLAIN};
			}
		}

		/**
		 * Codes not in either list, including -1, fall through to false.
		 */
		private boolean isSpoofSupported() {
			switch (deviceCompatibility) {
				case 0:
				case 1:
				case 4:
				case 5:
				case 9:
				case 11:
				case 13:
				case 14:
				case 16:
				case 17:
				case 18:
				case 19:
				case 20:
				case 22:
				case 23:
					return true;
				case 6:
				case 7:
				case 8:
				case 10:
				case 12:
				case 15:
				case 21:
				case 24:
					return false;
			}
			return false;
		}
	}

	/**
	 * Option mask handed to SetOptions at each capture; bit 1 is the spoof-detection switch, and
	 * the value is shared by every device of the module.
	 */
	private int mOptionsFlag = 0;
	private boolean mArePermissionsDenied = false;
	/**
	 * USB host link created in plugInternal; each capture, probe or free opens and closes the
	 * device through it.
	 */
	private UsbDeviceDataExchangeImpl ftrUsbHost;
	/**
	 * Built in plugInternal before the first device scan, since that scan may already request
	 * permission with it.
	 */
	private PendingIntent permissionIntent = null;

	private static NDMFutronic instance;

	/**
	 * Creates the one module instance on first call; synchronized so that concurrent first calls
	 * cannot build two.
	 */
	public static synchronized NModule moduleOf() {
		if (instance == null) {
			instance = new NDMFutronic();
		}
		return instance.getModule();
	}

	private NDMFutronic() {
		super();
	}

	/**
	 * Cancels any capture of this device using its own stored pParam, so a running capture always
	 * matches, then closes the scanner API's host device.
	 */
	protected void free(NDMDevice value) {
		if (value == null) {
			throw new NullPointerException("value");
		}
		NDMFutronicDevice device = (NDMFutronicDevice) value;
		cancel(device, device.pCaptureParam);
		scannerApi.CloseDeviceUsbHost();
		device = null;
	}

	/**
	 * Order matters here: the native libraries must be loaded before the Scanner is built, the
	 * Looper must exist before the Handler, and permissionIntent must exist before
	 * updateDeviceList can ask for permission.
	 */
	protected void plugInternal(String directory) {
		if (NCore.getContext() == null) {
			throw new NullPointerException("Android context is not set. Use NCore.setContext()");
		}
		if (Build.VERSION.SDK_INT < 19) {
			throw new UnsupportedOperationException("Android API Level is lower than minimum required API 19");
		}

		// On these manufacturers plugging stops early, and updateDeviceListInternal keeps the
		// device list as it is.
		String manufancturer = Build.MANUFACTURER.toLowerCase();
		if ("saral".equals(manufancturer) || "pelnofen".equals(manufancturer)) {
			Log.d(TAG, "Module is not loaded on Saral and Pelnofen devices. Pelnofen scanner module is used instead.");
			return;
		}
		NCore.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		System.loadLibrary("usb-1.0");
		System.loadLibrary("ftrScanAPI");
		System.loadLibrary("ftrMathAPIAndroid");
		System.loadLibrary("ftrScanApiAndroidJni");

		// new Handler() with no arguments needs a Looper on the calling thread, so one is prepared
		// when the thread has none.
		Looper looper = Looper.myLooper();
		if (looper == null) {
			Looper.prepare();
		}

		ftrUsbHost = new UsbDeviceDataExchangeImpl(NCore.getContext(), new Handler());
		scannerApi = new Scanner();
		scannerApi.SetGlobalSyncDir(NCore.getContext().getExternalFilesDir(null).toString());
		// Sets the starting option mask with the spoof bit cleared.
		mOptionsFlag = 64;
		// Mutable, so that the system can add the answer to the intent; an explicit package, as
		// Android 14 requires of a mutable PendingIntent.
		permissionIntent = PendingIntent.getBroadcast(NCore.getContext(), 0, new Intent(ACTION_USB_PERMISSION).setPackage(NCore.getContext().getPackageName()),
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
		updateDeviceList();
	}

	/**
	 * Destroy failures are only logged, and ftrUsbHost is set to null in either case so a later
	 * plug starts afresh.
	 */
	protected void unplugInternal() {
		scannerApi = null;
		try {
			if (ftrUsbHost != null) {
				ftrUsbHost.Destroy();
			}
		} catch (Exception ex) {
			Log.e(TAG, "", ex);
		} finally {
			ftrUsbHost = null;
		}
	}

	protected String getModuleName() {
		return MODULE_NAME;
	}

	protected String getModuleCopyrightYears() {
		return MODULE_COPYRIGHT_YEARS;
	}

	protected int getComponentVersionMajor() {
		return COMPONENT_VERSION_MAJOR;
	}

	protected int getComponentVersionMinor() {
		return COMPONENT_VERSION_MINOR;
	}

	protected int getModuleVersionBuild() {
		return MODULE_VERSION_BUILD;
	}

	protected int getModuleVersionRevision() {
		return MODULE_VERSION_REVISION;
	}

	protected String getPluginComponentCategory() {
		return PLUGIN_COMPONENT_CATEGORY;
	}

	protected String getPluginName() {
		return PLUGIN_NAME;
	}

	public EnumSet<NDeviceType> getSupportedDeviceTypes() {
		return EnumSet.of(NDeviceType.FINGER_SCANNER);
	}

	/**
	 * Rebuilds the list from what is attached now, so a scanner that was unplugged drops out. Only
	 * devices that IsFutronicDevice accepts by vendor and product id are looked at.
	 */
	public List<NDMDevice> updateDeviceListInternal() {
		String manufancturer = Build.MANUFACTURER.toLowerCase();
		if ("saral".equals(manufancturer) || "pelnofen".equals(manufancturer)) {
			return getDevices();
		}
		List<NDMDevice> devices = new ArrayList<NDMDevice>();
		UsbManager usbManager = (UsbManager) NCore.getContext().getSystemService(Context.USB_SERVICE);
		final HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
		final Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
		while (deviceIterator.hasNext()) {
			UsbDevice usbDevice = deviceIterator.next();
			boolean exists = false;
			if (UsbDeviceDataExchangeImpl.IsFutronicDevice(usbDevice.getVendorId(), usbDevice.getProductId())) {
				// An existing entry with the same deviceId is kept rather than rebuilt, so its
				// capture state and compatibility code carry over.
				for (NDMDevice ndmDevice : getDevices()) {
					if (ndmDevice instanceof NDMFutronicDevice) {
						NDMFutronicDevice futronicDevice = (NDMFutronicDevice) ndmDevice;
						if (futronicDevice.deviceId == usbDevice.getDeviceId()) {
							exists = true;
							devices.add(ndmDevice);
							break;
						}
					}
				}
				// A new scanner is probed only when permission is already held; otherwise
				// permission is requested unless it was denied earlier, and the scanner stays out
				// of this list.
				if (!exists && usbManager.hasPermission(usbDevice)) {
					NDMFutronicDevice futronicDevice = new NDMFutronicDevice(usbDevice);
					futronicDevice.deviceCompatibility = getDeviceCompatibility(usbDevice);
					devices.add(futronicDevice);
				} else if (!exists && !mArePermissionsDenied) {
					requestPermissionAsync(usbDevice);
				}
			}
		}
		return devices;
	}

	public EnumSet<NDeviceType> getDeviceType(Pointer pDevice) {
		return EnumSet.of(NDeviceType.FINGER_SCANNER);
	}

	public String getDeviceId(Pointer pDevice) {
		NDMFutronicDevice device = NDMDevice.fromHandle(pDevice, NDMFutronicDevice.class);
		// A device whose model is FS26 and whose deviceId is 1002 gives "Futronic FS26 #1002".
		return String.format("%s %s #%d", NDM_FUTRONIC_MAKE, device.getModel(), device.deviceId);
	}

	public String getDeviceDisplayName(Pointer pDevice) {
		NDMFutronicDevice device = NDMDevice.fromHandle(pDevice, NDMFutronicDevice.class);
		return String.format("%s %s", NDM_FUTRONIC_MAKE, device.getModel());
	}

	public String getDeviceMake(Pointer pDevice) {
		return NDM_FUTRONIC_MAKE;
	}

	public String getDeviceModel(Pointer pDevice) {
		NDMFutronicDevice device = NDMDevice.fromHandle(pDevice, NDMFutronicDevice.class);
		return device.getModel();
	}

	public void cancelBiometricDevice(Pointer pDevice, Pointer pParam) {
		NDMFutronicDevice device = NDMDevice.fromHandle(pDevice, NDMFutronicDevice.class);
		cancel(device, pParam);
	}

	public int getBiometricDeviceVendorId(Pointer pDevice) {
		return NDMDevice.fromHandle(pDevice, NDMFutronicDevice.class).vendorId;
	}

	public int getBiometricDeviceProductId(Pointer pDevice) {
		return NDMDevice.fromHandle(pDevice, NDMFutronicDevice.class).productId;
	}

	public EnumSet<NBiometricType> getBiometricDeviceBiometricType(Pointer pDevice) {
		return EnumSet.of(NBiometricType.FINGER);
	}

	public NFImpressionType[] getFScannerSupportedImpressionTypes(Pointer pDevice) {
		NDMFutronicDevice device = NDMDevice.fromHandle(pDevice, NDMFutronicDevice.class);
		return device.getSupportedImpressionTypes();
	}

	public NFPosition[] getFScannerSupportedPositions(Pointer pDevice) {
		NDMFutronicDevice device = NDMDevice.fromHandle(pDevice, NDMFutronicDevice.class);
		return device.getSupportedPositions();
	}

	public boolean isBiometricDeviceSpoofDetectionSupported(Pointer pDevice) {
		NDMFutronicDevice device = NDMDevice.fromHandle(pDevice, NDMFutronicDevice.class);
		return device.isSpoofSupported();
	}

	/**
	 * Reads bit 1 of the shared option mask; the device pointer plays no part.
	 */
	public boolean getBiometricDeviceSpoofDetection(Pointer pDevice) {
		return (mOptionsFlag & 1) == 1;
	}

	/**
	 * Sets or clears bit 1 only and leaves the other bits as they are: a mask of 65 becomes 64
	 * when cleared, and 64 becomes 65 when set. The change takes effect at the next capture's
	 * SetOptions call.
	 */
	public void setBiometricDeviceSpoofDetection(Pointer pDevice, boolean value, Pointer pParam) {
		if (value) {
			mOptionsFlag |= 1;
		} else {
			if ((mOptionsFlag & 1) == 1) {
				mOptionsFlag ^= 1;
			}
		}
	}

	/**
	 * Captures one fingerprint image into images[0] by polling frames until preview returns a
	 * final status; that status is returned and the image is set only when it is OK. Only
	 * automatic capture is accepted, and a second capture on a busy device is refused.
	 */
	public NBiometricStatus captureFScanner(Pointer pDevice, NObject captureInfo, NFImpressionType impressionType,
											NFPosition position, NFPosition[] arMissingPositions, boolean automatic,
											int timeoutMilliseconds, NFAttributes[] objects, NImage[] images, int imagesLength,
											NDMInterfaceV1.FScannerPreview preview, Pointer pParam) {
		final NDMFutronicDevice device = NDMDevice.fromHandle(pDevice, NDMFutronicDevice.class);
		NImage image = null;
		NBiometricStatus status = NBiometricStatus.NONE;
		byte[] data = null;
		int fMask = 0;
		int width = 0;
		int height = 0;
		if (!automatic) {
			throw new UnsupportedOperationException("Module does not support non-automatic capturing");
		} else if (device.isCapturing) {
			throw new IllegalStateException("Scanner is already capturing");
		}

		// Holding captureEvent for the whole capture is what makes cancel wait for its end.
		synchronized (device.captureEvent) {
			try {
				device.isCapturing = true;
				device.pCaptureParam = pParam;
				// The device is reopened for each capture because finishCapture and the device
				// probe close it afterwards.
				scannerApi.CloseDeviceUsbHost();
				check(ftrUsbHost.OpenDevice(0));
				check(scannerApi.OpenDeviceOnInterfaceUsbHost(ftrUsbHost));

				if (impressionType.isRolled()) {
					boolean isRolledTypeSupported = false;
					NFImpressionType[] supportedTypes = device.getSupportedImpressionTypes();
					for (NFImpressionType fImp : supportedTypes) {
						if (fImp.isRolled()) {
							isRolledTypeSupported = true;
						}
					}
					if (!isRolledTypeSupported) {
						throw new UnsupportedOperationException("Scanner does not support rolled finger capturing");
					}
					// Extra roll options are set only for codes 8, 15 and 24.
					if (device.deviceCompatibility == 8 || device.deviceCompatibility == 15 || device.deviceCompatibility == 24) { // FS60 FS64
						check(scannerApi.SetOptions(1792, 256));
					}
				} else {
					// light fingers specified positions
					for (int i = 0; i < objects.length; ++i) {
						NFAttributes object = objects[i];
						NFPosition objectPosition = object.getPosition();
						NBiometricStatus objectStatus = object.getStatus();
						// Only the ten single fingers light LEDs, and only when not marked
						// OBJECT_MISSING: right thumb and right index present give a mask of
						// 1024|4096 = 5120.
						if (existsLED(objectPosition) && objectStatus != NBiometricStatus.OBJECT_MISSING) {
							fMask |= mapLEDs(objectPosition, true);
						}
					}
					if (fMask != 0) {
						check(scannerApi.ControlPin3(fMask, 0, 0));
					}
				}

				device.isRolled = impressionType.isRolled();

				// The mask goes in as both arguments, so a spoof setting changed since the last
				// capture is applied here.
				check(scannerApi.SetOptions(mOptionsFlag, mOptionsFlag));

				check(scannerApi.GetImageSize());
				width = scannerApi.GetImageWidth();
				height = scannerApi.GetImaegHeight();

				// The roll is started only after the image size has been read.
				if (impressionType.isRolled()) {
					check(scannerApi.RollStart());
				}

				if (width <= 0 || height <= 0) {
					throw new IllegalArgumentException("Invalid scanner returned image size");
				}
				// One byte per pixel with a row stride equal to width; the image wraps this array,
				// so each frame read into data shows directly in the image. A 320 by 480 scanner
				// gives 153600 bytes.
				data = new byte[width * height];
				image = NImage.getWrapper(NPixelFormat.GRAYSCALE_8U, width, height, width, NBuffer.fromArray(data));
				image.setHorzResolution(device.horzResolution);
				image.setVertResolution(device.vertResolution);

				captureInfo.setProperty("Fingers.PerformDetection", true);

				do {
					if (device.cancelCapturing) {
						status = NBiometricStatus.CANCELED;
					} else {
						boolean frameReady = false;
						// In plain mode a frame is read only while a finger is present; in rolled
						// mode a roll frame is requested on every pass.
						if (impressionType.isRolled() || scannerApi.IsFingerPresent()) {
							if (impressionType.isRolled()) {
								frameReady = scannerApi.RollGetImage(-1, data);
							} else {
								frameReady = scannerApi.GetFrame(data);
							}

							// When a frame is read, the status passed to preview is the one left
							// by the previous pass, NONE on the first.
							if (!frameReady) {
								// codes below mean no usable frame yet; any other code is an error
								int errorCode = scannerApi.GetErrorCode();
								// These two codes, a frame without a stable image and no finger on
								// the device, blank the buffer to white; the other codes keep the
								// last frame in the image.
								if (errorCode == 536870913) {
									status = NBiometricStatus.OBJECT_NOT_FOUND;
									Arrays.fill(data, (byte) 0xFF);
								} else if (errorCode == 4306) {
									status = NBiometricStatus.OBJECT_NOT_FOUND;
									Arrays.fill(data, (byte) 0xFF);
								} else if (errorCode == 536870919) {
									status = NBiometricStatus.OBJECT_NOT_FOUND;
								} else if (errorCode == 536870924) {
									status = NBiometricStatus.OBJECT_NOT_FOUND;
								} else if (errorCode == 536870920) {
									status = NBiometricStatus.OBJECT_NOT_FOUND;
								} else if (errorCode == 536870925) {
									status = NBiometricStatus.OBJECT_NOT_FOUND;
								} else if (errorCode == 536870926) {
									status = NBiometricStatus.OBJECT_NOT_FOUND;
								} else if (errorCode == 536870914) {
									status = NBiometricStatus.SPOOF_DETECTED;
								} else {
									// Any other code is handed to setError and NResult.check.
									NResult.check(setError(errorCode));
								}
							}
						} else {
							status = NBiometricStatus.OBJECT_NOT_FOUND;
							Arrays.fill(data, (byte) 0xFF);
						}
						// The preview callback judges each frame and returns the status that the
						// loop condition tests with isFinal; a cancelled pass skips the callback.
						status = preview.preview(device, captureInfo, image, status, pParam);
						// A rolled pass without a frame must not end as OK: an OK verdict is reset
						// to NONE, any other verdict (timeout, spoof, cancel) stands.
						if (impressionType.isRolled() && !frameReady && status == NBiometricStatus.OK) {
							status = NBiometricStatus.NONE;
						}
					}
				} while (!status.isFinal());
			} finally {
				// A failed or cancelled capture hands out null; on OK a reference is added to the
				// image handle before the image is put in images[0].
				if (status != NBiometricStatus.OK) {
					image = null;
				} else {
					NObject.ref(image.getHandle());
				}
				// LEDs are switched off only when this capture lit some, so a mask of 0 makes no
				// pin call. The capture is finished even when switching them off fails.
				try {
					if (fMask != 0) {
						check(scannerApi.ControlPin3(0, 0, 0));
					}
				} finally {
					// images[0] is written and the device finished even if switching the LEDs off
					// fails.
					images[0] = image;
					finishCapture(device);
				}
			}
		}
		return status;
	}
}
