/*
 * Exposes Integrated Biometrics USB fingerprint scanners on Android through the NDMModuleV1Impl
 * device-module interface, using the IBScanUltimate SDK. plugInternal creates the USB permission
 * intent and the SDK instance, and updateDeviceListInternal wraps each attached scanner in an
 * NDMIntegratedBiometricsDevice, reusing wrappers by USB device id. captureFScanner opens a
 * scanner on first use through init (permission, SDK index lookup, asynchronous open), installs a
 * listener whose callbacks write the device's status and image, and then polls until that status
 * is final or the capture is cancelled. The module-wide isCapturing flag, the static LEDsStatus
 * accumulator and the per-device captureEvent monitor tie capture, cancel, enumeration and cleanup
 * together; finishCapture always runs last.
 */
package com.pelnenor.devices.fscanners.integratedbiometrics;

import android.app.ActivityManager;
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
import java.util.Objects;
import java.util.concurrent.TimeoutException;

/**
 * A single instance exists: the constructor is private and moduleOf creates the object lazily and
 * hands out its NModule.
 */
public final class NDMIntegratedBiometrics extends NDMModuleV1Impl {

	/**
	 * Maps a USB product id to a model name and to the finger positions and impression types that
	 * model can capture; ids with no entry resolve to UNKNOWN.
	 */
	private enum IBScanDeviceDescription implements NEnum {
		UNKNOWN(PID_UNKNOWN, "Unknown"),

		CURVE(PID_CURVE, "Curve"),

		WATSON(PID_WATSON, "Watson"),

		WATSON_REV1(PID_WATSON_REV1, "Watson"),

		SHERLOCK(PID_SHERLOCK, "Sherlock"),

		WATSON_MINI(PID_WATSON_MINI, "Watson Mini"),

		COLUMBO(PID_COLUMBO, "Columbo"),

		COLUMBO_REV1(PID_COLUMBO_REV1, "Columbo"),

		HOLMES(PID_HOLMES, "Holmes"),

		KOJAK(PID_KOJAK, "Kojak"),

		FIVE0(PID_FIVE0, "FIVE-0"),

		DANNO(PID_DANNO, "Danno"),

		COLUMBO_MINI(PID_COLUMBO_MINI, "Columbo Mini");

		private static final Map<Integer, IBScanDeviceDescription> lookup;

		static {
			lookup = NTypes.getEnumMap(IBScanDeviceDescription.class);
		}

		/**
		 * Any exception from NTypes.getEnum is turned into UNKNOWN, so callers never get a failure
		 * from this lookup.
		 */
		public static IBScanDeviceDescription get(int value) {
			try {
				return NTypes.getEnum(value, lookup);
			} catch (Exception e) {
				return UNKNOWN;
			}
		}

		private int productId;
		private String model;

		/**
		 * WATSON and WATSON_REV1 share the model string "Watson", and COLUMBO and COLUMBO_REV1
		 * share "Columbo", so names built from the model cannot tell those revisions apart.
		 */
		private IBScanDeviceDescription(int productId, String model) {
			this.productId = productId;
			this.model = model;
		}

		/**
		 * The switch is on the stored product id. There are three tiers: single-finger models,
		 * models that add two-finger capture, and PID_KOJAK and PID_FIVE0 with the full list.
		 * UNKNOWN falls to the default. A new array is built on every call, so a caller may change
		 * it freely.
		 */
		private NFPosition[] getSupportedPositions() {
			switch (this.productId) {
			case PID_CURVE:
			case PID_COLUMBO:
			case PID_COLUMBO_REV1:
			case PID_HOLMES:
			case PID_DANNO:
			case PID_COLUMBO_MINI:
				return new NFPosition[] { NFPosition.UNKNOWN };
			case PID_WATSON:
			case PID_WATSON_REV1:
			case PID_SHERLOCK:
			case PID_WATSON_MINI:
				return new NFPosition[] { NFPosition.UNKNOWN,
						NFPosition.UNKNOWN_TWO_FINGERS };
			case PID_KOJAK:
			case PID_FIVE0:
				return new NFPosition[] { NFPosition.UNKNOWN,
						NFPosition.UNKNOWN_TWO_FINGERS,
						NFPosition.PLAIN_THUMBS,
						NFPosition.RIGHT_INDEX_MIDDLE_FINGERS,
						NFPosition.RIGHT_MIDDLE_RING_FINGERS,
						NFPosition.RIGHT_RING_LITTLE_FINGERS,
						NFPosition.LEFT_INDEX_MIDDLE_FINGERS,
						NFPosition.LEFT_MIDDLE_RING_FINGERS,
						NFPosition.LEFT_RING_LITTLE_FINGERS,
						NFPosition.RIGHT_INDEX_LEFT_INDEX_FINGERS,
						NFPosition.UNKNOWN_THREE_FINGERS,
						NFPosition.UNKNOWN_FOUR_FINGERS,
						NFPosition.RIGHT_INDEX_MIDDLE_RING_FINGERS,
						NFPosition.RIGHT_MIDDLE_RING_LITTLE_FINGERS,
						NFPosition.LEFT_INDEX_MIDDLE_RING_FINGERS,
						NFPosition.LEFT_MIDDLE_RING_LITTLE_FINGERS,
						NFPosition.RIGHT_THUMB, NFPosition.RIGHT_INDEX_FINGER,
						NFPosition.RIGHT_MIDDLE_FINGER,
						NFPosition.RIGHT_RING_FINGER,
						NFPosition.RIGHT_LITTLE_FINGER, NFPosition.LEFT_THUMB,
						NFPosition.LEFT_INDEX_FINGER,
						NFPosition.LEFT_MIDDLE_FINGER,
						NFPosition.LEFT_RING_FINGER,
						NFPosition.LEFT_LITTLE_FINGER,
						NFPosition.PLAIN_LEFT_FOUR_FINGERS,
						NFPosition.PLAIN_RIGHT_FOUR_FINGERS };
			default:
				return new NFPosition[] { NFPosition.UNKNOWN };
			}
		}

		/**
		 * Models in the two-finger and full tiers also allow rolled capture. Every other model,
		 * UNKNOWN included, reports plain live-scan only.
		 */
		private NFImpressionType[] getSupportedImpressionTypes() {
			switch (this.productId) {
			case PID_CURVE:
			case PID_COLUMBO:
			case PID_COLUMBO_REV1:
			case PID_HOLMES:
			case PID_DANNO:
			case PID_COLUMBO_MINI:
				return new NFImpressionType[] { NFImpressionType.LIVE_SCAN_PLAIN };
			case PID_WATSON:
			case PID_WATSON_REV1:
			case PID_SHERLOCK:
			case PID_WATSON_MINI:
			case PID_KOJAK:
			case PID_FIVE0:
				return new NFImpressionType[] {
						NFImpressionType.LIVE_SCAN_PLAIN,
						NFImpressionType.LIVE_SCAN_ROLLED };
			default:
				return new NFImpressionType[] { NFImpressionType.LIVE_SCAN_PLAIN };
			}
		}

