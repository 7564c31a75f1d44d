/*
 * Provides the Bluetooth fingerprint-scanner device module: devices are added by MAC address
 * through connectToDevice rather than found by a scan, and they are held in a static list that
 * plugInternal creates and updateDeviceListInternal publishes. A capture holds the device's
 * captureEvent lock while it opens a connection, fills a white grayscale buffer with each frame,
 * inverts it and reports it through the preview callback until a final status is reached, then
 * closes the connection. cancel sets a flag and then waits on the same lock, so it returns only
 * after the capture has ended. disconnectFromDevice undoes connectToDevice in reverse.
 */
package com.pelnenor.devices.fscanners.futronic;

import android.os.Build;

import com.pelnenor.beans.NCustomParameterDescriptor;
import com.pelnenor.beans.NParameterBag;
import com.pelnenor.beans.NParameterDescriptor;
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
import com.pelnenor.images.processing.NGIP;
import com.pelnenor.io.NBuffer;
import com.pelnenor.lang.NAttribute;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NError;
import com.pelnenor.lang.NModule;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NValue;
import com.pelnenor.util.NPropertyBag;
import com.sun.jna.Pointer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * module for Futronic Bluetooth-based fingerprint scanners.
 */
public class NDMFutronicBluetooth extends NDMModuleV1Impl {

	private static final boolean DEBUG = false;

	private static final String PLUGIN_COMPONENT_CATEGORY = "Fingerprint Scanner";
	private static final String PLUGIN_NAME = "FutronicBluetooth";

	private static final String MODULE_NAME = "NdmFutronicBluetooth";
	private static final String MODULE_COPYRIGHT_YEARS = "2015-2017";
	private static final int COMPONENT_VERSION_MAJOR = 10;
	private static final int COMPONENT_VERSION_MINOR = 0;
	private static final int MODULE_VERSION_BUILD = 0;
	private static final int MODULE_VERSION_REVISION = 0;

	/**
	 * Single module object, created lazily by moduleOf under the class lock and shared by every
	 * caller.
	 */
	private static NDMFutronicBluetooth instance = null;
	/**
	 * Null until plugInternal runs, so connectToDevice and unplugInternal need the module to be
	 * plugged first; connectToDevice adds to it and disconnectFromDevice removes from it.
	 */
	private static List<NDMFutronicBluetoothDevice> ndmFutronicDevices = null;

	/**
	 * Built on the first call to getConnectToDeviceParametersInternal and reused after that.
	 */
	private static List<NParameterDescriptor> connectToDeviceParameters = null;

	private static final String TAG = "FutronicBluetooth";

	/**
	 * Stores the exception as the last error and passes the resulting code to NResult.check;
	 * captureFScanner reports its failures this way.
	 */
	private static void check(Exception value) {
		NResult.check(NError.setLast(value));
	}

	/**
	 * Describes three string parameters: Mac, which has no attributes and so is required, and Id
	 * and DisplayName, which are OPTIONAL; later calls return the same cached list.
	 */
	private static List<NParameterDescriptor> getConnectToDeviceParametersInternal() {
		if (connectToDeviceParameters != null) {
			return connectToDeviceParameters;
		}

		connectToDeviceParameters = new ArrayList<NParameterDescriptor>();
		connectToDeviceParameters.add(createDeviceCreateParameter("Mac", String.class, EnumSet.noneOf(NAttribute.class), null, null));
		connectToDeviceParameters.add(createDeviceCreateParameter("Id", String.class, EnumSet.of(NAttribute.OPTIONAL), null, null));
		connectToDeviceParameters.add(createDeviceCreateParameter("DisplayName", String.class, EnumSet.of(NAttribute.OPTIONAL), null, null));

		return connectToDeviceParameters;
	}

