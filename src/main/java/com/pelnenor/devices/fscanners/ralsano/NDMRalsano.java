/*
 * Runs USB fingerprint scanners as a device-manager module, and moduleOf creates the single
 * NDMRalsano on first use and returns its NModule. plugInternal loads the native library, builds
 * the RalsanoFP300UNDK wrapper in mScannerApi and scans USB. updateDeviceListInternal turns each
 * matching attached UsbDevice into an NDMRalsanoDevice. The Pointer-taking methods resolve a
 * handle through NDMDevice.fromHandle. captureFScanner holds a device's captureEvent monitor for a
 * whole capture loop, and cancel sets a flag that loop reads, then waits on the same monitor until
 * the loop has exited.
 */
package com.pelnenor.devices.fscanners.ralsano;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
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
import com.pelnenor.io.NBuffer;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NError;
import com.pelnenor.lang.NModule;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.ralsano.fp300u.RalsanoFP300UNDK;
import com.sun.jna.Pointer;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Device-manager module for Ralsano fingerprint scanners attached over USB. There is one instance
 * per process, created lazily by moduleOf.
 */
public final class NDMRalsano extends NDMModuleV1Impl {

	private static String TAG = "NDMRalsano";
	private static final boolean DEBUG = false;

	/**
	 * Per-scanner state. The USB ids are copied once at construction, so the getters never go back
	 * to the UsbDevice for them. The two flags are volatile so that a write made by cancel on one
	 * thread is seen by the capture loop running on another.
	 */
	private final class NDMRalsanoDevice extends NDMDevice {

		private final UsbDevice device;
		private final int deviceId;
		private final int productId;
		private final int vendorId;
		private volatile boolean isCapturing = false;
		private volatile boolean cancelCapturing;
		/**
		 * Monitor held by captureFScanner for the whole capture; cancel locks it only to wait for
		 * that capture to end.
		 */
		protected Object captureEvent;
		/**
		 * The pParam of the current or last capture; cancel acts only when its own pParam equals
		 * this one.
		 */
		protected Pointer pCaptureParam = null;

		NDMRalsanoDevice(UsbDevice device) {
			super();

			this.device = device;
			this.captureEvent = new Object();
			this.deviceId = device.getDeviceId();
			this.productId = device.getProductId();
			this.vendorId = device.getVendorId();
		}

	}

	private final static String MODULE_NAME = "NdmRalsano";
	private final static String MODULE_COPYRIGHT_YEARS = "2015-2017";
	private final static int COMPONENT_VERSION_MAJOR = 10;
	private final static int COMPONENT_VERSION_MINOR = 0;
	private final static int MODULE_VERSION_BUILD = 0;
	private final static int MODULE_VERSION_REVISION = 0;
	
	private final static String PLUGIN_NAME = "Ralsano";
	private final static String PLUGIN_COMPONENT_CATEGORY = "Fingerprint Scanner";
	
	private final static String NDM_RALSANO_MAKE = "Ralsano 360u";
	
	/**
	 * Synchronized so that concurrent first calls create only one instance; every later call
	 * returns the module of that same instance.
	 */
	public static synchronized NModule moduleOf() {
		if (instance == null) {
			instance = new NDMRalsano();
		}
		return instance.getModule();
	}	
	
	private RalsanoFP300UNDK mScannerApi;

	private static final int BMP_HEADER_SIZE = 54 + 1024; // headers and the 8-bit palette

	private static NDMRalsano instance;

	/**
	 * Records the exception as the last error and passes the result of NError.setLast to
	 * NResult.check.
	 */
	private static void check(Exception value) {
		NResult.check(NError.setLast(value));
	}

	/**
	 * Does nothing when no capture runs or when pParam belongs to another request. Otherwise it
	 * raises the flag, which the loop reads at the start of each pass and turns into CANCELED. It
	 * then blocks on captureEvent until the capture leaves its synchronized block, and clears the
	 * flag there so the next capture starts uncancelled.
	 */
	private void cancel(NDMRalsanoDevice device, Pointer pParam) {
		if (device.isCapturing && pParam.equals(device.pCaptureParam)) {
			device.cancelCapturing = true;
			// waits until the running capture releases the device
			synchronized (device.captureEvent) {
				device.cancelCapturing = false;
			}
		}
	}

	private NDMRalsano() {
		if (DEBUG) Log.i(TAG, "NDMRalsano");
	}
	
