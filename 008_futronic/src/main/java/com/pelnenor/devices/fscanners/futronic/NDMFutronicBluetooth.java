package com.pelnenor.devices.fscanners.futronic;

import android.os.Build;
import android.util.Log;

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

public class NDMFutronicBluetooth extends NDMModuleV1Impl {

	private static final boolean DEBUG = true;

	private static final String PLUGIN_COMPONENT_CATEGORY = "Fingerprint Scanner";
	private static final String PLUGIN_NAME = "FutronicBluetooth";
	private static final String MODULE_NAME = "NdmFutronicBluetooth";
	private static final String TAG = PLUGIN_NAME;

	private static final String MODULE_COPYRIGHT_YEARS = "2015";
	private static final int COMPONENT_VERSION_MAJOR = 5;
	private static final int COMPONENT_VERSION_MINOR = 1;
	private static final int MODULE_VERSION_BUILD = 0;
	private static final int MODULE_VERSION_REVISION = 0;

	// --ConnectToDevice parameters
	private static final String PARAM_NAME_MAC = "Mac";
	private static final String PARAM_NAME_ID = "Id";
	private static final String PARAM_NAME_DISPLAY_NAME = "DisplayName";

	private static void check(Exception value) {
		NResult.check(NError.setLast(value));
	}

	private static List<NParameterDescriptor> connectToDeviceParameters = null;
	private static List<NParameterDescriptor> getConnectToDeviceParametersInternal() {
		// The list is built once on first use and then shared by every later call.
		if (connectToDeviceParameters == null) {
			connectToDeviceParameters = new ArrayList<NParameterDescriptor>();

			// Mac has no attributes, so it is required. Id and DisplayName are OPTIONAL.
			connectToDeviceParameters.add(createDeviceCreateParameter(PARAM_NAME_MAC, String.class, EnumSet.noneOf(NAttribute.class), null, null));
			connectToDeviceParameters.add(createDeviceCreateParameter(PARAM_NAME_ID, String.class, EnumSet.of(NAttribute.OPTIONAL), null, null));
			connectToDeviceParameters.add(createDeviceCreateParameter(PARAM_NAME_DISPLAY_NAME, String.class, EnumSet.of(NAttribute.OPTIONAL), null, null));
		}
		return connectToDeviceParameters;
	}

	private static <E> NParameterDescriptor createDeviceCreateParameter(String name, Class<E> cls, EnumSet<NAttribute> attributes, E theDefaultValue, Map<String, E> theStdValues) {
		Log.i(TAG, "createDeviceCreateParameter");
		if (name == null) {
			throw new NullPointerException("name");
		}
		if (cls == null) {
			throw new NullPointerException("cls");
		}

		Map<String, NValue> stdValues = null;
		Map.Entry<String, Object>[] arStrValues = null;

		NType type = NType.toNativeType(cls, attributes, false);
		try {
			NValue defaultValue = NValue.fromClass(cls, theDefaultValue, attributes);
			try {
				if (theStdValues != null) {
					stdValues = new HashMap<String, NValue>();
					for (Map.Entry<String, E> entry : theStdValues.entrySet()) {
						NValue value = NValue.fromClass(cls, entry.getValue(), attributes);
						stdValues.put(entry.getKey(), value);
					}
					arStrValues = stdValues.entrySet().toArray(new Map.Entry[stdValues.size()]);
				}
				// stdValues is still referenced, while the native type and default value are
				// disposed in the finally blocks once the descriptor exists.
				return new NCustomParameterDescriptor(name, type, attributes, null, defaultValue, null, null, arStrValues, null);
			} finally {
				if (defaultValue != null) defaultValue.dispose();
			}
		} finally {
			type.dispose();
		}
	}

	private static NDMFutronicBluetooth instance;
	/**
	 * The module instance is created once, under the class lock.
	 */
	public static synchronized NModule moduleOf() {
		if (instance == null) instance = new NDMFutronicBluetooth();
		return instance.getModule();
	}

	private static List<NDMFutronicBluetoothDevice> ndmFutronicDevices = null;
	private List<NDMDevice> devices = null;

	private FutronicConnection connection;

	private void init(NDMFutronicBluetoothDevice device) throws Exception {
		// One connection is shared by the module and reused while open. finishCapture drops it
		// after each capture.
		if (connection == null) connection = new FutronicConnection(device);
	}