		public String getModel() {
			return this.model;
		}

		public int getValue() {
			return this.productId;
		}

	}

	/**
	 * Per-scanner state: the USB ids are fixed at construction, the SDK handle is set by init, and
	 * the capture fields are written by SDK listener callbacks and read by the polling loop in
	 * captureFScanner.
	 */
	private final class NDMIntegratedBiometricsDevice extends NDMDevice {

		private final int deviceId;
		private final int vendorId;
		private final int productId;

		/**
		 * Monitor held by captureFScanner for a whole capture. cancel briefly takes it, so cancel
		 * cannot return before the capture has left its loop.
		 */
		private Object captureEvent;
		private NImage image;
		private boolean initialized;
		/**
		 * Volatile because cancel sets it on one thread while the capture loop polls it on
		 * another.
		 */
		private volatile boolean cancelCapturing;

		/**
		 * The pParam of the capture in progress. cancel only acts when it is given this same
		 * pointer.
		 */
		private Pointer pCaptureParam;
		/**
		 * Number of fingers expected (1 to 4), set from the position before each capture and
		 * compared against by the finger-quality callback.
		 */
		private int fpToScan;
		private final boolean isSpoofSupported = true;
		/**
		 * Stored by setBiometricDeviceSpoofDetection and applied to the SDK only when a capture
		 * starts. It also enables the per-finger spoof check on results.
		 */
		private boolean spoofEnabled;

		/**
		 * Filled by init from the SDK's description of the opened scanner; null until the first
		 * successful init.
		 */
		private String serialNumber;

		private IBScanDeviceDescription deviceDescription;
		/**
		 * Volatile because scanDeviceOpenComplete writes it on an SDK thread while init waits for
		 * it on the caller's thread.
		 */
		private volatile IBScanDevice ibScanDevice;
		private UsbDevice usbDevice;
		/**
		 * Shared between the listener callbacks and the capture loop. The loop ends as soon as the
		 * value is final.
		 */
		private volatile NBiometricStatus status = NBiometricStatus.NONE;

		/**
		 * The ids come from the USB descriptor at construction. The description comes from the
		 * product id, so an unlisted id gets UNKNOWN and its plain single-finger capabilities.
		 */
		NDMIntegratedBiometricsDevice(UsbDevice usbDevice) {
			this.image = null;
			this.usbDevice = usbDevice;
			this.deviceId = usbDevice.getDeviceId();
			this.vendorId = usbDevice.getVendorId();
			this.productId = usbDevice.getProductId();
			this.deviceDescription = IBScanDeviceDescription
					.get(this.productId);
			this.captureEvent = new Object();
		}

		public String getSerialNumber() {
			return serialNumber;
		}

		public void setSerialNumber(String serial) {
			this.serialNumber = serial;
		}
	}

	private static final String TAG = NDMIntegratedBiometrics.class
			.getSimpleName();

	/**
	 * Built from the class name so the action is unique to this module. Both the PendingIntent and
	 * the receiver's filter use it, which is how the system's permission answer reaches
	 * usbReceiver.
	 */
	private static final String ACTION_USB_PERMISSION = NDMIntegratedBiometrics.class
			.getName() + ".USB_PERMISSION";
	private static final String MODULE_NAME = "NdmIntegratedBiometrics";
	private static final String MODULE_COPYRIGHT_YEARS = "2013-2022";
	private static final int COMPONENT_VERSION_MAJOR = 12;
	private static final int COMPONENT_VERSION_MINOR = 3;
	private static final int MODULE_VERSION_BUILD = 0;
	private static final int MODULE_VERSION_REVISION = 0;
	private static final String PLUGIN_NAME = "IntegratedBiometrics";
	private static final String PLUGIN_COMPONENT_CATEGORY = "Fingerprint Scanner";

	private static final String NDM_INTEGRATED_BIOMETRICS_MAKE = "Integrated Biometrics";

	private static final int PID_UNKNOWN = 0x0000;

	private static final int PID_CURVE = 0x1004;
	private static final int PID_WATSON = 0x1005;
	private static final int PID_WATSON_REV1 = 0x1006;
	private static final int PID_SHERLOCK = 0x1010;
	private static final int PID_WATSON_MINI = 0x1020;
	private static final int PID_COLUMBO = 0x1100;
	private static final int PID_COLUMBO_REV1 = 0x1101;
	private static final int PID_HOLMES = 0x1200;
	private static final int PID_KOJAK = 0x1300;
	private static final int PID_FIVE0 = 0x1500;
	private static final int PID_DANNO = 0x1600;
	private static final int PID_COLUMBO_MINI = 0x7100;
	private static final boolean DEBUG = false;

	/**
	 * Module-wide rather than per device: only one capture runs across all scanners, and while it
	 * is set enumeration returns the current list unchanged.
	 */
	private volatile boolean isCapturing = false;
	/**
	 * Set in plugInternal from checkCredenceService. When true, the SDK is never loaded and
	 * enumeration only returns the devices already known.
	 */
	private boolean mCredenceDevice = false;
	/**
	 * Static accumulator shared by mapLEDs and the capture loop; the loop zeroes it before
	 * rebuilding the pattern each pass.
	 */
	private static int LEDsStatus;

	private static NDMIntegratedBiometrics instance;

	/**
	 * ORs one of two bits for the finger into LEDsStatus, the first when isRed is true, and
	 * returns the whole accumulated value. Example: from 0, RIGHT_THUMB with isRed gives
	 * 0x00080000, then LEFT_THUMB without isRed gives 0x00090000. Positions that are not single
	 * fingers leave the value unchanged.
	 */
	private static int mapLEDs(NFPosition position, boolean isRed) {
		// Represents the value used by Integrated Biometrics
		// SDK to synchronize "LEDs Colors" with "Platen LEDs".
		switch (position) {
		case RIGHT_THUMB:
			LEDsStatus = isRed ? (LEDsStatus |=  0x00080000) : (LEDsStatus |= 0x00040000);
			break;
		case RIGHT_INDEX_FINGER:
			LEDsStatus = isRed ? (LEDsStatus |=  0x00002000) : (LEDsStatus |= 0x00001000);
			break;
		case RIGHT_MIDDLE_FINGER:
			LEDsStatus = isRed ? (LEDsStatus |=  0x00008000) : (LEDsStatus |= 0x00004000);
			break;
		case RIGHT_RING_FINGER:
			LEDsStatus = isRed ? (LEDsStatus |=  0x00000200) : (LEDsStatus |= 0x00000100);
			break;
		case RIGHT_LITTLE_FINGER:
			LEDsStatus = isRed ? (LEDsStatus |=  0x00000800) : (LEDsStatus |= 0x00000400);
			break;
		case LEFT_THUMB:
			LEDsStatus = isRed ? (LEDsStatus |=  0x00020000) : (LEDsStatus |= 0x00010000);
			break;
		case LEFT_INDEX_FINGER:
			LEDsStatus = isRed ? (LEDsStatus |=  0x00800000) : (LEDsStatus |= 0x00400000);
			break;
		case LEFT_MIDDLE_FINGER:
			LEDsStatus = isRed ? (LEDsStatus |=  0x00200000) : (LEDsStatus |= 0x00100000);
			break;
		case LEFT_RING_FINGER:
			LEDsStatus = isRed ? (LEDsStatus |=  0x08000000) : (LEDsStatus |= 0x04000000);
			break;
		case LEFT_LITTLE_FINGER:
			LEDsStatus = isRed ? (LEDsStatus |=  0x02000000) : (LEDsStatus |= 0x01000000);
			break;
		default:
			break;
		}
		return LEDsStatus;
	}

