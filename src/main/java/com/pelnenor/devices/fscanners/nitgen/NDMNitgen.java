/*
 * Connects one USB fingerprint scanner model to the device manager through the NBioBSPJNI library,
 * using a single module instance for all devices. Library setup and teardown run on a
 * HandlerThread through LooperThread messages: plugInternal posts INITIALIZE to create the BSP,
 * and unplugInternal posts RELEASE to dispose of it. captureFScanner posts OPEN_DEVICE, then
 * blocks on mSig until the library's connect or disconnect callback opens it. It then loops on the
 * caller's thread, calling capture until OnCaptured accepts an image of high enough quality, and
 * hands the exported audit image to preview until the status is final. While any capture runs, the
 * module-wide isCapturing flag freezes the device list.
 */
package com.pelnenor.devices.fscanners.nitgen;

import android.app.Activity;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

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
import com.pelnenor.lang.NError;
import com.pelnenor.lang.NModule;
import com.pelnenor.lang.NObject;
import com.nitgen.SDK.AndroidBSP.NBioBSPJNI;
import com.sun.jna.Pointer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Only one instance exists; moduleOf creates it lazily, and the private constructor blocks any
 * other construction.
 */
public final class NDMNitgen extends NDMModuleV1Impl {
	/**
	 * While false, every Log.d call guarded by this flag is skipped.
	 */
	private static final boolean DEBUG = false;

	/**
	 * Record for one attached USB scanner. Its identity is deviceId, productId and vendorId, and
	 * it also holds the per-device capture state that cancel and captureFScanner coordinate on.
	 */
	private final class NDMNitgenDevice extends NDMDevice {
		private final int productId;
		private final int vendorId;
		private final UsbDevice device;
		private final int deviceId;
		private final float vertResolution;
		private final float horzResolution;
		private final NFPosition[] supportedPositions;
		private volatile boolean isCapturing;
		/**
		 * Set by cancel and polled on each pass of the capture loop, which then ends with
		 * CANCELED.
		 */
		private volatile boolean cancelCapturing;
		/**
		 * Identifies the capture request that is running, so cancel acts only on a matching
		 * pParam.
		 */
		private Pointer pCaptureParam;
		/**
		 * Lock held by captureFScanner for the whole capture; cancel locks it too and so waits
		 * until that capture has ended.
		 */
		private Object captureEvent;

		NDMNitgenDevice(UsbDevice device) {
			this.device = device;
			deviceId = device.getDeviceId();
			// Fixed resolution stamped on every captured image.
			vertResolution = 500;
			horzResolution = 500;
			// UNKNOWN plus all ten fingers. getFScannerSupportedPositions returns this same array
			// object on each call.
			supportedPositions = new NFPosition[]
					{
							NFPosition.UNKNOWN,
							NFPosition.RIGHT_THUMB, NFPosition.RIGHT_INDEX_FINGER, NFPosition.RIGHT_MIDDLE_FINGER, NFPosition.RIGHT_RING_FINGER, NFPosition.RIGHT_LITTLE_FINGER,
							NFPosition.LEFT_THUMB, NFPosition.LEFT_INDEX_FINGER, NFPosition.LEFT_MIDDLE_FINGER, NFPosition.LEFT_RING_FINGER, NFPosition.LEFT_LITTLE_FINGER
					};
			productId = device.getProductId();
			vendorId = device.getVendorId();
			captureEvent = new Object();
		}

		/**
		 * Folds the same three fields that equals compares, so equal records hash alike; e.g.
		 * deviceId 2, productId 3, vendorId 4 gives (31+2)=33, 33*31+3=1026, 1026*31+4=31810.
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

		/**
		 * Two records for the same USB device compare equal even when they are different objects.
		 */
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
			NDMNitgenDevice other = (NDMNitgenDevice) obj;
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

	}

	private static final String TAG = NDMNitgen.class.getSimpleName();
	private static final String MODULE_NAME = "NDMNitgen";
	private static final String MODULE_COPYRIGHT_YEARS = "2013-2017";
	private static final int COMPONENT_VERSION_MAJOR = 10;
	private static final int COMPONENT_VERSION_MINOR = 0;
	private static final int MODULE_VERSION_BUILD = 0;
	private static final int MODULE_VERSION_REVISION = 0;
	private static final String PLUGIN_NAME = "Nitgen";
	private static final String PLUGIN_COMPONENT_CATEGORY = "Fingerprint Scanner";
	private static final String NDM_NITGEN_MAKE = "Nitgen";