	@Override
	protected void plugInternal(String directory) {
		if (DEBUG) Log.i(TAG, "plugInternal");
		// Order matters: context check, API-level check, native library, wrapper, device scan. Any
		// Throwable is caught below, so plugging never throws, and mScannerApi stays null when a
		// step before the wrapper fails.
		try {
			String path = "/data/data/" + NCore.getContext().getPackageName() + "/lib/";
			
			if (NCore.getContext() == null) {
				throw new NullPointerException("Android context is not set. Use NCore.setContext()");
			}
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				throw new UnsupportedOperationException("Android API Level is lower than minimum required API " + Build.VERSION_CODES.KITKAT);
			}						
			if (DEBUG) Log.i(TAG, "Loading startekfp300u_jni library");		
			// The native library has to be loaded before RalsanoFP300UNDK is built, because its
			// constructor calls a native method.
			System.loadLibrary("startekfp300u_jni");

			mScannerApi = new RalsanoFP300UNDK(NCore.getContext());
			updateDeviceList();
		} catch (Throwable th) {
		}
	}
	
	@Override
	protected void unplugInternal() {
		if (DEBUG) Log.i(TAG, "unplugInternal");		
		// The null check makes a second unplug, or an unplug after a failed plug, a no-op; close
		// unregisters the permission receiver.
		if (mScannerApi != null) {
			mScannerApi.close();
			mScannerApi = null;
		}
	}

	@Override
	protected void free(NDMDevice value) {
		if (value == null) {
			throw new NullPointerException("value");
		}
		
		NDMRalsanoDevice device = (NDMRalsanoDevice) value;
		
		// Blocks until any capture started with this device's current pCaptureParam has finished;
		// if none is running it returns at once.
		cancel(device, device.pCaptureParam);
		device = null;
	}

	@Override
	protected List<NDMDevice> updateDeviceListInternal() {
		if (DEBUG) Log.i(TAG, "updateDeviceListInternal");
		// The result holds only the Ralsano scanners attached now; scanners that were unplugged
		// are left out.
		List<NDMDevice> devices = new ArrayList<NDMDevice>();
		// Needs NCore's context to be set.
		UsbManager mUsbManager = (UsbManager) NCore.getContext().getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
		Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
		while (deviceIterator.hasNext()) {
			boolean added = false;
			UsbDevice device = deviceIterator.next();	if (DEBUG)	Log.i(TAG, "updateDeviceListInternal 3");
			// Only the vendor and product pairs accepted by isRalsanoDevice are kept; every other
			// USB device is skipped.
			if (RalsanoFP300UNDK.isRalsanoDevice(device.getVendorId(), device.getProductId())) {
				//check if already exists
				for (NDMDevice oldDevice : getDevices()) {
					if (oldDevice instanceof NDMRalsanoDevice)
						if (((NDMRalsanoDevice) oldDevice).deviceId == device.getDeviceId()) {
							added = true;
							devices.add(oldDevice);
							break;
						}
				}
				if (!added) {
					// new device	
					NDMDevice dev = new NDMRalsanoDevice(device);	if (DEBUG)	Log.i(TAG, "updateDeviceListInternal 4");
					devices.add(dev);
				}
			}
		}		if (DEBUG)	Log.i(TAG, "updateDeviceListInternal 5");
		return devices;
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
	public EnumSet<NDeviceType> getSupportedDeviceTypes() {
		return EnumSet.of(NDeviceType.FINGER_SCANNER);
	}
	
	@Override
	public EnumSet<NDeviceType> getDeviceType(Pointer pDevice) {
		return EnumSet.of(NDeviceType.FINGER_SCANNER);
	}

	@Override
	public String getDeviceId(Pointer pDevice) {
		NDMRalsanoDevice device = NDMDevice.fromHandle(pDevice,NDMRalsanoDevice.class);
		// For example, device name N with device id 1002 gives "Ralsano 360u N (1002)".
		return String.format("%s %s (%s)", NDM_RALSANO_MAKE, device.device.getDeviceName(), device.device.getDeviceId());
	}

	@Override
	public String getDeviceDisplayName(Pointer pDevice) {
		NDMRalsanoDevice device = NDMDevice.fromHandle(pDevice, NDMRalsanoDevice.class);
		// Same as the id string but without the numeric device id.
		return String.format("%s %s", NDM_RALSANO_MAKE, device.device.getDeviceName());
	}

	@Override
	public String getDeviceMake(Pointer pDevice) {	if (DEBUG)	Log.i(TAG, "getDeviceMake");
		return NDM_RALSANO_MAKE;
	}

	@Override
	public int getBiometricDeviceVendorId(Pointer pDevice) {
		NDMRalsanoDevice device = NDMDevice.fromHandle(pDevice, NDMRalsanoDevice.class);
		// Cached at construction, so this stays valid after the scanner is unplugged.
		return device.vendorId;
	}

	@Override
	public int getBiometricDeviceProductId(Pointer pDevice) {		if (DEBUG)	Log.i(TAG, "getBiometricDeviceProductId");
		NDMRalsanoDevice device = NDMDevice.fromHandle(pDevice, NDMRalsanoDevice.class);		if (DEBUG)	Log.i(TAG, "getBiometricDeviceProductId8");
		return device.productId;
	}
	
	@Override
	public String getDeviceModel(Pointer pDevice) {
		return (NDMDevice.fromHandle(pDevice, NDMRalsanoDevice.class)).device.getDeviceName();
	}

	@Override
	public void cancelBiometricDevice(Pointer pDevice, Pointer pParam) {
		NDMRalsanoDevice device = NDMDevice.fromHandle(pDevice, NDMRalsanoDevice.class);
		// Stops a capture only when it was started with this same pParam.
		cancel(device, pParam);
	}

	@Override
	public EnumSet<NBiometricType> getBiometricDeviceBiometricType(Pointer pDevice) {
		return EnumSet.of(NBiometricType.FINGER);
	}

	@Override
	public NFImpressionType[] getFScannerSupportedImpressionTypes(Pointer pDevice) {
		// Only plain live scans are offered.
		return new NFImpressionType[] { NFImpressionType.LIVE_SCAN_PLAIN };
	}

	@Override
	public NBiometricStatus captureFScanner(Pointer pDevice, NObject captureInfo, NFImpressionType impression,
			NFPosition position, NFPosition[] arMissingPositions, boolean automatic, int timeout,
			NFAttributes[] arAttributes,  NImage[] image,   int depth, NDMInterfaceV1.FScannerPreview preview, Pointer pParam) {

		NBiometricStatus res = NBiometricStatus.NONE;
		// Preconditions: automatic capture only, and no capture already running on this device.
		// The result goes into image[0], which is set to the image only when the final status is
		// OK and to null otherwise.
		NDMRalsanoDevice device = NDMDevice.fromHandle(pDevice, NDMRalsanoDevice.class);
		boolean isDeviceConnected = false;
		NImage loadImage = null;
		if (!automatic) {
			throw new UnsupportedOperationException("Module does not support non-automatic capturing");
		}
		if (device.isCapturing) {
			throw new IllegalStateException("Scanner is already capturing");
		}

		synchronized (device.captureEvent) {
			captureInfo.setProperty("Fingers.CheckDetectObjectsCleared", false);
			try {
				// Both fields are set while the lock is held, so cancel can match this request.
				device.isCapturing = true;
				device.pCaptureParam = pParam;
				// connectDevice may block while USB permission is requested. It throws
				// RalsanoException on denial or on a driver failure.
				mScannerApi.initialize();
				// The flag is set only after connectDevice returns, so finally disconnects only a
				// driver that actually attached.
				mScannerApi.connectDevice(device.device);						isDeviceConnected = true;
				// The pixel view built below starts at offset 1078 and covers 308278 - 1078 = 307200
				// bytes.
				byte[] bmpBuffer = new byte[308278]; // BMP file, header included
				res = NBiometricStatus.OBJECT_NOT_FOUND;
				do {
					if (device.cancelCapturing) {
						res = NBiometricStatus.CANCELED;
						break;
					}
					// Reset on each pass, so a failed capture reaches preview as OBJECT_NOT_FOUND
					// rather than the previous pass's OK.
					res = NBiometricStatus.OBJECT_NOT_FOUND;
					if(mScannerApi.captureImage(bmpBuffer))
						res = NBiometricStatus.OK;

					// The wrapper is built once, on the first pass. Width, height and resolution
					// come from that BMP header even if that capture failed. Later passes refill
					// bmpBuffer and reuse this image.
					if (loadImage == null) {
						// Parses the whole BMP once, only to read its size and resolution, and
						// then disposes of it.
						loadImage = NImage.fromMemory(new NBuffer(bmpBuffer));
						// Remember image params
						int width = loadImage.getWidth();
						int height = loadImage.getHeight();
						float horzResolution = loadImage.getHorzResolution();
						float vertResolution = loadImage.getVertResolution();
						loadImage.dispose();
						// create wrapper from raw data (skip bmp header)
						loadImage = NImage.getWrapper(NPixelFormat.GRAYSCALE_8U, width, height, width,
								new NBuffer(bmpBuffer, BMP_HEADER_SIZE, bmpBuffer.length -BMP_HEADER_SIZE));
						loadImage.setHorzResolution(horzResolution);
						loadImage.setVertResolution(vertResolution);
					}
					
					// Preview receives the status of this pass and may replace it. The loop ends
					// only once the returned status is final, so a returned non-final status
					// starts another capture.
					res = preview.preview(device, captureInfo, loadImage, res, pParam);
				} while (!res.isFinal());
			} catch (RalsanoException e) {
				Log.e(TAG, e.getMessage(), e);
				check(e);
			} finally {
				if (res != NBiometricStatus.OK) {
					loadImage = null;
				} else {
					// On OK the caller gets an extra reference on the image handle; on any other
					// final status it gets null.
					NObject.ref(loadImage.getHandle());
				}
				image[0] = loadImage;
				if (isDeviceConnected) {
					Log.i(TAG, "Disconnecting");
					mScannerApi.disconnect();
				}
				// Cleared last and still under the lock, so cancel stops waiting only after the
				// disconnect.
				device.isCapturing = false;
			}
		}
		return res;
	}
}