	/**
	 * Converts a Java class, default value and named standard values into native values to build
	 * one descriptor; name and cls must not be null. For "Mac" with String.class and null
	 * defaults, theStdValues is null, so arStrValues stays null and only the default value and
	 * type are disposed.
	 */
	private static <E> NParameterDescriptor createDeviceCreateParameter(String name, Class<E> cls, EnumSet<NAttribute> attributes, E theDefaultValue, Map<String, E> theStdValues) {
		if (name == null)
			throw new NullPointerException("name");
		if (cls == null)
			throw new NullPointerException("cls");

		NCustomParameterDescriptor descriptor;
		Map<String, NValue> stdValues = null;
		Map.Entry<String, Object>[] arStrValues = null;
		NType type = NType.toNativeType(cls, attributes, false);
		try {
			NValue defaultValue = NValue.fromClass(cls, theDefaultValue, attributes);
			try {
				if (theStdValues != null) {
					stdValues = new HashMap<String, NValue>();
					for (Map.Entry<String, E> value : theStdValues.entrySet()) {
						NValue val = NValue.fromClass(cls, value.getValue(), attributes);
						stdValues.put(value.getKey(), val);
					}
					arStrValues = stdValues.entrySet().toArray(new Map.Entry[stdValues.size()]);
				}
				descriptor = new NCustomParameterDescriptor(name, type, attributes, null, defaultValue, null, null, arStrValues, null);
			} finally {
				// The temporary default value, standard values and native type are disposed even if
				// building the descriptor throws.
				if (defaultValue != null) {
					defaultValue.dispose();
				}
				if (stdValues != null) {
					for (NValue val : stdValues.values()) {
						if (val != null) {
							val.dispose();
						}
					}
				}
			}
		} finally {
			type.dispose();
		}
		return descriptor;
	}

	/**
	 * Creates the module on first use and returns the base-class module of that single instance.
	 */
	public static synchronized NModule moduleOf() {
		if (instance == null) {
			instance = new NDMFutronicBluetooth();
		}
		return instance.getModule();
	}

	/**
	 * The same list object is cleared and refilled on each update, so a reference a caller holds
	 * changes with the next update.
	 */
	private List<NDMDevice> devices = null;

	/**
	 * creates new instance of <code>NDMFutronicBluetooth</code>.
	 */
	public NDMFutronicBluetooth() {
		super();
	}

	private void init(NDMFutronicBluetoothDevice device) throws Exception {
		// Each device has its own connection, reused while it is open. finishCapture closes it and
		// sets it to null, so the next capture opens a new one.
		if (device.connection == null) {
			device.connection = new FutronicConnection(device);
		}
	}

	/**
	 * The device must not be null; the connection is closed and dropped before the capturing flag
	 * is cleared.
	 */
	private void finishCapture(NDMFutronicBluetoothDevice device) {
		if (device == null) {
			throw new NullPointerException("device");
		}

		if (device.connection != null) {
			device.connection.close();
			device.connection = null;
		}


		device.isCapturing = false;
	}

	private void cancel(NDMFutronicBluetoothDevice device, Pointer pParam) {
		// Acts only while a capture is running and only for the parameter that started it. The
		// flag is read at the top of each loop pass; taking the lock then blocks until
		// captureFScanner leaves its synchronized block, and clearing the flag there lets the next
		// capture start uncancelled.
		if (device.isCapturing && pParam.equals(device.pCaptureParam)) {
			device.cancelCapturing = true;
			synchronized (device.captureEvent) { // make sure capturing is actually cancelled
				device.cancelCapturing = false;
			}
		}
	}

	@Override
	protected void free(NDMDevice value) {
		if (value == null)
			throw new NullPointerException("value");
		// Any running capture started with this device's own capture parameter is cancelled, and
		// the call waits for it to end before the device is released.
		NDMFutronicBluetoothDevice device = (NDMFutronicBluetoothDevice) value;

		cancel(device, device.pCaptureParam);

		device = null;
	}

	@Override
	protected void plugInternal(String directory) {
		// Needs an Android context, API level 19 or higher and the Bluetooth permission. A fresh
		// empty list is then made, so devices from an earlier plug are not kept, and
		// updateDeviceList publishes that empty list.
		if (NCore.getContext() == null) {
			throw new NullPointerException("Android context is not set. Use NCore.setContext()");
		}
		if (Build.VERSION.SDK_INT < 19) {
			throw new UnsupportedOperationException("Android API Level is lower than minimum required API 19");
		}
		NCore.checkPermission("android.permission.BLUETOOTH");
		ndmFutronicDevices = new ArrayList<NDMFutronicBluetoothDevice>();
		updateDeviceList();
	}