	/**
	 * True for the same ten single-finger positions mapLEDs handles. The capture loop uses it to
	 * skip objects that have no LED.
	 */
	private static boolean existsLED(NFPosition position) {
		switch (position) {
		case RIGHT_THUMB:
		case RIGHT_INDEX_FINGER:
		case RIGHT_MIDDLE_FINGER:
		case RIGHT_RING_FINGER:
		case RIGHT_LITTLE_FINGER:
		case LEFT_THUMB:
		case LEFT_INDEX_FINGER:
		case LEFT_MIDDLE_FINGER:
		case LEFT_RING_FINGER:
		case LEFT_LITTLE_FINGER:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Turns an SDK error type into readable text for the exceptions built by check; any type not
	 * listed gets the generic default message.
	 */
	private static String getErrorMessage(IBScanException.Type type) {
		String message;
		switch (type) {
		case INVALID_PARAM_VALUE:
			message = "Invalid parameter value";
			break;
		case INVALID_ACCESS_POINTER:
			message = "Invalid access pointer address";
			break;
		case CHANNEL_IO_INVALID_HANDLE:
			message = "Invalid handle";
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
		case CHANNEL_IO_CAMERA_WRONG:
			message = "Camera communication failed";
			break;
		case CHANNEL_IO_COMMAND_FAILED:
			message = "Command execution failed";
			break;
		case CHANNEL_IO_FRAME_MISSING:
			message = "Camera frame is missing";
			break;
		case CHANNEL_IO_READ_FAILED:
			message = "Input communication failed";
			break;
		case CHANNEL_IO_WRITE_FAILED:
			message = "Output communication failed";
			break;
		case CHANNEL_IO_SLEEP_STATUS:
			message = "Sleep status command failed";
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
		case DEVICE_LOCK_INVALID_BUFF:
			message = "Device locked, invalid buffer";
			break;
		case DEVICE_LOCK_INFO_EMPTY:
			message = "Device locked, empty device info";
			break;
		case DEVICE_LOCK_INFO_NOT_MATCHED:
			message = "Device locked, device info not matched";
			break;
		case DEVICE_LOCK_INVALID_CHECKSUM:
			message = "Device locked, invalid device checksum";
			break;
		case DEVICE_LOCK_INVALID_KEY:
			message = "Device locked, invalid device key";
			break;
		case DEVICE_LOCK_LOCKED:
			message = "Device locked, device lock failed";
			break;
		case DEVICE_LOCK_ILLEGAL_DEVICE:
			message = "Device locked, illegal device";
			break;
		case ALREADY_ENHANCED_IMAGE:
			message = "Image is already enhanced";
			break;
		case NO_FINGER:
			message = "No finger";
			break;
		case INCORRECT_FINGERS:
			message = "Incorrect fingers";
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
		case BGET_IMAGE:
			message = "Blocking image failed";
			break;
		case DEVICE_ENABLED_POWER_SAVE_MODE:
			message = "Device is enabled the power save mode";
			break;
		case DEVICE_NOT_ACCESSIBLE:
			message = "Device is not accessible";
			break;
		case EMPTY_IBSM_RESULT_IMAGE:
			message = "Empty result image";
			break;
		case MISSING_RESOURCE:
			message = "Failure due to a missing resource (e.g. DLL file)";
			break;
		case NBIS_NFIQ_FAILED:
			message = "NFIQ failed";
			break;
		case OUTDATED_FIRMWARE:
			message = "Firmware is outdated";
			break;
		case API_DEPRECATED:
			message = "API is deprecated";
			break;
		case ROLLING_NOT_RUNNING:
			message = "Roll finger is not running";
			break;
		case LIBRARY_UNLOAD_FAILED:
			message = "Library unload failed";
			break;
		case DEVICE_NEED_CALIBRATE_TOF:
			message = "Device needs TOF calibration";
			break;
		case DEVICE_INVALID_CALIBRATION_DATA:
			message = "Device needs DATA calibration";
			break;
		case DEVICE_HIGHER_SDK_REQUIRED:
			message = "Device requires a higher SDK version";
			break;
		case NBIS_WSQ_ENCODE_FAILED:
			message = "WSQ encode failed";
			break;
		case NBIS_WSQ_DECODE_FAILED:
			message = "WSQ decode failed";
			break;
		case DUPLICATE_EXTRACTION_FAILED:
			message = "Duplicate extraction failed";
			break;
		case DUPLICATE_ALREADY_USED:
			message = "Duplicate match already used";
			break;
		case DUPLICATE_SEGMENTATION_FAILED:
			message = "Duplicate segmentation failed";
			break;
		case DUPLICATE_MATCHING_FAILED:
			message = "Duplicate match failed";
			break;
		case PAD_PROPERTY_DISABLED:
			message = "PAD property is disabled";
			break;
		case ROLLING_SMEAR:
			message = "Roll smear failed";
			break;
		case ROLLING_SHIFTED_HORIZONTALLY:
			message = "Rolling shifted horizontally";
			break;
		case ROLLING_SHIFTED_VERTICALLY:
			message = "Rolling shifted vertically";
			break;
		case ROLLING_SHIFTED_HORIZONTALLY_VERTICALLY:
			message = "Rolling shifted horizontally and vertically";
			break;
		case QUALITY_INVALID_AREA:
			message = "Invalid roll area, low quality";
			break;
		case QUALITY_INVALID_AREA_HORIZONTALLY:
			message = "Rolling shifted horizontally, low quality";
			break;
		case QUALITY_INVALID_AREA_VERTICALLY:
			message = "Rolling shifted vertically, low quality";
			break;
		case QUALITY_INVALID_AREA_HORIZONTALLY_VERTICALLY:
			message = "Rolling shifted horizontally and vertically, low quality";
			break;
		case INVALID_BRIGHTNESS_FINGERS:
			message = "Invalid brightness fingers";
			break;
		case WET_FINGERS:
			message = "Wet fingers";
			break;
		case MULTIPLE_FINGERS_DURING_ROLL:
			message = "Multiple fingers during roll";
			break;
		case SPOOF_DETECTED:
			message = "Spoof detected";
			break;
		case SLIP_DETECTED:
			message = "Slip detected";
			break;
		case SPOOF_INIT_FAILED:
			message = "Spoof initialization failed";
			break;
		default:
			message = "Unknown IBScanUltimate API error occured";
			break;
		}
		return message;
	}

	/**
	 * Sorts SDK error types into Java throwable kinds: parameter and handle errors become
	 * IllegalArgumentException, MEM_ALLOC becomes OutOfMemoryError, and unsupported features
	 * become UnsupportedOperationException. Channel and device I/O errors become IOException,
	 * state and lock errors IllegalStateException, and CAPTURE_TIMEOUT a TimeoutException.
	 * Anything else becomes an ExternalException. The result goes through NError.setLast and then
	 * NResult.check.
	 */
	private static void check(IBScanException e) {
		Throwable throwable = null;
		String message = getErrorMessage(e.getType());
		switch (e.getType()) {
		case INVALID_PARAM_VALUE:
		case INVALID_ACCESS_POINTER:
		case CHANNEL_IO_INVALID_HANDLE:
		case CHANNEL_IO_WRONG_PIPE_INDEX:
			throwable = new IllegalArgumentException(message);
			break;
		case MEM_ALLOC:
			throwable = new OutOfMemoryError(message);
			break;
		case NOT_SUPPORTED:
		case DEVICE_NOT_SUPPORTED_FEATURE:
		case DEVICE_NEED_UPDATE_FIRMWARE:
			throwable = new UnsupportedOperationException(message);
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
			throwable = new IOException(message);
			break;
		case ALREADY_INITIALIZED:
		case DEVICE_NOT_INITIALIZED:
		case DEVICE_INVALID_STATE:
		case CAPTURE_INVALID_MODE:
		case CAPTURE_STILL_RUNNING:
		case CAPTURE_NOT_RUNNING:
		case DEVICE_LOCK_INVALID_BUFF:
		case DEVICE_LOCK_INFO_EMPTY:
		case DEVICE_LOCK_INFO_NOT_MATCHED:
		case DEVICE_LOCK_INVALID_CHECKSUM:
		case DEVICE_LOCK_INVALID_KEY:
		case DEVICE_LOCK_LOCKED:
		case DEVICE_LOCK_ILLEGAL_DEVICE:
		case ALREADY_ENHANCED_IMAGE:
		case NO_FINGER:
		case INCORRECT_FINGERS:
			throwable = new IllegalStateException(message);
			break;
		case CAPTURE_TIMEOUT:
			throwable = new TimeoutException(message);
			break;
		default:
			// Only this branch keeps the original SDK exception as the cause; the other throwables
			// carry the message text alone.
			throwable = new ExternalException(NError.N_E_EXTERNAL_ERROR, 0, message, e);
			break;
		}
		NResult.check(NError.setLast(throwable));
	}

	/**
	 * Compares the current thread with the main looper's thread. requestPermission uses it to
	 * decide whether it may block.
	 */
	private static boolean isUIThread() {
		return Looper.getMainLooper().getThread() == Thread.currentThread();
	}

	/**
	 * Synchronized so concurrent first calls still create only one module instance.
	 */
	public static synchronized NModule moduleOf() {
		if (instance == null) {
			instance = new NDMIntegratedBiometrics();
		}
		return instance.getModule();
	}

	/**
	 * Null before plugInternal, after unplugInternal, and whenever the service check in
	 * plugInternal returned true.
	 */
	private IBScan ibScanLib = null;
	/**
	 * Pairs the wait in init with the notify in the scanDeviceOpenComplete callback.
	 */
	private Object lock = new Object();
	/**
	 * Sent with each USB permission request, and also used as the monitor that requestPermission
	 * waits on and usbReceiver notifies.
	 */
	private PendingIntent permissionIntent = null;
	/**
	 * Ignores the grant result in the broadcast. It only wakes the waiting thread, and
	 * requestPermission then asks UsbManager again.
	 */
	private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_USB_PERMISSION.equals(action)) {
				// notifyAll requires owning the monitor, hence the synchronized block on the same
				// object requestPermission waits on.
				synchronized (permissionIntent) {
					permissionIntent.notifyAll();
				}
			}
		}

	};

	private String getDeviceModelInternal(NDMIntegratedBiometricsDevice device) {
		return device.deviceDescription.getModel();
	}

	/**
	 * Returns whether USB permission is held once the request is handled. Off the main thread it
	 * blocks until the permission broadcast arrives. On the main thread it does not wait, because
	 * a receiver registered without a handler runs on that same thread; the answer is then the
	 * state at that moment.
	 */
	private boolean requestPermission(NDMIntegratedBiometricsDevice device) {
		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		// The receiver stays registered only for the duration of this call. The finally block
		// always unregisters it, even when requestPermission throws.
		// The permission answer is the app's own broadcast: from Android 13 the receiver is not exported, as
		// an app targeting Android 14 must say.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			NCore.getContext().registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			NCore.getContext().registerReceiver(usbReceiver, filter);
		}
		UsbManager usbManager = (UsbManager) NCore.getContext()
				.getSystemService(Context.USB_SERVICE);
		try {
			// A device already granted skips the system request and the wait.
			if (!usbManager.hasPermission(device.usbDevice)) {
				usbManager.requestPermission(device.usbDevice, permissionIntent);
				if (!isUIThread()) {
					synchronized (permissionIntent) {
						try {
							// Returns once usbReceiver notifies; an interrupt is logged and
							// control falls through to the final hasPermission check.
							permissionIntent.wait();
						} catch (InterruptedException e) {
							Log.w(TAG,
									"Thread was interrupted while waiting for device permission.",
									e);
						}
					}
				}
			}
			return usbManager.hasPermission(device.usbDevice);
		} finally {
			NCore.getContext().unregisterReceiver(usbReceiver);
		}
	}

	/**
	 * Does nothing for a device already initialized. Otherwise it installs a temporary SDK
	 * listener, obtains permission, finds the SDK index, opens the scanner asynchronously and
	 * waits, then marks the device initialized and records its serial number. SDK errors go
	 * through check.
	 */
	private void init(final NDMIntegratedBiometricsDevice device) {
		if (device == null) {
			throw new NullPointerException("device");
		}

		if (!device.initialized) {
			try {
				// The listener must be in place before openDeviceAsync so the completion callback
				// can hand over the opened device; only that callback does anything.
				ibScanLib.setScanListener(new IBScanListener() {
					@Override
					public void scanDeviceAttached(int deviceIndex) {
					}

					@Override
					public void scanDeviceCountChanged(int deviceCount) {
					}

					@Override
					public void scanDeviceInitProgress(int deviceIndex,
							int progressValue) {
					}

					@Override
					public void scanDeviceOpenComplete(int deviceIndex,
							IBScanDevice openedDevice, IBScanException result) {
						// Written before notifyAll so the thread woken in init sees the device, or
						// null, through the volatile field.
						device.ibScanDevice = openedDevice;
						synchronized (lock) {
							lock.notifyAll();
						}
					}

					@Override
					public void scanDevicePermissionGranted(int index,
							boolean granted) {
					}

					@Override
					public void scanDeviceDetached(int index) {
					}
				});
				// The SDK open is attempted only after Android has granted USB access to this
				// device.
				if (!requestPermission(device)) {
					throw new IllegalStateException(
							"Permissions were not granted");
				}
				// The SDK numbers its scanners itself, so this device's index is found by its
				// serial number; a scanner the SDK does not list fails here.
				int index = 0;
				while (!Objects.equals(device.usbDevice.getSerialNumber(), ibScanLib.getDeviceDescription(index).serialNumber)) {
					index++;
				}
				// The open is asynchronous, so this waits on lock until scanDeviceOpenComplete
				// stores the opened device and notifies. The open starts under the lock, so its
				// notify cannot come before the wait. The result argument of that callback is not
				// inspected here; a failed open leaves no device.
				synchronized (lock) {
					ibScanLib.openDeviceAsync(index);
					try {
						lock.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// Also catches a failed open, whose callback stores a null device.
				if (device.ibScanDevice == null) {
					throw new IllegalStateException("Device could not be opened");
				}
				device.initialized = true;
				// By the search loop above, this index's serial number equals the USB device's, so
				// it is stored as the device's serial number.
				if(ibScanLib.getDeviceDescription(index) != null ) {
					device.setSerialNumber( ibScanLib.getDeviceDescription(index).serialNumber);
				}
			} catch (IBScanException e) {
				check(e);
			} finally {
				// Cleared even when init fails, so later SDK open events cannot write into this
				// device.
				ibScanLib.setScanListener(null);
			}
		}
	}

	/**
	 * ENABLE_SPOOF receives "TRUE" or "FALSE" from the upper-cased boolean. SPOOF_LEVEL is set to
	 * the same value whether spoof detection is on or off.
	 */
	private void setSpoofDetection(NDMIntegratedBiometricsDevice device,
			boolean value) {
		try {
			device.ibScanDevice.setProperty(
					IBScanDevice.PropertyId.ENABLE_SPOOF,
					String.valueOf(value).toUpperCase());
			device.ibScanDevice.setProperty(
					IBScanDevice.PropertyId.SPOOF_LEVEL, "5");
		} catch (IBScanException e) {
			check(e);
		}
	}

	/**
	 * Acts only while a capture runs and only for the pParam that captureFScanner stored;
	 * otherwise it does nothing. It raises the flag the loop polls, asks the SDK to stop the
	 * current acquisition, then waits on captureEvent until the capture has left its synchronized
	 * block.
	 */
	private void cancel(NDMIntegratedBiometricsDevice device, Pointer pParam) {
		if (isCapturing && pParam.equals(device.pCaptureParam)) {
			device.cancelCapturing = true;
			try {
				device.ibScanDevice.cancelCaptureImage();
			} catch (IBScanException e) {
				check(e);
			}
			// Getting this monitor means captureFScanner has exited, so the flag can be cleared
			// for the next capture without the loop missing it.
			synchronized (device.captureEvent) {
				device.cancelCapturing = false;
			}
		}
	}

	/**
	 * Resetting status to OBJECT_NOT_FOUND, detaching the listener and cancelling an acquisition
	 * still active keep a late SDK result from serving the next capture. isCapturing is cleared
	 * even if these steps throw.
	 */
	private void finishCapture(NDMIntegratedBiometricsDevice device) {
		if (device == null) {
			throw new NullPointerException("device");
		}

		try {
			device.status = NBiometricStatus.OBJECT_NOT_FOUND;
			// The image has already been handed to images[0] by captureFScanner before this runs.
			device.image = null;
			// A capture that failed in init has no SDK device to release.
			if (device.ibScanDevice != null) {
				device.ibScanDevice.setScanDeviceListener(null);
				if (device.ibScanDevice.isCaptureActive()) {
					device.ibScanDevice.cancelCaptureImage();
				}
			}
		} catch (IBScanException e) {
			check(e);
		} finally {
			isCapturing = false;
		}
	}

	/**
	 * Private so that the only instance is the one moduleOf creates.
	 */
	private NDMIntegratedBiometrics() {

	}

	/**
	 * Closes the SDK device only if init succeeded. It then calls cancel with the device's own
	 * stored param, which matches only a capture started with that param.
	 */
	@Override
	protected void free(NDMDevice value) {
		if (value == null)
			throw new NullPointerException("value");
		NDMIntegratedBiometricsDevice device = (NDMIntegratedBiometricsDevice) value;
		try {
			if (device.initialized)
				device.ibScanDevice.close();
		} catch (IBScanException e) {
			check(e);
		}
		cancel(device, device.pCaptureParam);
		device = null;

	}

	/**
	 * Needs an Android context set through NCore and API level 19 or higher. The broadcast
	 * PendingIntent is immutable from API 23 onward. The SDK instance is created and an initial
	 * enumeration run only when the service check returns false.
	 */
	protected void plugInternal(String directory) {
		if (NCore.getContext() == null)
			throw new NullPointerException(
					"Android context is not set. Use NCore.setContext()");
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			throw new UnsupportedOperationException(
					"Android API Level is lower than minimum required API "
							+ Build.VERSION_CODES.KITKAT);
		// Uses the same action as the receiver's filter, so the system's permission reply is
		// delivered to usbReceiver.
		permissionIntent = PendingIntent.getBroadcast(NCore.getContext(), 0,
				new Intent(ACTION_USB_PERMISSION), Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
		mCredenceDevice = checkCredenceService(NCore.getContext());
		if (!mCredenceDevice) {
			ibScanLib = IBScan.getInstance(NCore.getContext());
			updateDeviceList();
		}
	}

	/*
	 * This function checks for service com.credenceid.service is running or not
	 * Returns
	 * True if service is running on device else False
	 */
	private boolean checkCredenceService(Context _appContext) {
		// Compared with the process name of each running service, not its class name;
		// getRunningServices is given Integer.MAX_VALUE so no entry is cut off by the limit.
		String servicesToLookFor = "com.credenceid.service";
		ActivityManager activityManager = (ActivityManager) _appContext
				.getSystemService(Context.ACTIVITY_SERVICE);

		for (ActivityManager.RunningServiceInfo service : activityManager
				.getRunningServices(Integer.MAX_VALUE))
			if (servicesToLookFor.equals(service.process))
				return true;

		return false;
	}

	/**
	 * Acts only when the SDK was loaded. It detaches the SDK from the context and listener and
	 * drops the permission intent, so plugInternal must run again before another open.
	 */
	@Override
	protected void unplugInternal() {
		if (ibScanLib != null) {
			permissionIntent = null;
			ibScanLib.setContext(null);
			ibScanLib.setScanListener(null);
			ibScanLib = null;
		}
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

	/**
	 * Only fingerprint scanners are reported, for the module and for every device.
	 */
	@Override
	public EnumSet<NDeviceType> getSupportedDeviceTypes() {
		return EnumSet.of(NDeviceType.FINGER_SCANNER);
	}

	/**
	 * While a capture runs, or when the service check was true, it returns getDevices() unchanged.
	 * Otherwise it rebuilds the list from UsbManager and keeps an existing wrapper whose USB
	 * device id matches, so its open SDK handle and settings survive. Example: known wrapper 1002
	 * and attached devices 1002 and 1005 give the old 1002 wrapper plus a new 1005 wrapper.
	 * Detached devices drop out.
	 */
	@Override
	public List<NDMDevice> updateDeviceListInternal() {
		List<NDMDevice> devices = new ArrayList<NDMDevice>();
		if (!isCapturing && !mCredenceDevice) {
			UsbManager mUsbManager = (UsbManager) NCore.getContext()
					.getSystemService(Context.USB_SERVICE);
			HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
			Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
			while (deviceIterator.hasNext()) {
				UsbDevice usbDevice = deviceIterator.next();
				boolean found = false;
				// USB devices the SDK does not recognise as scanners are skipped and never
				// wrapped.
				if (IBScan.isScanDevice(usbDevice)) {
					@SuppressWarnings("unchecked")
					List<NDMDevice> list = getDevices();
					for (NDMDevice ndmDevice : list) {
						if (ndmDevice instanceof NDMIntegratedBiometricsDevice) {
							if (((NDMIntegratedBiometricsDevice) ndmDevice).deviceId == usbDevice
									.getDeviceId()) {
								found = true;
								devices.add(ndmDevice);
								break;
							}
						}
					}

					if (!found) {
						devices.add(new NDMIntegratedBiometricsDevice(usbDevice));
					}
				}
			}
		}
		else {
			devices = getDevices();
		}

		return devices;
	}

	@Override
	public EnumSet<NDeviceType> getDeviceType(Pointer pDevice) {
		return EnumSet.of(NDeviceType.FINGER_SCANNER);
	}

	/**
	 * Joins make, model and USB device id; for example, a PID_CURVE scanner with device id 1002
	 * gives "Integrated Biometrics Curve #1002".
	 */
	@Override
	public String getDeviceId(Pointer pDevice) {
		NDMIntegratedBiometricsDevice device = NDMDevice.fromHandle(pDevice,
				NDMIntegratedBiometricsDevice.class);

		return String.format("%s %s #%d", NDM_INTEGRATED_BIOMETRICS_MAKE,
				getDeviceModelInternal(device), device.deviceId);
	}

	/**
	 * Null until init has opened the device at least once.
	 */
	@Override
	public String getDeviceSerialNumber(Pointer pDevice) {
		NDMIntegratedBiometricsDevice device = NDMDevice.fromHandle(pDevice,
				NDMIntegratedBiometricsDevice.class);
		return device.getSerialNumber();
	}

	/**
	 * Leaves out the device id, so two scanners of the same model get the same display name.
	 */
	@Override
	public String getDeviceDisplayName(Pointer pDevice) {
		NDMIntegratedBiometricsDevice device = NDMDevice.fromHandle(pDevice,
				NDMIntegratedBiometricsDevice.class);

		return String.format("%s %s", NDM_INTEGRATED_BIOMETRICS_MAKE,
				getDeviceModelInternal(device));
	}

	@Override
	public String getDeviceMake(Pointer pDevice) {
		return NDM_INTEGRATED_BIOMETRICS_MAKE;
	}

	@Override
	public String getDeviceModel(Pointer pDevice) {

		NDMIntegratedBiometricsDevice device = NDMDevice.fromHandle(pDevice,
				NDMIntegratedBiometricsDevice.class);

		return getDeviceModelInternal(device);
	}

	/**
	 * Taken from the USB descriptor when the wrapper was built, so it needs no open SDK device.
	 */
	@Override
	public int getBiometricDeviceVendorId(Pointer pDevice) {
		NDMIntegratedBiometricsDevice ndmDevice = NDMDevice.fromHandle(
				pDevice, NDMIntegratedBiometricsDevice.class);
		return ndmDevice.vendorId;
	}

	@Override
	public int getBiometricDeviceProductId(Pointer pDevice) {
		NDMIntegratedBiometricsDevice ndmDevice = NDMDevice.fromHandle(
				pDevice, NDMIntegratedBiometricsDevice.class);
		return ndmDevice.productId;
	}

	/**
	 * Reports support for every model without consulting the device.
	 */
	@Override
	public boolean isBiometricDeviceSpoofDetectionSupported(Pointer pDevice) {
		return true;
	}

	@Override
	public boolean getBiometricDeviceSpoofDetection(Pointer pDevice) {
		NDMIntegratedBiometricsDevice device = NDMDevice.fromHandle(pDevice,
				NDMIntegratedBiometricsDevice.class);
		return device.spoofEnabled;
	}

	/**
	 * Only stores the flag; the SDK receives it through setSpoofDetection at the start of the next
	 * capture, and pParam is not read.
	 */
	@Override
	public void setBiometricDeviceSpoofDetection(Pointer pDevice, boolean value,
			Pointer pParam) {
		NDMIntegratedBiometricsDevice device = NDMDevice.fromHandle(pDevice,
				NDMIntegratedBiometricsDevice.class);
		device.spoofEnabled = value;
	}

	/**
	 * Cancels only if pParam is the same pointer that started the running capture.
	 */
	@Override
	public void cancelBiometricDevice(Pointer pDevice, Pointer pParam) {
		NDMIntegratedBiometricsDevice device = NDMDevice.fromHandle(pDevice,
				NDMIntegratedBiometricsDevice.class);
		cancel(device, pParam);
	}

	@Override
	public EnumSet<NBiometricType> getBiometricDeviceBiometricType(
			Pointer pDevice) {
		return EnumSet.of(NBiometricType.FINGER);
	}

	/**
	 * Read from the model table, so a device with an unlisted product id reports plain capture
	 * only.
	 */
	@Override
	public NFImpressionType[] getFScannerSupportedImpressionTypes(
			Pointer pDevice) {

		NDMIntegratedBiometricsDevice device = NDMDevice.fromHandle(pDevice,
				NDMIntegratedBiometricsDevice.class);

		return device.deviceDescription.getSupportedImpressionTypes();

	}

	@Override
	public NFPosition[] getFScannerSupportedPositions(Pointer pDevice) {

		NDMIntegratedBiometricsDevice device = NDMDevice.fromHandle(pDevice,
				NDMIntegratedBiometricsDevice.class);

		return device.deviceDescription.getSupportedPositions();
	}

	/**
	 * Automatic capture only, one at a time module-wide. It holds captureEvent throughout, opens
	 * the device if needed, picks the SDK image type from the finger count, and installs a
	 * listener whose callbacks set status and image. It then polls every 50 ms until the status is
	 * final or cancel is requested. The finally block always hands the status and image back and
	 * resets the device.
	 */
	@Override
	public NBiometricStatus captureFScanner(Pointer pDevice,
			final NObject captureInfo, NFImpressionType impressionType,
			NFPosition position, NFPosition[] arMissingPositions,
			boolean automatic, int timeoutMilliseconds, NFAttributes[] objects,
			NImage[] images, int imagesLength,
			final NDMInterfaceV1.FScannerPreview preview, final Pointer pParam) {
		final NDMIntegratedBiometricsDevice device = NDMDevice.fromHandle(pDevice,
				NDMIntegratedBiometricsDevice.class);

		NBiometricStatus result = NBiometricStatus.OBJECT_NOT_FOUND;
		IBScanDevice.ImageType imageType  = null;


		if (!automatic) {
			throw new UnsupportedOperationException(
					"Module does not support non-automatic capturing");
		}

		// Checked before taking captureEvent, so a second capture on any scanner fails at once
		// instead of queueing.
		if (isCapturing) {
			throw new IllegalStateException("Scanner is already capturing");
		}

		synchronized (device.captureEvent) {
			try {
				isCapturing = true;
				device.pCaptureParam = pParam;
				// Runs while isCapturing is already set, so enumeration cannot rebuild the device
				// list during the open.
				if (!device.initialized)
					init(device);
				captureInfo.setProperty("Fingers.CheckDetectObjectsCleared",
						true);
				// The number of positions left after removing the missing ones sets fpToScan and
				// the image type. For example, three parts give FLAT_THREE_FINGERS. Only a single
				// finger can be rolled; two to four fingers are flat whatever the impression type.
				// Any other count throws, and the finally block still cleans up.
				int availableParts = position.getAvailableParts(arMissingPositions).length;
				if (availableParts == 1) {
					device.fpToScan = 1;
					if (impressionType.isRolled()) {
						imageType = IBScanDevice.ImageType.ROLL_SINGLE_FINGER;
					} else {
						imageType = IBScanDevice.ImageType.FLAT_SINGLE_FINGER;
					}
				} else if (availableParts == 2) {
					device.fpToScan = 2;
					imageType = IBScanDevice.ImageType.FLAT_TWO_FINGERS;
				} else if (availableParts == 3) {
					device.fpToScan = 3;
					imageType = IBScanDevice.ImageType.FLAT_THREE_FINGERS;
				} else if (availableParts == 4) {
					device.fpToScan = 4;
					imageType = IBScanDevice.ImageType.FLAT_FOUR_FINGERS;
				} else {
					throw new UnsupportedOperationException();
				}
				// Applied on every capture, so a change made through the setter takes effect here.
				setSpoofDetection(device, device.spoofEnabled);
				device.ibScanDevice.setProperty(IBScanDevice.PropertyId.ENABLE_POWER_SAVE_MODE , "TRUE");
				// The callbacks run on SDK threads. They talk to the loop only through the
				// volatile status and the image field.
				device.ibScanDevice.setScanDeviceListener(new IBScanDeviceListener() {

					@Override
					public void devicePressedKeyButtons(IBScanDevice ibScanDevice,
							int pressedButtons) {
					}

					@Override
					public void deviceImagePreviewAvailable(
							IBScanDevice ibScanDevice, IBScanDevice.ImageData image) {
						if (image.format != IBScanDevice.ImageFormat.GRAY) {
							throw new IllegalArgumentException(
									"Only grayscale image format is supported");
						}

						// One byte per pixel, so the stride equals the width. The SDK buffer is
						// wrapped, not copied, and the image is flipped vertically to match the
						// orientation used here.
						NImage img = NImage.fromData(NPixelFormat.GRAYSCALE_8U, image.width,
								image.height, 0, image.width ,
								ByteBuffer.wrap(image.buffer));
						img.setHorzResolution((float)image.resolutionX);
						img.setVertResolution((float)image.resolutionY);
						img.flipVertically();

						// The host's preview callback receives the current status and returns the
						// one to keep, which lets it set a final status that ends the loop.
						device.status = preview.preview(device, captureInfo,
								img, device.status, pParam);
						// Before any result arrives, the first frame for which the preview
						// reported OK is kept as the image; a later result image replaces it.
						if (device.image == null)
							if (device.status == NBiometricStatus.OK)
								device.image = img;
					}

					@Override
					public void deviceImageResultExtendedAvailable(
							IBScanDevice ibScanDevice, IBScanException result,
							IBScanDevice.ImageData image, IBScanDevice.ImageType imageType,
							int detectedFingerCount, IBScanDevice.ImageData[] segmentImageArray,
							IBScanDevice.SegmentPosition[] segmentPositionArray) {
						if (image.format != IBScanDevice.ImageFormat.GRAY) {
							throw new IllegalArgumentException(
									"Only grayscale image format is supported");
						}
						boolean spoofDetected = false;
						// Compares enum declaration order: result types declared at or before
						// INVALID_PARAM_VALUE go to check. A null result or any later type still
						// yields an image, with the type then mapped to a status below.
						if (result != null
								&& result.getType().compareTo(
										IBScanException.Type.INVALID_PARAM_VALUE) <= 0) {
							check(result);
						} else {
							NImage img = NImage.fromData(
									NPixelFormat.GRAYSCALE_8U, image.width, image.height, 0,
									image.width, ByteBuffer.wrap(image.buffer));
							img.setHorzResolution((float)image.resolutionX);
							img.setVertResolution((float)image.resolutionY);
							img.flipVertically();
							device.image = img;
							// Each segmented finger is checked in turn and the check stops at the
							// first spoof. An SDK error during the check also counts as a spoof.
							// Example: with two fingers, if the second is flagged the status
							// becomes SPOOF_DETECTED.
							if (device.spoofEnabled) {
								for (int i = 0; i < detectedFingerCount; i++) {
									try {
										spoofDetected = device.ibScanDevice.IsSpoofFingerDetected(segmentImageArray[i]);
									}
									catch (IBScanException e) {
										Log.w(TAG, "Spoof check failed, finger is not accepted.", e);
										spoofDetected = true;
									}
									if (spoofDetected) {
										device.status = NBiometricStatus.SPOOF_DETECTED;
										break;
									}
								}
							}
							// A null result means OK. INCORRECT_FINGERS means WRONG_HAND, the
							// three rolling-shift types mean BAD_OBJECT, and SPOOF_DETECTED keeps
							// that verdict. Every other result type still counts as OK.
							if (!spoofDetected) {
								if (result == null) {
									device.status = NBiometricStatus.OK;
								} else {
									switch (result.getType()) {
									case INCORRECT_FINGERS:
										device.status = NBiometricStatus.WRONG_HAND;
										break;
									case ROLLING_SHIFTED_HORIZONTALLY:
									case ROLLING_SHIFTED_VERTICALLY:
									case ROLLING_SHIFTED_HORIZONTALLY_VERTICALLY:
										device.status = NBiometricStatus.BAD_OBJECT;
										break;
									case SPOOF_DETECTED:
										device.status = NBiometricStatus.SPOOF_DETECTED;
										break;
									default:
										device.status = NBiometricStatus.OK;
										break;
									}
								}
							}
						}
					}

					@Override
					public void deviceImageResultAvailable(IBScanDevice ibScanDevice,
							IBScanDevice.ImageData image, IBScanDevice.ImageType imageType,
							IBScanDevice.ImageData[] segmentImageArray) {
					}

					// Counts present and poor fingers and compares the present count with
					// fpToScan. Example: four entries with two FINGER_NOT_PRESENT, one FAIR and
					// one other state give 2 present; with fpToScan 2 that is a match, and the one
					// poor finger makes BAD_OBJECT. An empty array gives TOO_FEW_OBJECTS.
					@Override
					public void deviceFingerQualityChanged(IBScanDevice ibScanDevice,
							IBScanDevice.FingerQualityState[] fingerQualityArray) {
						NBiometricStatus currentStatus = NBiometricStatus.OBJECT_NOT_FOUND;
						int fingerNum = fingerQualityArray.length;
						int notPresentFingerCount = 0;
						int poorQualityFingerCount = 0;

						for (IBScanDevice.FingerQualityState quality : fingerQualityArray) {
							switch (quality) {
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
						if (fingerNum - notPresentFingerCount > device.fpToScan) {
							currentStatus = NBiometricStatus.TOO_MANY_OBJECTS;
						} else if (fingerNum - notPresentFingerCount < device.fpToScan) {
							currentStatus = NBiometricStatus.TOO_FEW_OBJECTS;
						} else if (poorQualityFingerCount > 0) {
							currentStatus = NBiometricStatus.BAD_OBJECT;
						} else {
							currentStatus = NBiometricStatus.NONE;
						}
						// Once a final status is set (OK or another verdict of the result, a
						// timeout or cancel from the preview), quality updates must not overwrite
						// it. The capture loop relies on it staying in place until it exits.
						if (!device.status.isFinal()) {
							device.status = currentStatus;
						}

					}

					@Override
					public void deviceFingerCountChanged(IBScanDevice ibScanDevice,
							IBScanDevice.FingerCountState fingerCountState) {
						NBiometricStatus currentStatus = NBiometricStatus.OBJECT_NOT_FOUND;
						// A finger-count state not listed here leaves the status at
						// OBJECT_NOT_FOUND.
						switch (fingerCountState) {
						case FINGER_COUNT_OK:
							currentStatus = NBiometricStatus.NONE;
							break;
						case NON_FINGER:
							currentStatus = NBiometricStatus.OBJECT_NOT_FOUND;
							break;
						case TOO_FEW_FINGERS:
							currentStatus = NBiometricStatus.TOO_FEW_OBJECTS;
							break;
						case TOO_MANY_FINGERS:
							currentStatus = NBiometricStatus.TOO_MANY_OBJECTS;
							break;
						default:
							break;
						}
						// This is the same rule as the quality callback: a final status is never
						// replaced by a finger-count update.
						if (!device.status.isFinal()) {
							device.status = currentStatus;
						}
					}

					@Override
					public void devicePlatenStateChanged(IBScanDevice ibScanDevice,
							IBScanDevice.PlatenState state) {

					}

					@Override
					public void deviceWarningReceived(IBScanDevice ibScanDevice,
							IBScanException warning) {
					}

					@Override
					public void deviceCommunicationBroken(IBScanDevice ibScanDevice) {
					}

					@Override
					public void deviceAcquisitionBegun(IBScanDevice ibScanDevice,
							IBScanDevice.ImageType imageType) {
					}

					@Override
					public void deviceAcquisitionCompleted(IBScanDevice ibScanDevice,
							IBScanDevice.ImageType imageType) {
					}

				});
				// Set after the listener is installed, so each capture starts from
				// OBJECT_NOT_FOUND even if a callback wrote a status in between.
				device.status = NBiometricStatus.OBJECT_NOT_FOUND;
				// Only scanners with the PID_KOJAK product id have their platen LEDs driven by the
				// loop.
				final boolean isKojak = (getBiometricDeviceProductId(pDevice) == PID_KOJAK);

				// The loop has no deadline of its own: it ends only through cancelCapturing or a
				// final status, which the callbacks or the host's preview set.
				while (true) {
					if (device.cancelCapturing) {
						device.status = NBiometricStatus.CANCELED;
						break;
					}
					// Whenever the SDK is idle and no final status exists yet, a new acquisition is
					// started. A capture that ends without success is therefore retried until the
					// status becomes final or the capture is cancelled.
					if (!device.ibScanDevice.isCaptureActive()) {
						if (!device.status.isFinal()) {
							device.ibScanDevice.beginCaptureImage(imageType,
									IBScanDevice.ImageResolution.RESOLUTION_500,
									3);
						}
					}
					//	Synchronize captured objects with "LEDs Colors" -> "Platen LEDs"
					if (isKojak) {
						// The LED pattern is rebuilt from zero on each pass. Every object at a
						// single-finger position that is not OBJECT_MISSING gets its first bit
						// while the status is not final and its second bit once it is. Example:
						// RIGHT_INDEX_FINGER and RIGHT_MIDDLE_FINGER before the end give
						// 0x00002000 | 0x00008000 = 0x0000A000.
						if (!impressionType.isRolled()) {
							LEDsStatus = 0;
							for (int i = 0; i < objects.length; i++) {
								NFAttributes attribute = objects[i];
								NFPosition objectPosition = attribute.getPosition();
								NBiometricStatus objectStatus = attribute.getStatus();
								if (!existsLED(objectPosition)) {
									continue;
								}
								if (objectStatus == NBiometricStatus.OBJECT_MISSING) {
									continue;
								}
								if (device.status.isFinal()) {
									LEDsStatus |= mapLEDs(objectPosition, false);
								} else {
									LEDsStatus |= mapLEDs(objectPosition, true);
								}
							}
							device.ibScanDevice.setLEDs(LEDsStatus);
						} else {
							// Fixed LED pattern for rolled capture
							device.ibScanDevice.setLEDs(16);
						}
					}
					// Tested after the LED update, so the pattern for a final status is sent once
					// before the loop exits.
					if (device.status.isFinal())
						break;
					try {
						// An interrupt is swallowed and polling goes on; only cancel or a final
						// status ends the loop.
						Thread.sleep(50);
					} catch (InterruptedException e) {
					}
				}
			} catch (IBScanException e) {
				// SDK failures while setting up or polling go through check; the finally block
				// still runs.
				check(e);
			} finally {
				// Any status other than OK drops the image. On OK a reference is taken on the
				// image handle before it is handed over. images[0] always receives the image or
				// null, and finishCapture then resets the device and clears isCapturing.
				result = device.status;
				if (result != NBiometricStatus.OK) {
					device.image = null;
				} else {
					NObject.ref(device.image.getHandle());
				}
				images[0] = device.image;
				finishCapture(device);
			}
		}
		return result;
	}
}