	/**
	 * Message codes handled by LooperThread.handleMessage; any other value throws AssertionError
	 * there.
	 */
	private static final int INITIALIZE = 1;
	private static final int RELEASE = 2;
	private static final int GRAB_FINGERPRINT = 3;
	private static final int OPEN_DEVICE = 4;

	/**
	 * OnCaptured accepts an image only when its quality is at least this value: a quality of 79
	 * leaves isCaptured false so the loop tries again, while 80 is accepted.
	 */
	private static final int QUALITY_LIMIT = 80;

	// ===========================================================
	// Singleton
	// ===========================================================

	private static NDMNitgen instance;

	/**
	 * Handler on apiThread's looper, so all posted library work runs one message at a time on that
	 * thread.
	 */
	private LooperThread mThread;
    private HandlerThread apiThread;

	/**
	 * A ConditionVariable signalled when the
	 * device connects or disconnects.
	 */
	private ConditionVariable mSig;
	/**
	 * Shared by captureFScanner and the GRAB_FINGERPRINT handler; reset to NONE at the start of
	 * each capture.
	 */
	volatile private NBiometricStatus status;

	/**
	 * A flag indicating whether the module is capturing
	 */
	volatile private boolean isCapturing = false;
	/**
	 * Null until INITIALIZE succeeds and again after RELEASE; updateDeviceListInternal and the
	 * handler cases test it.
	 */
	private NBioBSPJNI mBsp;	// JNI instance
	/**
	 * Created only when BSP construction reports no error.
	 */
	private NBioBSPJNI.Export exportEngine;
	private NBioBSPJNI.IndexSearch indexSearch;
	/**
	 * byTemplate, RawImage and the two dimensions are written by capture; captureFScanner reads
	 * the image fields once isCaptured is set.
	 */
	private byte[] byTemplate;
	private byte[] RawImage;
	private int ImageWidth, ImageHeight;

	/**
	 * Synchronized so that concurrent first calls still create just one instance.
	 */
	public static synchronized NModule moduleOf() {
		if (instance == null) {
			instance = new NDMNitgen();
		}
		return instance.getModule();
	}

	/**
	 * Set by OnCaptured when quality passes QUALITY_LIMIT, and cleared by the capture loop once it
	 * has built the image.
	 */
	private boolean isCaptured = false;

	/**
	 * Stores the specified error code as the last error.
	 */
	private int setError(int errCode) {
		// Returns whatever NError.setLast returns for the wrapped exception.
		return NError.setLast(new ExternalException(errCode, getErrorMessage(errCode)));
	}