	/**
	 * This closes the module-wide connection, not a per-device one, and marks the device idle.
	 */
	private void finishCapture(NDMFutronicBluetoothDevice device) {
		if (device == null) throw new NullPointerException("device");
		if (connection != null) {
			connection.close();
			connection = null;
		}
		device.isCapturing = false;
	}

	private void cancel(NDMFutronicBluetoothDevice device, Pointer pParam) {
		Log.i(TAG, "cancel");
		// Only a capture started with the same pParam is cancelled. Entering the capture lock
		// waits for the loop to see the flag and leave, and then the flag is cleared for the next
		// capture.
		if (device.isCapturing && pParam.equals(device.pCaptureParam)) {
			device.cancelCapturing = true;
			Log.i(TAG, "device.isCapturing setting true");
			synchronized (device.captureEvent) {
				Log.i(TAG, "device.isCapturing setting false");
				device.cancelCapturing = false;
			}
		}
	}

	@Override
	protected void free(NDMDevice value) {
		if (DEBUG) Log.i(TAG, "free");

		if (value == null) throw new NullPointerException("value");
		NDMFutronicBluetoothDevice device = (NDMFutronicBluetoothDevice) value;
		// This cancels only a capture started with the device's current capture parameter.
		cancel(device, device.pCaptureParam);
		device = null;
	}

	@Override
	protected void plugInternal(String directory) {
		if (DEBUG) Log.i(TAG, "plugInternal");

		// Plugging needs an Android context, API level 14 or above, and the BLUETOOTH permission.
		if (NCore.getContext() == null) throw new NullPointerException("Android context is not set. Use NCore.setContext()");
		if (Build.VERSION.SDK_INT < 14) throw new UnsupportedOperationException("Android API Level is lower than minimum required API 14");
		NCore.checkPermission("android.permission.BLUETOOTH");

		// Each plug starts with an empty list. Devices appear only through connectToDevice.
		ndmFutronicDevices = new ArrayList<NDMFutronicBluetoothDevice>();
		updateDeviceList();
	}

	@Override
	protected void unplugInternal() {
		if (DEBUG) Log.i(TAG, "unplugInternal");

		// Every connected device is disposed, and the list stays null until the next plug.
		for (NDMFutronicBluetoothDevice device: ndmFutronicDevices) {
			device.dispose();
		}
		ndmFutronicDevices = null;
	}

	@Override
	protected List<NDMDevice> updateDeviceListInternal() {
		if (DEBUG) Log.i(TAG, "updateDeviceListInternal");

		if (devices == null) devices = new ArrayList<NDMDevice>();
		// The same list instance is cleared and refilled on every call and then returned.
		devices.clear();
		devices.addAll(ndmFutronicDevices);
		if (DEBUG) Log.i(TAG, "Devices: " + devices.size());

		return devices;
	}

	@Override
	protected String getPluginComponentCategory() {
		if (DEBUG) Log.i(TAG, "getPluginComponentCategory");

		return PLUGIN_COMPONENT_CATEGORY;
	}

	@Override
	protected String getPluginName() {
		if (DEBUG) Log.i(TAG, "getPluginName");

		return PLUGIN_NAME;
	}

	@Override
	protected String getModuleName() {
		if (DEBUG) Log.i(TAG, "getModuleName");

		return this.MODULE_NAME;
	}

	@Override
	protected String getModuleCopyrightYears() {
		if (DEBUG) Log.i(TAG, "getModuleCopyrightYears");

		return MODULE_COPYRIGHT_YEARS;
	}

	@Override
	protected int getComponentVersionMajor() {
		if (DEBUG) Log.i(TAG, "getComponentVersionMajor");

		return COMPONENT_VERSION_MAJOR;
	}

	@Override
	protected int getComponentVersionMinor() {
		if (DEBUG) Log.i(TAG, "getComponentVersionMinor");

		return COMPONENT_VERSION_MINOR;
	}

	@Override
	protected int getModuleVersionBuild() {
		if (DEBUG) Log.i(TAG, "getModuleVersionBuild");

		return MODULE_VERSION_BUILD;
	}

	@Override
	protected int getModuleVersionRevision() {
		if (DEBUG) Log.i(TAG, "getModuleVersionRevision");

		return MODULE_VERSION_REVISION;
	}

