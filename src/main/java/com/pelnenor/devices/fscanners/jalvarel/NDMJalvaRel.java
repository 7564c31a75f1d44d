/*
 * Exposes NEXT-sensor USB fingerprint scanners to the device-manager framework as a singleton
 * plug-in module. updateDeviceListInternal enumerates matching USB devices into NDMJalvaRelDevice
 * objects, and the device getters resolve handles back to those objects. captureFScanner opens the
 * sensor connection, polls until a finger is present, reads a full frame, rotates it into a
 * grayscale image and passes it to the preview callback until that returns a final status. It then
 * closes the connection. A module-wide isCapturing flag allows one capture at a time, and cancel
 * and free signal a running capture through a per-device monitor.
 */
package com.pelnenor.devices.fscanners.jalvarel;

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
import com.pelnenor.lang.ExternalException;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NError;
import com.pelnenor.lang.NModule;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.jalvarel.fingerprint.NXTSensor.NXTException;
import com.jalvarel.fingerprint.NXTSensor.NXTResponseFingerPrint;
import com.jalvarel.fingerprint.NXTSensor.NXTSensorConstants;
import com.jalvarel.fingerprint.NXTSensor.NXTSensorManager;
import com.sun.jna.Pointer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class NDMJalvaRel extends NDMModuleV1Impl {

	private static final String TAG = NDMJalvaRel.class.getSimpleName();

	// ===========================================================
	// Private nested classes
	// ===========================================================

	private final class NDMJalvaRelDevice extends NDMDevice {

		// ====================================================
		// Private fields
		// ===================================================

		private final UsbDevice device;
		/**
		 * USB device id from the system; re-enumeration uses it to recognise a device already
		 * wrapped by this module.
		 */
		private final int deviceId;
		private final int vendorId;
		private final int productId;
		private final String model;

		/**
		 * Every left and right finger plus UNKNOWN; getFScannerSupportedPositions hands out this
		 * same array for every call.
		 */
		private final NFPosition supportedPositions[];

		/**
		 * Width comes from the sensor's row count and height from its column count because
		 * fillData transposes the frame; the two must stay swapped to match it.
		 */
		private int imageWidth;
		private int imageHeight;
		private float imageResolution;

		/**
		 * Volatile because cancel sets it on another thread while the capture loop reads it.
		 */
		private volatile boolean cancelCapturing;
		/**
		 * Monitor held by captureFScanner for the whole capture; cancel blocks on it until the
		 * capture loop has exited.
		 */
		private Object captureEvent;
		/**
		 * The pParam of the latest capture; cancel acts only when its own pParam equals this one.
		 */
		private Pointer pCaptureParam;

		// ====================================================
		// Constructors
		// ===================================================

		NDMJalvaRelDevice(UsbDevice device) {
			this.device = device;
			this.deviceId = device.getDeviceId();
			this.vendorId = device.getVendorId();
			this.productId = device.getProductId();
			// Resolved once from the product id; unrecognised ids give "Unknown model".
			this.model = getDeviceModelInternal(device.getProductId());

			this.supportedPositions = new NFPosition[] { NFPosition.UNKNOWN, NFPosition.RIGHT_THUMB, NFPosition.RIGHT_INDEX_FINGER, NFPosition.RIGHT_MIDDLE_FINGER, NFPosition.RIGHT_RING_FINGER, NFPosition.RIGHT_LITTLE_FINGER, NFPosition.LEFT_THUMB, NFPosition.LEFT_INDEX_FINGER, NFPosition.LEFT_MIDDLE_FINGER, NFPosition.LEFT_RING_FINGER, NFPosition.LEFT_LITTLE_FINGER };
			this.imageWidth = NXTSensorConstants.SENSOR_ROWS;
			this.imageHeight = NXTSensorConstants.SENSOR_COLUMNS;
			this.imageResolution = NDM_JALVAREL_SENSOR_RESOLUTION;

			this.captureEvent = new Object();
		}
	}

	// ===========================================================
	// Private static final fields
	// ===========================================================

	private static final String MODULE_NAME = "NdmJalvaRel";
	private static final String MODULE_COPYRIGHT_YEARS = "2015-2017";
	private static final int COMPONENT_VERSION_MAJOR = 9;
	private static final int COMPONENT_VERSION_MINOR = 0;
	private static final int MODULE_VERSION_BUILD = 0;
	private static final int MODULE_VERSION_REVISION = 0;

	private static final String PLUGIN_NAME = "JalvaRel";
	private static final String PLUGIN_COMPONENT_CATEGORY = "Fingerprint Scanner";
	private static final String NDM_JALVAREL_MAKE = "NEXT Biometrics";

	/**
	 * Applied to both the horizontal and vertical resolution of every captured image.
	 */
	private static final float NDM_JALVAREL_SENSOR_RESOLUTION = 385f; // in DPI

	// ===========================================================
	// Private static fields
	// ===========================================================

	private static NDMJalvaRel instance;

	// ===========================================================
	// Private fields
	// ===========================================================

	private NXTSensorManager nxtSensorManager;
	/**
	 * Module-wide, so it covers all devices; while it is set, device enumeration returns the
	 * current list unchanged.
	 */
	private volatile boolean isCapturing = false;

	// ===========================================================
	// Private static methods
	// ===========================================================

	private static void check(NXTException e) {
		// Wraps the sensor exception as an external error with code 0 and hands it to
		// NError.setLast, whose result NResult.check then processes.
		String message = e.getMessage();
		Throwable th = new ExternalException(NError.N_E_EXTERNAL_ERROR, 0, message, e);
		NResult.check(NError.setLast(th));
	}

	private static boolean isDeviceSupported(int vendorId, int productId) {
		// A device matches only with the sensor vendor id together with one of the two product
		// ids.
		return vendorId == NXTSensorConstants.SENSOR_VID && (productId == NXTSensorConstants.SENSOR_PID || productId == NXTSensorConstants.SENSOR_PID_2020);
	}

	private static String getDeviceModelInternal(int productId) {
		// The same two product ids accepted by isDeviceSupported map to the 1010U and 2020U names.
		switch (productId) {
			case NXTSensorConstants.SENSOR_PID:
				return "1010U";
			case NXTSensorConstants.SENSOR_PID_2020:
				return "2020U";
			default:
				return "Unknown model";
		}
	}

	private static void fillData(NXTResponseFingerPrint nxtResponseFingerPrint, byte[] nData) {
		if (nxtResponseFingerPrint == null)
			throw new NullPointerException("nxtResponseFingerPrint");
		if (nData == null)
			throw new NullPointerException("nData");

		byte[][] nxtData = nxtResponseFingerPrint.getFingerprintData();
		// Rejects a frame whose shape differs from the sensor constants or whose cell count
		// differs from nData's length, so the copy loop never leaves the array bounds.
		if (nxtData.length != NXTSensorConstants.SENSOR_ROWS || nxtData[0].length != NXTSensorConstants.SENSOR_COLUMNS || (nxtData.length * nxtData[0].length != nData.length))
			throw new IllegalArgumentException("Sensor dimmensions does not match image dimmensions");

		// Walks columns from last to first and rows top to bottom within each, transposing and
		// flipping the frame; for a 2-by-3 matrix the output is [0][2], [1][2], [0][1], [1][1],
		// [0][0], [1][0].
		for (int i = 0, nxtCol = NXTSensorConstants.SENSOR_COLUMNS - 1; nxtCol >= 0; nxtCol--) {
			for (int nxtRow = 0; nxtRow < NXTSensorConstants.SENSOR_ROWS; nxtRow++) {
				nData[i++] = nxtData[nxtRow][nxtCol];
			}
		}
	}

	// ===========================================================
	// Public static methods
	// ===========================================================

	public static synchronized NModule moduleOf() {
		// Creates the module lazily under the class lock, so concurrent callers share one
		// instance.
		if (instance == null) {
			instance = new NDMJalvaRel();
		}
		return instance.getModule();
	}

	// ===========================================================
	// Private constructors
	// ===========================================================

	private NDMJalvaRel() {
		this.nxtSensorManager = null;
	}

	// ===========================================================
	// Private methods
	// ===========================================================

	private void init(NDMJalvaRelDevice device) {
		if (device == null)
			throw new NullPointerException("device");

		// Creates the manager once with the global context and reuses it; it connects only when
		// not already connected, so repeated captures reopen the same manager.
		if (nxtSensorManager == null) {
			nxtSensorManager = new NXTSensorManager(NCore.getContext());
		}
		if (!nxtSensorManager.isConnected()) {
			nxtSensorManager.connect();
		}
	}

	private void shutdown(NDMJalvaRelDevice device) {
		if (device == null)
			throw new NullPointerException("device");

		// Unregisters the receiver and ends the connection but keeps the manager, so the next init
		// reconnects it.
		if (nxtSensorManager != null) {
			nxtSensorManager.unregReceiver();
			nxtSensorManager.terminateConnection();
		}
	}

	private void cancel(NDMJalvaRelDevice device, Pointer pParam) {
		if (device == null)
			throw new NullPointerException("device");
		if (pParam == null)
			throw new NullPointerException("pParam");

		// The flag is raised first so the capture loop can see it. Taking the monitor then waits
		// for the capture to release it, and clearing the flag inside leaves it ready for the next
		// capture.
		if (isCapturing && pParam.equals(device.pCaptureParam)) {
			device.cancelCapturing = true;
			synchronized (device.captureEvent) {
				device.cancelCapturing = false;
			}
		}
	}

	// ===========================================================
	// Protected methods
	// ===========================================================
	@Override
	protected void free(NDMDevice value) {
		if (value == null)
			throw new NullPointerException("value");
		NDMJalvaRelDevice device = (NDMJalvaRelDevice) value;
		// Cancelling first waits for any running capture on this device to release its monitor, so
		// shutdown does not close the connection under an active readout. A device that never
		// captured has no capture parameter and nothing to cancel.
		if (device.pCaptureParam != null) {
			cancel(device, device.pCaptureParam);
		}
		shutdown(device);
		device = null;
	}

	@Override
	protected void plugInternal(String directory) {
		// Fails early without an Android context, because both enumeration and the sensor manager
		// need it.
		if (NCore.getContext() == null) {
			throw new NullPointerException("Android context is not set. Use NCore.setContext()");
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			throw new UnsupportedOperationException("Android API Level is lower than minimum required API 15");
		}
		updateDeviceList();
	}

	@Override
	protected void unplugInternal() {
		// Drops the manager reference without shutting it down; init creates a fresh one on next
		// use.
		nxtSensorManager = null;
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

	// ===========================================================
	// Public methods
	// ===========================================================
	@Override
	public EnumSet<NDeviceType> getSupportedDeviceTypes() {
		return EnumSet.of(NDeviceType.FINGER_SCANNER);
	}

	@Override
	public List<NDMDevice> updateDeviceListInternal() {
		List<NDMDevice> devices = new ArrayList<NDMDevice>();
		// During a capture the current device list is returned as is instead of re-enumerating
		// USB.
		if (isCapturing) {
			devices = getDevices();
		} else {
			UsbManager usbManager;
			usbManager = (UsbManager) NCore.getContext().getSystemService(Context.USB_SERVICE);
			HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
			for (final Iterator<UsbDevice> deviceIterator = deviceList.values().iterator(); deviceIterator.hasNext();) {
				final UsbDevice usbDevice = deviceIterator.next();
				boolean found = false;
				// Matched devices reuse their existing object, found by USB device id, so handles
				// held by callers stay valid; unmatched ones get a new wrapper, and devices no
				// longer attached are left out of the result.
				if (isDeviceSupported(usbDevice.getVendorId(), usbDevice.getProductId())) {
					for (final NDMDevice ndmDevice : getDevices()) {
						if ((ndmDevice instanceof NDMJalvaRelDevice) && (((NDMJalvaRelDevice) ndmDevice).deviceId == usbDevice.getDeviceId())) {
							found = true;
							devices.add(ndmDevice);
							break;
						}
					}
					if (!found) {
						devices.add(new NDMJalvaRelDevice(usbDevice));
					}
				}
			}
		}
		return devices;
	}

	@Override
	public EnumSet<NDeviceType> getDeviceType(Pointer pDevice) {
		return EnumSet.of(NDeviceType.FINGER_SCANNER);
	}

	@Override
	public String getDeviceId(Pointer pDevice) {
		NDMJalvaRelDevice device = NDMDevice.fromHandle(pDevice, NDMJalvaRelDevice.class);
		// For model 2020U with device id 7, this gives the make followed by "2020U #7".
		return String.format("%s %s #%d", NDM_JALVAREL_MAKE, device.model, device.deviceId);
	}

	@Override
	public String getDeviceDisplayName(Pointer pDevice) {
		NDMJalvaRelDevice device = NDMDevice.fromHandle(pDevice, NDMJalvaRelDevice.class);
		return String.format("%s %s", NDM_JALVAREL_MAKE, device.model);
	}

	@Override
	public String getDeviceMake(Pointer pDevice) {
		return NDM_JALVAREL_MAKE;
	}

	@Override
	public String getDeviceModel(Pointer pDevice) {
		NDMJalvaRelDevice device = NDMDevice.fromHandle(pDevice, NDMJalvaRelDevice.class);
		return device.model;
	}

	@Override
	public int getBiometricDeviceVendorId(Pointer pDevice) {
		return NDMDevice.fromHandle(pDevice, NDMJalvaRelDevice.class).vendorId;
	}

	@Override
	public int getBiometricDeviceProductId(Pointer pDevice) {
		return NDMDevice.fromHandle(pDevice, NDMJalvaRelDevice.class).productId;
	}

	@Override
	public void cancelBiometricDevice(Pointer pDevice, Pointer pParam) {
		NDMJalvaRelDevice device = NDMDevice.fromHandle(pDevice, NDMJalvaRelDevice.class);
		cancel(device, pParam);
	}

	@Override
	public EnumSet<NBiometricType> getBiometricDeviceBiometricType(Pointer pDevice) {
		return EnumSet.of(NBiometricType.FINGER);
	}

	@Override
	public NFImpressionType[] getFScannerSupportedImpressionTypes(Pointer pDevice) {
		return new NFImpressionType[] { NFImpressionType.LIVE_SCAN_PLAIN };
	}

	@Override
	public NFPosition[] getFScannerSupportedPositions(Pointer pDevice) {
		return NDMDevice.fromHandle(pDevice, NDMJalvaRelDevice.class).supportedPositions;
	}

	@Override
	public NBiometricStatus captureFScanner(Pointer pDevice, NObject captureInfo, NFImpressionType impressionType, NFPosition position, NFPosition[] arMissingPositions, boolean automatic, int timeoutMilliseconds, NFAttributes[] objects, NImage[] images, int imagesLength, NDMInterfaceV1.FScannerPreview preview, Pointer pParam) {
		NDMJalvaRelDevice device = NDMDevice.fromHandle(pDevice, NDMJalvaRelDevice.class);
		NImage image = null;
		NBiometricStatus status = NBiometricStatus.NONE;

		// Only automatic capture is implemented; the check comes before isCapturing is set, so the
		// flag is never left raised by this rejection.
		if (!automatic) {
			throw new UnsupportedOperationException("Module does not support non-automatic capturing");
		}

		// isCapturing belongs to the module, so a second capture is refused on every device, not
		// just this one; it is tested and set under the module's lock.
		synchronized (this) {
			if (isCapturing) {
				throw new IllegalStateException("Scanner is already capturing");
			}
			isCapturing = true;
		}
		synchronized (device.captureEvent) {
			try {
				device.pCaptureParam = pParam;
				this.init(device);

				// One byte per pixel; each pixel starts at 255 until a frame is read.
				byte[] data = new byte[device.imageWidth * device.imageHeight];
				Arrays.fill(data, (byte) 0xFF);

				// The row stride equals the width, so rows are packed with no padding, matching
				// the sequence fillData writes.
				image = NImage.getWrapper(NPixelFormat.GRAYSCALE_8U, device.imageWidth, device.imageHeight, device.imageWidth, NBuffer.fromArray(data));
				image.setHorzResolution(device.imageResolution);
				image.setVertResolution(device.imageResolution);

				// Waits in 100 ms steps while the sensor is disconnected or no finger is present;
				// leaves only when status is final, whether set by cancellation or returned by the
				// preview callback.
				while (true) {
					if (device.cancelCapturing) {
						status = NBiometricStatus.CANCELED;
					} else if (nxtSensorManager.isConnected()) {
						if (nxtSensorManager.isFingerPresent()) {
							// Writes into the same array that was given to the image wrapper.
							fillData(nxtSensorManager.startCapture(NXTSensorConstants.SensorReadoutType.FULL), data);
							status = NBiometricStatus.OK;
						} else {
							TimeUnit.MILLISECONDS.sleep(100);
							continue;
						}
						// The callback sees OK and may return a different status; a non-final
						// result keeps the loop capturing.
						status = preview.preview(device, captureInfo, image, status, pParam);
					} else {
						TimeUnit.MILLISECONDS.sleep(100);
						continue;
					}
					if (status.isFinal()) {
						break;
					}
				}
			} catch (NXTException e) {
				// Sensor errors end the capture with whatever status was last set, so the finally
				// block discards the image unless it was OK.
				check(e);
			} catch (InterruptedException e) {
				Log.w(TAG, "Thread was interrupted while waiting for scanner or finger.", e);
				// Restores the interrupt flag the sleep cleared, so callers further up can still
				// see it.
				Thread.currentThread().interrupt();
			} finally {
				// Runs on every exit path, so images must have at least one element. Only an OK
				// result keeps the image, with an extra reference taken on its handle before it is
				// stored.
				if (status != NBiometricStatus.OK) {
					image = null;
				} else {
					NObject.ref(image.getHandle());
				}
				images[0] = image;
				// The connection is closed after every capture, which is why init reconnects at
				// the start of each one.
				shutdown(device);
				// Cleared only after shutdown, so a new capture cannot start while the previous
				// connection is still closing.
				isCapturing = false;
			}
		}
		return status;
	}

}