	/**
	 * Maps library error codes to text through one chain of comparisons. Codes 517 to 522 share
	 * one text, and any code not listed, e.g. 29, yields the formatted fallback ending "Error code
	 * is 29".
	 */
	private String getErrorMessage(int code) {
		String message;
		if (code == 256) {
			message = "No Error";
		} else if (code == 1) {
			message = "Invalid handle";
		} else if (code == 2) {
			message = "Invalid pointer";
		} else if (code == 3) {
			message = "Invalid type";
		} else if (code == 4) {
			message = "Function fail";
		} else if (code == 5) {
			message = "Input structure type not supported";
		} else if (code == 6) {
			message = "The FIR data processed already";
		} else if (code == 7) {
			message = "Extracqtion engine open fail";
		} else if (code == 8) {
			message = "Verification engine open fail";
		} else if (code == 9) {
			message = "Extraction fail";
		} else if (code == 10) {
			message = "The FIR data must be processed";
		} else if (code == 11) {
			message = "Invalid FIR data";
		} else if (code == 12) {
			message = "Fir data encryption / decryption fail";
		} else if (code == 13) {
			message = "Unknown FIR data format";
		} else if (code == 14) {
			message = "Unknown BSP version";
		} else if (code == 15) {
			message = "BSP validity fail";
		} else if (code == 16) {
			message = "BSP Maxfinger optionset fail";
		} else if (code == 17) {
			message = "BSP Samplesperfinger option set fail";
		} else if (code == 18) {
			message = "BSP EnrollQuality option set fail";
		} else if (code == 19) {
			message = "BSP VerifyQuality option set fail";
		} else if (code == 20) {
			message = "BSP IdentifyQuality option set fail";
		} else if (code == 21) {
			message = "BSP SecurityLevel option set fail";
		} else if (code == 22) {
			message = "Template data size error";
		} else if (code == 23) {
			message = "Invalid template data";
		} else if (code == 24) {
			message = "Expired BSP";
		} else if (code == 25) {
			message = "Invalid Samplesperfinger option value";
		} else if (code == 26) {
			message = "Unknown INPUT_FIR type";
		} else if (code == 27) {
			message = "Invalid EnrollSecurityLevel option value";
		} else if (code == 28) {
			message = "Invalid NecessaryEnrollNum option value";
		} else if (code == 36) {
			message = "Out of memory";
		} else if (code == 257) {
			message = "Device open fail";
		} else if (code == 258) {
			message = "Invalid device ID";
		} else if (code == 259) {
			message = "Wrong device ID";
		} else if (code == 260) {
			message = "Already open device";
		} else if (code == 261) {
			message = "Device not opened";
		} else if (code == 262) {
			message = "Invalid Brightness option value";
		} else if (code == 263) {
			message = "Invalid Contrast option value";
		} else if (code == 264) {
			message = "Invalid Gain option value";
		} else if (code == 265) {
			message = "Low version driver";
		} else if (code == 266) {
			message = "Device initialize fail";
		} else if (code == 267) {
			message = "Device disconnected";
		} else if (code == 268) {
			message = "Device module load fail";
		} else if (code == 269) {
			message = "Device Instance creation fail";
		} else if (code == 270) {
			message = "Device function load fail";
		} else if (code == 271) {
			message = "Device IO fail";
		} else if (code == 513) {
			message = "Operation cancel from user";
		} else if (code == 514) {
			message = "Operation back from user";
		} else if (code == 515) {
			message = "Capture time out";
		} else if (code == 516) {
			message = "Fake input occured";
		} else if (code == 517) {
			message = "Enroll method event";
		} else if (code == 518) {
			message = "Enroll method event";
		} else if (code == 519) {
			message = "Enroll method event";
		} else if (code == 520) {
			message = "Enroll method event";
		} else if (code == 521) {
			message = "Enroll method event";
		} else if (code == 522) {
			message = "Enroll method event";
		} else if (code == 1281) {
			message = "Invalid PreSearchRate option value";
		} else if (code == 1282) {
			message = "IndexSearch engine initialize fail";
		} else if (code == 1283) {
			message = "IndexSearch engine save db fail";
		} else if (code == 1284) {
			message = "IndexSearch engine load db fail";
		} else if (code == 1285) {
			message = "Unknown IndexSearch engine version";
		} else if (code == 1286) {
			message = "IndexSearchengine identify failed";
		} else if (code == 1287) {
			message = "IndexSearch engine ID duplicated";
		} else if (code == 1288) {
			message = "IndexSearch engine identify stop from user";
		} else {
			message = String.format("Unknown NBioBSPJNI API error occured: Error code is %d", code);
		}
		return message;
	}

	/**
	 * Acts only when the device is capturing and pParam matches the request that started the
	 * capture. It raises cancelCapturing, then waits on captureEvent, which captureFScanner holds
	 * for the whole loop, so it returns only after that capture has ended. Clearing the flag
	 * afterwards lets the next capture start uncancelled.
	 */
	private void cancel(NDMNitgenDevice device, Pointer pParam) {
		if (device.isCapturing && pParam.equals(device.pCaptureParam)) {
			device.cancelCapturing = true;
			synchronized (device.captureEvent) { // Just wait for operation to finish.
				device.cancelCapturing = false;
			}
		}
	}

	/**
	 * Clears both the module-wide and the per-device flag, so a new capture and device list
	 * updates are possible again, and closes the device opened through OPEN_DEVICE.
	 */
	private void finishCapture(NDMNitgenDevice device) {
		if (device == null) {
			throw new NullPointerException("device");
		}
		isCapturing = device.isCapturing = false;
		mBsp.CloseDevice();
	}