	@Override
	public NDMDevice connectToDevice(NPropertyBag parameters, Pointer pParam) throws Exception {
		if (DEBUG) Log.i(TAG, "connectToDevice");

		NDMFutronicBluetoothDevice device = null;
		boolean freeDevice = true;
		NParameterBag parameterBag = new NParameterBag(getConnectToDeviceParameters());
		// The passed values are merged over the descriptors returned by
		// getConnectToDeviceParameters.
		parameterBag.apply(parameters, true);
		try {
			String mac = (String) parameterBag.get(PARAM_NAME_MAC);
			String id = (String) parameterBag.get(PARAM_NAME_ID);
			String displayName = (String) parameterBag.get(PARAM_NAME_DISPLAY_NAME);
			// Mac is the only required parameter; Id and DisplayName may be null.
			if (mac == null || mac.isEmpty()) throw new IllegalArgumentException("Mac not specified in the parameters");

			device = new NDMFutronicBluetoothDevice(mac);
			device.id = id;
			device.displayName = displayName;

			if (DEBUG) Log.i(TAG, "connectToDevice param : " + pParam);
			device.pParam = pParam;

			ndmFutronicDevices.add(device);
			// From here the device is owned by the list, so a failure in addDevice no longer frees
			// it. Earlier failures free the half-built device.
			freeDevice = false;
			addDevice(device);
		} finally {
			if (freeDevice && device != null) {
				if (DEBUG) Log.i(TAG, "connectToDevice free initiated");
				free(device);
			}
		}
		return device;
	}

	@Override
	public NParameterDescriptor[] getConnectToDeviceParameters() {
		if (DEBUG) Log.i(TAG, "getConnectToDeviceParameters");

		List<NParameterDescriptor> parameters = getConnectToDeviceParametersInternal();
		return parameters.toArray(new NParameterDescriptor[parameters.size()]);
	}

	@Override
	public void cancelBiometricDevice(Pointer pDevice, Pointer pParam) {
		if (DEBUG) Log.i(TAG, "cancelBiometricDevice");

		final NDMFutronicBluetoothDevice device = NDMDevice.fromHandle(pDevice, NDMFutronicBluetoothDevice.class);

		cancel(device, pParam);
	}

	@Override
	public void disconnectFromDevice(Pointer pDevice, Pointer pParam) {
		if (DEBUG) Log.i(TAG, "disconnectFromDevice");

		final NDMFutronicBluetoothDevice device = NDMDevice.fromHandle(pDevice, NDMFutronicBluetoothDevice.class);

		if (device != null) {
			if (DEBUG) Log.i(TAG, "!pParam.equals(device.pParam): " + !pParam.equals(device.pParam) + pParam.toString());
			if (DEBUG) Log.i(TAG, "device param: " + device.pParam.toString());
			if (DEBUG) Log.i(TAG, "method param: " + pParam.toString());

			// Only the caller that connected the device, identified by the same pParam, may
			// disconnect it.
			if (!device.isDisconnectable() || !pParam.equals(device.pParam)) {
				throw new IllegalArgumentException("Can not disconnect from the specified device");
			}

			// The device is dropped from the base class and the local list before free() cancels
			// any capture still running on it.
			loseDevice(device);
			removeDevice(device);
			ndmFutronicDevices.remove(device);

			if (DEBUG) Log.i(TAG, "disconnectFromDevice free initiated");
			free(device);
		}
	}

	@Override
	public EnumSet<NBiometricType> getBiometricDeviceBiometricType(Pointer pDevice) {
		if (DEBUG) Log.i(TAG, "getBiometricDeviceBiometricType");

		return EnumSet.of(NBiometricType.FINGER);
	}

	@Override
	public boolean isConnectToDeviceSupported() {
		if (DEBUG) Log.i(TAG, "isConnectToDeviceSupported");

		return true;
	}

	@Override
	public EnumSet<NDeviceType> getSupportedDeviceTypes() {
		if (DEBUG) Log.i(TAG, "getSupportedDeviceTypes");

		return EnumSet.of(NDeviceType.FINGER_SCANNER);
	}

	@Override
	public String getDeviceId(Pointer pDevice) {
		if (DEBUG) Log.i(TAG, "getDeviceId");

		final NDMFutronicBluetoothDevice device = NDMDevice.fromHandle(pDevice, NDMFutronicBluetoothDevice.class);

		return device.getId();
	}

	@Override
	public String getDeviceDisplayName(Pointer pDevice) {
		if (DEBUG) Log.i(TAG, "getDeviceDisplayName");

		final NDMFutronicBluetoothDevice device = NDMDevice.fromHandle(pDevice, NDMFutronicBluetoothDevice.class);

		return device.getDisplayName();
	}

	@Override
	public EnumSet<NDeviceType> getDeviceType(Pointer pDevice) {
		if (DEBUG) Log.i(TAG, "getDeviceType");

		return EnumSet.of(NDeviceType.FINGER_SCANNER);
	}