	@Override
	protected void unplugInternal() {
		// Disposes each device still connected; afterwards the list is null until the next plug.
		for (NDMDevice device : ndmFutronicDevices) {
			device.dispose();
		}
		ndmFutronicDevices = null;
	}

	@Override
	protected List<NDMDevice> updateDeviceListInternal() {
		if (devices == null) {
			devices = new ArrayList<NDMDevice>();
		}
		devices.clear();

		devices.addAll(ndmFutronicDevices);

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

	/**
	 * Applies the caller's properties over the declared descriptors. A missing or empty Mac throws
	 * before any device exists; the device is freed in the finally block only if it was created
	 * but not yet put in the static list.
	 */
	public NDMDevice connectToDevice(NPropertyBag parameters, Pointer pParam) throws Exception {
		NDMFutronicBluetoothDevice device = null;
		boolean freeDevice = true;
		NParameterBag parameterBag = new NParameterBag(getConnectToDeviceParameters());
		parameterBag.apply(parameters, true);
		try {
			String mac = (String) parameterBag.get("Mac");
			String id = (String) parameterBag.get("Id");
			String displayName = (String) parameterBag.get("DisplayName");

			if (mac == null || mac.isEmpty()) {
				throw new IllegalArgumentException("Mac not specified in the parameters");
			}
			device = new NDMFutronicBluetoothDevice(mac);
			device.id = id;
			device.displayName = displayName;
			device.pParam = pParam;
			ndmFutronicDevices.add(device);
			// From here the device belongs to the static list, so a later failure no longer frees
			// it in the finally block.
			freeDevice = false;
			addDevice(device);
		} finally {
			if (freeDevice && (device != null)) {
				free(device);
			}
		}
		return device;
	}

	public NParameterDescriptor[] getConnectToDeviceParameters() {
		List<NParameterDescriptor> parameters = getConnectToDeviceParametersInternal();
		// Returns a new array on each call, built from the cached list.
		return parameters.toArray(new NParameterDescriptor[parameters.size()]);
	}

	public void cancelBiometricDevice(Pointer pDevice, Pointer pParam) {
		NDMFutronicBluetoothDevice device = NDMDevice.fromHandle(pDevice, NDMFutronicBluetoothDevice.class);
		cancel(device, pParam);
	}

	public void disconnectFromDevice(Pointer pDevice, Pointer pParam) {
		NDMFutronicBluetoothDevice device = NDMDevice.fromHandle(pDevice, NDMFutronicBluetoothDevice.class);
		if (device != null) {
			// A handle that maps to no device is ignored. A known device is disconnected only if
			// it allows it and the caller passes the same parameter given at connect time.
			if (!device.isDisconnectable() || !pParam.equals(device.pParam)) {
				throw new IllegalArgumentException("Can not disconnect from the specified device");
			}

			// The device is lost and removed from the base module and the static list before free
			// cancels any capture and releases it.
			loseDevice(device);
			removeDevice(device);

			ndmFutronicDevices.remove(device);
			free(device);
		}
	}

	public EnumSet<NBiometricType> getBiometricDeviceBiometricType(Pointer pDevice) {
		return EnumSet.of(NBiometricType.FINGER);
	}

	public boolean isConnectToDeviceSupported() {
		return true;
	}

	public EnumSet<NDeviceType> getSupportedDeviceTypes() {
		return EnumSet.of(NDeviceType.FINGER_SCANNER);
	}

	public String getDeviceId(Pointer pDevice) {
		NDMFutronicBluetoothDevice device = NDMDevice.fromHandle(pDevice, NDMFutronicBluetoothDevice.class);

		return device.getId();
	}

	public String getDeviceDisplayName(Pointer pDevice) {
		NDMFutronicBluetoothDevice device = NDMDevice.fromHandle(pDevice, NDMFutronicBluetoothDevice.class);

		return device.getDisplayName();
	}

	public EnumSet<NDeviceType> getDeviceType(Pointer pDevice) {
		return EnumSet.of(NDeviceType.FINGER_SCANNER);
	}

	public String getDeviceMake(Pointer pDevice) {
		NDMFutronicBluetoothDevice device = NDMDevice.fromHandle(pDevice, NDMFutronicBluetoothDevice.class);
		return device.getMake();
	}

	/**
	 * Supports only automatic capture and one capture per device at a time. The result image goes
	 * into images[0], so images needs at least one slot.
	 */
	public NBiometricStatus captureFScanner(Pointer pDevice, NObject captureInfo, NFImpressionType impressionType, NFPosition position,
			NFPosition[] arMissingPositions, boolean automatic, int timeoutMilliseconds,
			NFAttributes[] objects, NImage[] images, int imagesLength,
			NDMInterfaceV1.FScannerPreview preview, Pointer pParam) {
		NDMFutronicBluetoothDevice device = NDMDevice.fromHandle(pDevice, NDMFutronicBluetoothDevice.class);

		NBiometricStatus status = NBiometricStatus.NONE;
		NImage image = null;
		boolean disconnect = false;
		boolean checkObjectsCleared = false;

		if (!automatic) {
			throw new UnsupportedOperationException("Module does not support non-automatic capturing");
		}

		if (device.isCapturing) {
			throw new IllegalStateException("Scanner is already capturing");
		}

		synchronized (device.captureEvent) {
			// Object-cleared detection is always reported as off for this module.
			captureInfo.setProperty("Fingers.CheckDetectObjectsCleared", checkObjectsCleared);

			try {
				device.isCapturing = true;
				device.pCaptureParam = pParam;

				init(device);
				// Set only after the connection opens, so finishCapture runs in finally only when
				// there is a connection to close.
				disconnect = true;

				// One byte per pixel with the row stride equal to the width; for example, a 320 by
				// 480 image needs 153600 bytes.
				byte[] data = new byte[device.getImageWidth() * device.getImageHeight()];
				// All-0xFF pixels make the first preview a blank white image before any frame
				// arrives.
				Arrays.fill(data, (byte) 0xFF);

				image = NImage.getWrapper(
						NPixelFormat.GRAYSCALE_8U,
						device.getImageWidth(), device.getImageHeight(),
						device.getImageWidth(),
						new NBuffer(data));
				image.setHorzResolution(device.getImageDpi());
				image.setVertResolution(device.getImageDpi());

				status = NBiometricStatus.OBJECT_NOT_FOUND;
				// The status returned by this first preview is not used; the loop decides when to
				// stop.
				preview.preview(device, captureInfo, image, status, pParam);

				do {
					if (device.cancelCapturing) {
						status = NBiometricStatus.CANCELED;
					} else {
						try {
							status = NBiometricStatus.OBJECT_NOT_FOUND;
							// The image wraps data, so copying the frame into data updates the
							// image in place; the frame must have at least width times height
							// bytes.
							byte[] pixels = device.connection.capture();
							System.arraycopy(pixels, 0, data, 0, data.length);

							NGIP.invertSame(image);

							status = NBiometricStatus.OK;
						} catch (FutronicException ex) {
							// A TIMEOUT is not treated as an error. Status stays OBJECT_NOT_FOUND,
							// and the loop shows the preview and tries again. Any other code
							// leaves the loop and goes to check, except a cancel seen by the
							// connection, which ends the capture as CANCELED.
							if (ex.getErrorCode() == FutronicException.CANCELLED_BY_USER) {
								status = NBiometricStatus.CANCELED;
							} else if (ex.getErrorCode() != FutronicException.TIMEOUT) {
								throw ex;
							}
						}

						// The callback's return value replaces the status, so it can end the loop
						// with a final status or keep it going with a non-final one.
						status = preview.preview(device, captureInfo, image, status, pParam);
					}
				} while (!status.isFinal());
			} catch (Exception ex) {
				check(ex);
			} finally {
				// Only an OK image is kept. It gets an extra reference so it outlives this call,
				// while any other status disposes it and leaves null in images[0].
				if (status != NBiometricStatus.OK) {
					if (image != null) {
						image.dispose();
					}
					image = null;
				} else {
					NObject.ref(image.getHandle());
				}
				images[0] = image;

				if (disconnect) {
					finishCapture(device);
				}

				// Also clears the flag when init failed and finishCapture was therefore not
				// called.
				device.isCapturing = false;
			}
		}
		return status;
	}
}