	@Override
	protected void free(NDMDevice value) {
		if (value == null) {
			throw new NullPointerException("value");
		}
		NDMNitgenDevice device = (NDMNitgenDevice) value;
		cancel(device, device.pCaptureParam);

		device = null;
	}

	/**
     * Initialize APIs
     */
    @Override
	protected void plugInternal(String directory) {
        if (DEBUG) Log.d(TAG, "plugInternal()");
        // Preconditions: the Android context must be set and the API level must be at least
        // KitKat; otherwise the module is not set up.
        if (NCore.getContext() == null) {
            throw new NullPointerException("Android context is not set. Use NCore.setContext()");
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            throw new UnsupportedOperationException("Android API Level is lower than minimum required API " + Build.VERSION_CODES.KITKAT);
        }
		// Created before the thread starts, so the connect callbacks find it.
		mSig = new ConditionVariable();

        // The thread must be started before getLooper, which waits until its looper exists.
        apiThread = new HandlerThread("th");
        apiThread.start();
        mThread = new LooperThread(apiThread.getLooper());
		// INITIALIZE runs asynchronously and updates the device list once the BSP exists.
		// updateDeviceList right below may still see mBsp as null, and then keeps the previous list.
		mThread.sendEmptyMessage(INITIALIZE);

        updateDeviceList();
	}

	@Override
	protected void unplugInternal() {
        if (DEBUG) Log.d(TAG, "unplugInternal()");
		// Posted before the thread quits, so disposal runs on the same thread that created the
		// BSP.
		mThread.sendEmptyMessage(RELEASE);

        if (apiThread != null) {
            // quitSafely still handles the RELEASE posted above, so the BSP is disposed.
            apiThread.quitSafely();
            apiThread = null;
        }
        // A later plugInternal creates a new ConditionVariable.
        if (mSig != null) {
            mSig = null;
        }
	}

	/**
	 * Creates the NBioBSPJNI instance together with its export and index search engines
	 */
	public void initData() {
        // Runs on apiThread through INITIALIZE.
        if (DEBUG) Log.d(TAG, "initData()");
		try {
			// Reset before construction; OnDisConnected resets it too.
			NBioBSPJNI.CURRENT_PRODUCT_ID = 0;
			// Construction happens only while mBsp is null, so a repeated INITIALIZE keeps the
			// existing instance.
			if (mBsp == null) {
				// Create NBioBSPJNI object
				mBsp = new NBioBSPJNI("YOUR-NITGEN-LICENSE-KEY", (Activity) NCore.getContext(), mCallback);
				if (mBsp.IsErrorOccured() == false) {
					exportEngine = mBsp.new Export();
					indexSearch = mBsp.new IndexSearch();
				} else {
					setError(mBsp.GetErrorCode());
				}
			}
			// Runs after mBsp is set, so this update scans USB instead of keeping the old list.
			updateDeviceList();
		} catch (Throwable th) {
			Log.e(TAG, th.getMessage(), th);
			NError.setLast(th);
		}
	}

	/**
	 * The callback method for grab a fingerprint
	 */