	@Override
	public String getDeviceMake(Pointer pDevice) {
		if (DEBUG) Log.i(TAG, "getDeviceMake");

		final NDMFutronicBluetoothDevice device = NDMDevice.fromHandle(pDevice, NDMFutronicBluetoothDevice.class);

		return device.getMake();
	}

	@Override
	public NBiometricStatus captureFScanner(Pointer pDevice, NObject captureInfo, NFImpressionType impressionType, NFPosition position, NFPosition[] arMissingPositions, boolean automatic, int timeoutMilliseconds, NFAttributes[] objects, NImage[] images, int imagesLength, NDMInterfaceV1.FScannerPreview preview, Pointer pParam) {

		final NDMFutronicBluetoothDevice device = NDMDevice.fromHandle(pDevice, NDMFutronicBluetoothDevice.class);

		boolean disconnect = false;
		NBiometricStatus status = NBiometricStatus.NONE;
		NImage image = null;
		boolean checkObjectsCleared = false;

		if (!automatic) {
			throw new UnsupportedOperationException("Module does not support non-automatic capturing");
		}

		if (device.isCapturing) {
			throw new IllegalStateException("Scanner is already capturing");
		}

		// The lock is held for the whole capture. cancel() takes the same lock after raising the
		// flag, so it blocks until this loop exits.
		synchronized (device.captureEvent) {
			if (DEBUG) Log.i(TAG, "capture event starting");
			captureInfo.setProperty("Fingers.CheckDetectObjectsCleared", checkObjectsCleared);
			try {
				device.isCapturing = true;
				device.pCaptureParam = pParam;

				if (DEBUG) Log.i(TAG, "captureFScanner param : " + pParam);

				init(device);
				// This is set only after init returns, so the finally block closes a connection
				// only when one was opened.
				disconnect = true;
				// One byte per pixel: 320 * 480 = 153600 bytes. The image wraps this same array,
				// so later writes into it change the image without rebuilding it. Filling with
				// 0xFF gives a white 8-bit grayscale frame.
				byte[] data = new byte[device.getImageWidth() * device.getImageHeight()];
				Arrays.fill(data, (byte) 0xFF);
				image = NImage.getWrapper(NPixelFormat.GRAYSCALE_8U, device.getImageWidth(), device.getImageHeight(), device.getImageWidth(), new NBuffer(data));
				image.setHorzResolution(device.getImageDpi());
				image.setVertResolution(device.getImageDpi());

				status = NBiometricStatus.OBJECT_NOT_FOUND;
				// The first preview shows the blank white frame with OBJECT_NOT_FOUND before any
				// scan arrives.
				preview.preview(device, captureInfo, image, status, pParam);

				do {
					if (device.cancelCapturing) {
						if (DEBUG) Log.i(TAG, "capturing scanner device.cancelCapturing");
						status = NBiometricStatus.CANCELED;
					} else {
						try {
							status = NBiometricStatus.OBJECT_NOT_FOUND;
							if (DEBUG) Log.i(TAG, "preparing to capture");
							// The returned array must hold at least data.length bytes, because the
							// copy below takes exactly that many.
							byte[] pixels = connection.capture();
							if (DEBUG) Log.i(TAG, "capture finished");
							System.arraycopy(pixels, 0, data, 0, data.length);
							// The inversion runs on the wrapped buffer in place, so it must follow
							// the copy and run once per scan.
							NGIP.invertSame(image);
							status = NBiometricStatus.OK;
						} catch (FutronicException e) {
							// error code 13 only means no finger yet; keep polling
							if (e.getErrorCode() != 13) throw e;
						}
						if (DEBUG) Log.i(TAG, "showing image");
						// The preview callback may replace the status. A final status it returns
						// ends the loop, as do OK and CANCELED.
						status = preview.preview(device, captureInfo, image, status, pParam);
					}
				} while (!status.isFinal());
			} catch (Exception e) {
				// The exception is recorded as the last error before NResult.check runs.
				check(e);
				if (DEBUG) Log.e(TAG, e.getMessage(), e);
			} finally {
				// On any status other than OK the caller receives null in images[0]. On OK a
				// reference is taken on the handle so the returned image outlives this call.
				if (status != NBiometricStatus.OK) {
					image = null;
				} else {
					NObject.ref(image.getHandle());
				}
				images[0] = image;
				if (disconnect) finishCapture(device);
				device.isCapturing = false;
			}
		}
		return status;
	}
}