	NBioBSPJNI.CAPTURE_CALLBACK mCallback = new NBioBSPJNI.CAPTURE_CALLBACK() {

		@Override
		public void OnDisConnected() {
            // Opening mSig here also releases captureFScanner's block when the device goes away;
            // it then checks IsErrorOccured.
            if (DEBUG) Log.d(TAG, "OnDisConnected()");
			NBioBSPJNI.CURRENT_PRODUCT_ID = 0;
			String msg = "NBioBSP Disconnected: " + mBsp.GetErrorCode();
			mSig.open();
		}

		@Override
		public void OnConnected() {
            // Reads the 8-byte device ID, then a 64-byte value, then writes a new zero-filled
            // 64-byte value. Each step returns before mSig.open if the library reports an error,
            // and the error is recorded with setError.
            if (DEBUG) Log.d(TAG, "OnConnected()");
            ByteBuffer ByteData = ByteBuffer.allocate(8);
			ByteData.order(ByteOrder.BIG_ENDIAN); // Set big endian
			mBsp.getDeviceID(ByteData.array());

			if (mBsp.IsErrorOccured()) {
				setError(mBsp.GetErrorCode());
				return;
			} else {
				ByteBuffer ByteData2 = ByteBuffer.allocate(64);
				ByteData2.order(ByteOrder.BIG_ENDIAN);

				mBsp.getValue(ByteData2.array());

				if (mBsp.IsErrorOccured()) {
					setError(mBsp.GetErrorCode());
					return;
				} else {
					ByteBuffer ByteData3 = ByteBuffer.allocate(64);
					ByteData3.order(ByteOrder.BIG_ENDIAN);

					mBsp.setValue(ByteData3.array());

					if (mBsp.IsErrorOccured()) {
						setError(mBsp.GetErrorCode());
						return;
					}

					mSig.open();
				}
			}
		}

		@Override
		public int OnCaptured(NBioBSPJNI.CAPTURED_DATA capturedData) {
            // Images below QUALITY_LIMIT leave isCaptured unchanged, so the caller keeps waiting
            // for a better one.
            if (DEBUG) Log.d(TAG, "OnCaptured()");
			if (capturedData.getImageQuality() >= QUALITY_LIMIT) {
				isCaptured = true;
			}
			return 0;
		}
	};

	/**
	 * Class for performing the operations on a separate thread
	 */
	class LooperThread extends Handler {

		LooperThread(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
            if (DEBUG) Log.d(TAG, "handleMessage(" + msg.what + ")");
			switch (msg.what) {
                case INITIALIZE:
                    initData();
                    break;
                case RELEASE:
                    if (mBsp != null) {
                        mBsp.dispose();
                        mBsp = null;
                    }
                    break;
                case OPEN_DEVICE:
                    if (mBsp != null) {
                        mBsp.OpenDevice();
                    }
                    break;
                case GRAB_FINGERPRINT: {
                    if (mBsp != null) {
                        // Capture with a 3000 ms timeout starts only when the library reports a
                        // finger, i.e. the byte is 1. Otherwise the status becomes
                        // OBJECT_NOT_FOUND, and a library error leaves it NONE.
                        byte[] bFingerExist = new byte[1];
                        bFingerExist[0] = 0;
                        mBsp.CheckFinger(bFingerExist);

                        if (bFingerExist[0] != 1) {
                            status = NBiometricStatus.OBJECT_NOT_FOUND;
                            break;
                        }
                        if (mBsp.IsErrorOccured()) {
                            setError(mBsp.GetErrorCode());
                            status = NBiometricStatus.NONE;
                            break;
                        } else {
                            capture(3000);
                        }
                    }
                    break;
                }
                default:
                    throw new AssertionError("Unrecognized message");
            }
        }
	}

	private NDMNitgen() {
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
		return EnumSet.of(NDeviceType.FINGER_SCANNER);
	}

	private static boolean isDeviceSupported(int idVendor, int idProduct) {
		// Both IDs must match exactly; a device with any other pair is not listed.
		return idVendor == 2694 && idProduct == 1616; // Vendor ID = "0x0A86" and Product ID ="0x650";
	}

	@Override
	public List<NDMDevice> updateDeviceListInternal() {

		List<NDMDevice> devices = new ArrayList<NDMDevice>();
		if (!isCapturing && mBsp != null) {

			UsbManager mUsbManager = (UsbManager) NCore.getContext().getSystemService(Context.USB_SERVICE);
			HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
			Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

			while (deviceIterator.hasNext()) {
				UsbDevice usbDevice = deviceIterator.next();
				if (isDeviceSupported(usbDevice.getVendorId(), usbDevice.getProductId())) {
					boolean found = false;
					for (NDMDevice ndmDevice : getDevices()) {
						// Only deviceId is compared here, not the full identity that equals
						// checks.
						if (ndmDevice instanceof NDMNitgenDevice && ((NDMNitgenDevice) ndmDevice).deviceId == usbDevice.getDeviceId()) {
							found = true;
							devices.add(ndmDevice);
							break;
						}
					}
					if (!found) {
						devices.add(new NDMNitgenDevice(usbDevice));
					}
				}
			}
		} else {
			// while capturing or not initialized just keep previous devices elements.
			devices = getDevices();
		}


		return devices;
	}

	@Override
	public EnumSet<NDeviceType> getDeviceType(Pointer pDevice) {
		return EnumSet.of(NDeviceType.FINGER_SCANNER);
	}

	@Override
	public String getDeviceId(Pointer pDevice) {
		// Make followed by " #" and the USB deviceId; e.g. deviceId 1002 gives NDM_NITGEN_MAKE + "
		// #1002".
		NDMNitgenDevice device = NDMDevice.fromHandle(pDevice, NDMNitgenDevice.class);
		return String.format("%s #%d", NDM_NITGEN_MAKE, device.deviceId);
	}

	@Override
	public String getDeviceDisplayName(Pointer pDevice) {
		return NDM_NITGEN_MAKE;
	}

	@Override
	public String getDeviceMake(Pointer pDevice) {
		return NDM_NITGEN_MAKE;
	}

	@Override
	public void cancelBiometricDevice(Pointer pDevice, Pointer pParam) {
		NDMNitgenDevice device = NDMDevice.fromHandle(pDevice, NDMNitgenDevice.class);
		// Has no effect unless pParam matches the running capture's parameter.
		cancel(device, pParam);
	}

	@Override
	public int getBiometricDeviceVendorId(Pointer pDevice) {
		return NDMDevice.fromHandle(pDevice, NDMNitgenDevice.class).vendorId;
	}

	@Override
	public int getBiometricDeviceProductId(Pointer pDevice) {
		return NDMDevice.fromHandle(pDevice, NDMNitgenDevice.class).productId;
	}

	@Override
	public EnumSet<NBiometricType> getBiometricDeviceBiometricType(Pointer pDevice) {
		return EnumSet.of(NBiometricType.FINGER);
	}

	@Override
	public NFImpressionType[] getFScannerSupportedImpressionTypes(Pointer pDevice) {
		// Only plain live-scan impressions are offered.
		return new NFImpressionType[]
						{
								NFImpressionType.LIVE_SCAN_PLAIN
						};
	}

	@Override
	public NFPosition[] getFScannerSupportedPositions(Pointer pDevice) {
		NDMNitgenDevice device = NDMDevice.fromHandle(pDevice, NDMNitgenDevice.class);
		return device.supportedPositions;
	}

	@Override
	public NBiometricStatus captureFScanner(Pointer pDevice, NObject captureInfo, NFImpressionType impressionType, final NFPosition position, NFPosition[] arMissingPositions,
											boolean automatic, final int timeoutMilliseconds, NFAttributes[] objects, NImage[] images, int imagesLength, NDMInterfaceV1.FScannerPreview preview, Pointer pParam) {
        if (DEBUG) Log.d(TAG, "captureFScanner");
		NDMNitgenDevice device = NDMDevice.fromHandle(pDevice, NDMNitgenDevice.class);
		NImage image = null;
		status = NBiometricStatus.NONE;

		if (!automatic) {
			throw new UnsupportedOperationException("Module does not support non-automatic capturing");
		}
		if (isCapturing) {
			throw new IllegalStateException("Scanner is already capturing");
		}
		synchronized (device.captureEvent) { // wait until cancel finishes
			try {
				isCapturing = device.isCapturing = true;
				device.pCaptureParam = pParam;

				// mSig stays open from an earlier capture, so it is closed before the device is
				// opened. Blocks until OnConnected or OnDisConnected opens mSig.
				mSig.close();
				mThread.sendEmptyMessage(OPEN_DEVICE);
				mSig.block();
				if (mBsp.IsErrorOccured()) {
					setError(mBsp.GetErrorCode());
				}

				// Turns on finger detection for the captureInfo object handed to preview.
				captureInfo.setProperty("Fingers.PerformDetection", true);

				// Blank 260 by 330 white frame (0xFF, 85800 bytes, 260-byte stride) passed to
				// preview until a real capture replaces it.
				byte[] data = new byte[260 * 330];
				Arrays.fill(data, (byte) 0xFF);
				image = NImage.fromData(NPixelFormat.GRAYSCALE_8U, 260, 330, 0, 260, ByteBuffer.wrap(data));            // temp Image

				// Each pass checks for a finger and for cancellation, otherwise calls capture(0)
				// and, once OnCaptured has accepted an image, builds it from RawImage. preview may
				// replace the status, and the loop stops only on a final one. A cancelled pass
				// skips preview.
				do {

					byte[] bFingerExist = new byte[1];
					bFingerExist[0] = 0;
					mBsp.CheckFinger(bFingerExist);

					if (bFingerExist[0] != 1) {
						status = NBiometricStatus.OBJECT_NOT_FOUND;
					}

					if (device.cancelCapturing) {
						status = NBiometricStatus.CANCELED;
					} else {
						if (!isCaptured) {
							if (bFingerExist[0] != 1) {
								status = NBiometricStatus.OBJECT_NOT_FOUND;
							} else {
								if (mBsp.IsErrorOccured()) {
									setError(mBsp.GetErrorCode());
									status = NBiometricStatus.NONE;
								} else {
									capture(0);
								}
							}
						}

						if (isCaptured) {
							isCaptured = false;

							// Width doubles as stride, so RawImage must hold exactly
							// ImageWidth*ImageHeight bytes with no row padding.
							image = NImage.fromData(NPixelFormat.GRAYSCALE_8U, ImageWidth, ImageHeight, 0, ImageWidth, ByteBuffer.wrap(RawImage));
							image.setVertResolution(device.vertResolution);
							image.setHorzResolution(device.horzResolution);


							status = NBiometricStatus.OK;
						}
						status = preview.preview(device, captureInfo, image, status, pParam);
					}
				} while (!status.isFinal());
			} finally {
				// A non-OK result discards the image, so images[0] becomes null. On OK the extra
				// reference keeps the image alive for the caller.
				if (status != NBiometricStatus.OK) {
					image = null;
				} else {
					NObject.ref(image.getHandle());
				}
				images[0] = image;

				// Runs in finally, so the flags are cleared and the device closed even when
				// preview or the library throws.
				finishCapture(device);
			}
		}

		return status;
	}


	/**
	 * This method is used to capture the finger and
	 * generate the template
	 */

	public synchronized void capture(int timeout) {
		if (DEBUG) Log.d(TAG, "Capture");

		NBioBSPJNI.FIR_HANDLE hCapturedFIR = mBsp.new FIR_HANDLE();
		NBioBSPJNI.FIR_HANDLE hAuditFIR = mBsp.new FIR_HANDLE();
		NBioBSPJNI.CAPTURED_DATA capturedData = mBsp.new CAPTURED_DATA();

		// mCallback goes with the call; OnCaptured is where isCaptured gets set.
		mBsp.Capture(3, hCapturedFIR, timeout, hAuditFIR, capturedData, mCallback, 0, null);

		if (mBsp.IsErrorOccured()) {
			setError(mBsp.GetErrorCode());
			return;
		} else {
			// Get Template From CaptuerdFIR use Export object

			NBioBSPJNI.INPUT_FIR inputFIR = mBsp.new INPUT_FIR();
			inputFIR.SetFIRHandle(hCapturedFIR);

			NBioBSPJNI.Export.DATA expData = exportEngine.new DATA();
			exportEngine.ExportFIR(inputFIR, expData, 3);

			if (byTemplate != null) byTemplate = null;
			byTemplate = new byte[expData.FingerData[0].Template[0].Data.length];
			// Only the first finger's first template is kept; any others are ignored.
			byTemplate = expData.FingerData[0].Template[0].Data;

			inputFIR.SetFIRHandle(hAuditFIR);

			NBioBSPJNI.Export.AUDIT expAudit = exportEngine.new AUDIT();
			exportEngine.ExportAudit(inputFIR, expAudit);


			if (mBsp.IsErrorOccured()) {
				setError(mBsp.GetErrorCode());
				return;
			} else {
				if (RawImage != null)
					RawImage = null;

				RawImage = new byte[expAudit.FingerData[0].Template[0].Data.length];
				// The audit data's first template holds the raw grayscale pixels that
				// captureFScanner wraps as an image.
				RawImage = expAudit.FingerData[0].Template[0].Data;

				// captureFScanner uses these as both the image size and the row stride.
				ImageWidth = expAudit.ImageWidth;
				ImageHeight = expAudit.ImageHeight;
			}
		}
	}

}
