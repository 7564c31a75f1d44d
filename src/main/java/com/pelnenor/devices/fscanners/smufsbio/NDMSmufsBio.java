/*
 * Adapts Bluetooth fingerprint scanners driven through the SmufsBTDevice SDK to the
 * NDMModuleV1Impl device framework as one shared module instance. Devices are never discovered:
 * connectToDevice adds each one from a required MAC address and keeps it in ndmSmufsBioDevices,
 * and disconnectFromDevice removes and frees it. A capture holds the device's captureEvent lock
 * while it powers up the sensor, shows a blank preview, then loops over finger scans until the
 * preview callback returns a final status. Cancellation goes through the device's volatile
 * cancelCapturing flag, which both the warm-up wait and the capture loop poll.
 */
package com.pelnenor.devices.fscanners.smufsbio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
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
import com.pelnenor.lang.NAttribute;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NError;
import com.pelnenor.lang.NModule;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NValue;
import com.pelnenor.util.NPropertyBag;
import com.smufsbio.btsdk.FingerImage;
import com.smufsbio.btsdk.SmufsBTDevice;
import com.sun.jna.Pointer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NDMSmufsBio extends NDMModuleV1Impl {
	private static final boolean DEBUG = false;
	private static final String TAG = "NDMSmufsbio";

	private static final String MODULE_NAME = "NdmSmufsbio";
	private static final String MODULE_COPYRIGHT_YEARS = "2015-2022";
	private static final String PLUGIN_NAME = "Smufsbio";
	private static final String PLUGIN_COMPONENT_CATEGORY = "Fingerprint Scanner";
	private static final String NDM_SMUFSBIO_MAKE = "Smufsbio";

	private static final int COMPONENT_VERSION_MAJOR = 12;
	private static final int COMPONENT_VERSION_MINOR = 3;
	private static final int MODULE_VERSION_BUILD = 0;
	private static final int MODULE_VERSION_REVISION = 0;

	/**
	 * Times in milliseconds used by warmUpScanner: one fixed wait after power-on, then a poll
	 * interval until the sensor reports power.
	 */
	private static final int POWER_UP_TIME = 1500;
	private static final int POWER_UP_RECHECK_CYCLE = 100;
	/**
	 * Per-scan timeout handed to getFingerScan; a timed-out scan does not end the capture, the
	 * loop just scans again.
	 */
	private static final int FINGER_SCAN_TIMEOUT = 2000;
	/**
	 * Set as both horizontal and vertical resolution on every captured image.
	 */
	private static final float IMAGE_RESOLUTION = 508;

	//===========================================================
	// Singleton methods
	//===========================================================
	private static NDMSmufsBio instance;

	/**
	 * Lazily creates the single module instance under the class lock, so concurrent first calls
	 * still share one object.
	 */
	public static synchronized NModule moduleOf() {
		if (instance == null) {
			instance = new NDMSmufsBio();
		}
		return instance.getModule();
	}
	//===========================================================

	private static List<NParameterDescriptor> connectToDeviceParameters = null;

	/**
	 * Builds a new list on every call and replaces the static field. Mac is required (empty
	 * attribute set), while Id and DisplayName are optional, and none of the three has a default
	 * or standard values.
	 */
	private static List<NParameterDescriptor> getConnectToDeviceParametersInternal() {

		connectToDeviceParameters = new ArrayList<NParameterDescriptor>();

		connectToDeviceParameters.add(createDeviceCreateParameter("Mac", String.class, EnumSet
				.<NAttribute> noneOf(NAttribute.class), null, null));
		connectToDeviceParameters.add(createDeviceCreateParameter("Id", String.class, EnumSet.of(NAttribute.OPTIONAL),
				null, null));
		connectToDeviceParameters.add(createDeviceCreateParameter("DisplayName", String.class, EnumSet
				.of(NAttribute.OPTIONAL), null, null));

		return connectToDeviceParameters;
	}

	/**
	 * Wraps a Java type as a native parameter descriptor. A null name or cls throws
	 * NullPointerException before any native object is made.
	 */
	private static <E> NParameterDescriptor createDeviceCreateParameter(String name, Class<E> cls,
			EnumSet<NAttribute> attributes, E theDefaultValue, Map<String, E> theStdValues) {
		if (name == null)
			throw new NullPointerException("name");
		if (cls == null)
			throw new NullPointerException("cls");

		NParameterDescriptor descriptor = null;
		Map<String, NValue> stdValues = null;
		@SuppressWarnings("unchecked")
		java.util.Map.Entry<String, Object>[] arStrValues = null;

		// The native type, the default value and each standard value are temporary native objects,
		// disposed in the finally blocks once the descriptor has been built from them.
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
					@SuppressWarnings("unchecked")
					Map.Entry<String, Object>[] ar = (Map.Entry<String, Object>[])stdValues.entrySet().toArray(
							new Map.Entry[stdValues.size()]);
					arStrValues = ar;
				}
				descriptor = new NCustomParameterDescriptor(name, type, attributes, null, defaultValue, null, null,
						arStrValues, null);
			} finally {
				if (defaultValue != null)
					defaultValue.dispose();
				if (stdValues != null)
					for (NValue value : stdValues.values())
						if (value != null)
							value.dispose();
			}
		} finally {
			type.dispose();
		}
		return descriptor;
	}

	/**
	 * Records the exception as the last native error and passes that result to NResult.check, so
	 * callers report SDK and argument failures through the framework's error path.
	 */
	private static void check(Exception value) {
		NResult.check(NError.setLast(value));
	}

	/**
	 * Null until plugInternal runs and null again after unplugInternal; it holds only the devices
	 * connected by connectToDevice and is what updateDeviceListInternal returns.
	 */
	private List<NDMDevice> ndmSmufsBioDevices = null;

	private NDMSmufsBio() {
		super();		
	}

	/**
	 * Powers the sensor only if it is off. It waits POWER_UP_TIME, then polls every
	 * POWER_UP_RECHECK_CYCLE ms until the sensor reports power or the capture is canceled. An
	 * interrupt ends the wait early and is only logged.
	 */
	private void warmUpScanner(NDMSmufsBioDevice device) {
		if (device == null)
			throw new IllegalArgumentException("NDMSmufsBioDevice is null");
		if (device.device == null)
			throw new IllegalArgumentException("SmufsBTDevice is not set");
		if (device.device.getProperties().isSensorPowered) {
		} else {
			try {
				device.device.StartSensorPower();
				Thread.sleep(POWER_UP_TIME);
				while (!device.device.getProperties().isSensorPowered && !device.cancelCapturing) {
					Thread.sleep(POWER_UP_RECHECK_CYCLE);
				}
			} catch (InterruptedException e) {
				Log.i(TAG, e.toString(), e);
				// The capture ends here, so that it does not go on with a sensor that may be unpowered.
				Thread.currentThread().interrupt();
				throw new IllegalStateException("Interrupted while the sensor powers up", e);
			}
		}
	}

	/**
	 * Does nothing unless a capture is running and pParam matches the handle that started it.
	 */
	private void cancel(NDMSmufsBioDevice device, Pointer pParam) {
		if (device.isCapturing && pParam.equals(device.pCaptureParam)) {
			// The capture loop and the warm-up wait see this flag and stop.
			device.cancelCapturing = true;
			// The capture holds this lock for its whole run, so this block waits until the capture
			// has finished, then clears the flag so the next capture starts uncanceled.
			synchronized (device.captureEvent) {
				device.cancelCapturing = false;
			}
		}
	}

	/**
	 * Requires an Android context, API level KITKAT or higher and the BLUETOOTH permission. The
	 * device list starts empty, since devices arrive only through connectToDevice.
	 */
	protected void plugInternal(String directory) {		
		if (NCore.getContext() == null) {
			throw new NullPointerException("Android context is not set. Use NCore.setContext()");
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			throw new UnsupportedOperationException(
					"Android API Level is lower than minimum required API " + Build.VERSION_CODES.KITKAT);
		}
		NCore.checkPermission(android.Manifest.permission.BLUETOOTH);
		
		ndmSmufsBioDevices = new ArrayList<NDMDevice>();
		updateDeviceList();
	}

	/**
	 * Disposes each connected device and drops the list; plugInternal has to run again before any
	 * device can be connected.
	 */
	protected void unplugInternal() {
		for (NDMDevice device : ndmSmufsBioDevices)
			device.dispose();
		ndmSmufsBioDevices = null;
	}

	/**
	 * Cancels any capture that is running, which may block until it ends, then switches off the
	 * sensor power if it is on.
	 */
	@Override
	protected void free(NDMDevice value) {
		if (value == null)
			throw new NullPointerException("value");
		
		NDMSmufsBioDevice device = (NDMSmufsBioDevice)value;
		cancel(device, device.pCaptureParam);
		
		if (device != null) {
			if (device.device != null) {
				if (device.device.getProperties().isSensorPowered) {
					device.device.CloseSensorPower();
				}
			}
			device = null;
		}
	}

	@Override
	protected List<NDMDevice> updateDeviceListInternal() {
		return ndmSmufsBioDevices;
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
	 * Reads Mac, Id and DisplayName from the bag, resolves the Bluetooth device from the MAC and
	 * opens it through the SDK under that device's name. The device joins both the module's list
	 * and the framework's device set only when all of this succeeds.
	 */
	@Override
	public NDMDevice connectToDevice(NPropertyBag parameters, Pointer pParam) throws Exception {
		NDMSmufsBioDevice device = null;
		// Stays true until the SDK device exists, so the finally block frees a partly built device
		// on any failure before that point.
		boolean freeDevice = true;
		NParameterBag parameterBag = new NParameterBag(getConnectToDeviceParameters());
		parameterBag.apply(parameters, true);
		try {
			String mac = (String)parameterBag.get("Mac");
			String id = (String)parameterBag.get("Id");
			String displayName = (String)parameterBag.get("DisplayName");
			
			if (mac == null || mac.isEmpty())
				throw new IllegalArgumentException("mac is not specified in the parameters");

			device = new NDMSmufsBioDevice();
			device.mac = mac;
			device.id = id;
			device.displayName = displayName;
			device.pConnectParam = pParam;
			
			// Discovery is canceled before connecting, since a running Bluetooth discovery slows
			// connections.
			BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
			mAdapter.cancelDiscovery();
			BluetoothDevice mDevice = mAdapter.getRemoteDevice(device.mac);
			device.device = SmufsBTDevice.initialize(mDevice.getName(), null, null);

			if (device.device == null)
				throw new SmufsBioException(SmufsBTDevice.getConnectionError().name());
			freeDevice = false;
			device.serialNumber = device.device.getProperties().ProductSerialNumber;

			ndmSmufsBioDevices.add(device);
			addDevice(device);
		} catch (IllegalArgumentException ex) {
			Log.e(TAG, ex.getMessage(), ex);
			check(ex);
		} catch (SmufsBioException ex) {
			Log.e(TAG, ex.getMessage(), ex);
			check(ex);
		} finally {
			if ((freeDevice) && (device != null))
				free(device);
		}

		return device;
	}

	@Override
	public NParameterDescriptor[] getConnectToDeviceParameters() {
		List<NParameterDescriptor> parameters = getConnectToDeviceParametersInternal();
		return parameters.toArray(new NParameterDescriptor[parameters.size()]);
	}

	@Override
	public void cancelBiometricDevice(Pointer pDevice, Pointer pParam) {
		NDMSmufsBioDevice device = NDMDevice.fromHandle(pDevice, NDMSmufsBioDevice.class);
		cancel(device, pParam);
	}

	/**
	 * Only the handle given at connect time may disconnect the device; any other pParam throws. A
	 * handle that maps to no device is ignored.
	 */
	@Override
	public void disconnectFromDevice(Pointer pDevice, Pointer pParam) {
		NDMSmufsBioDevice device = NDMDevice.fromHandle(pDevice, NDMSmufsBioDevice.class);
		if (device != null) {
			if (!pParam.equals(device.pConnectParam))
				throw new IllegalArgumentException("Can not disconnect from the specified device");
			loseDevice(device);
			removeDevice(device);
			ndmSmufsBioDevices.remove(device);
			free(device);
		}
	}

	@Override
	public EnumSet<NBiometricType> getBiometricDeviceBiometricType(Pointer pDevice) {
		return EnumSet.of(NBiometricType.FINGER);
	}

	@Override
	public boolean isConnectToDeviceSupported() {
		return true;
	}

	@Override
	public EnumSet<NDeviceType> getSupportedDeviceTypes() {
		return EnumSet.of(NDeviceType.FINGER_SCANNER);
	}

	@Override
	public EnumSet<NDeviceType> getDeviceType(Pointer pDevice) {
		return EnumSet.of(NDeviceType.FINGER_SCANNER);
	}

	/**
	 * The plugin name joined by a space to the id, so id "A1" gives "Smufsbio A1" and a null id
	 * gives "Smufsbio " with a trailing space. getDeviceDisplayName builds its result the same
	 * way.
	 */
	@Override
	public String getDeviceId(Pointer pDevice) {
		NDMSmufsBioDevice device = NDMDevice.fromHandle(pDevice, NDMSmufsBioDevice.class);
		return String.format("%s %s", PLUGIN_NAME, (device.id == null ? "" : device.id));
	}

	@Override
	public String getDeviceSerialNumber(Pointer pDevice) {
		NDMSmufsBioDevice device = NDMDevice.fromHandle(pDevice, NDMSmufsBioDevice.class);
		return device.serialNumber;
	}

	@Override
	public String getDeviceDisplayName(Pointer pDevice) {
		NDMSmufsBioDevice device = NDMDevice.fromHandle(pDevice, NDMSmufsBioDevice.class);
		return String.format("%s %s", PLUGIN_NAME, (device.displayName == null ? "" : device.displayName));
	}

	@Override
	public String getDeviceMake(Pointer pDevice) {
		return NDM_SMUFSBIO_MAKE;
	}


	/**
	 * Fills images[0] with the captured image only when the final status is OK, and with null
	 * otherwise.
	 */
	@Override
	public NBiometricStatus captureFScanner(Pointer pDevice, NObject captureInfo, NFImpressionType impressionType, NFPosition position,
			NFPosition[] arMissingPositions, boolean automatic, int timeoutMilliseconds, NFAttributes[] objects,
			NImage[] images, int imagesLength, NDMInterfaceV1.FScannerPreview preview, Pointer pParam) {

		NDMSmufsBioDevice device = NDMDevice.fromHandle(pDevice, NDMSmufsBioDevice.class);
		NBiometricStatus status = NBiometricStatus.NONE;
		NImage image = null;
		boolean disconnect = false;

		boolean checkObjectsCleared = false;

		// Only automatic capture is supported, and a second capture on the same device is refused
		// while one is running.
		if (!automatic)
			throw new UnsupportedOperationException("Module does not support non-automatic capturing");

		if (device.isCapturing)
			throw new IllegalStateException("Scanner is already capturing");

		// The lock lets cancel wait for this capture to end before it resets the cancel flag.
		synchronized (device.captureEvent) {
			captureInfo.setProperty("Fingers.CheckDetectObjectsCleared", checkObjectsCleared);
			try {
				device.isCapturing = true;
				device.pCaptureParam = pParam;

				warmUpScanner(device);

				// The first preview gets a blank white 256 by 360 grayscale image, 92160 bytes all
				// set to 0xFF, before any scan has run.
				int imageWidth = 256;
				int imageHeight = 360;

				byte[] data = new byte[imageWidth * imageHeight];
				Arrays.fill(data, (byte) 0xFF);

				image = NImage.fromData(NPixelFormat.GRAYSCALE_8U, imageWidth, imageHeight, imageWidth, imageWidth,
						ByteBuffer.wrap(data));
				// The preview callback gets the status reached so far and returns the status that
				// decides whether the loop goes on.
				status = preview.preview(device, captureInfo, image, status, pParam);

				// A final status from the first preview ends the capture.
				while (!status.isFinal()) {
					if (device.cancelCapturing) {
						status = NBiometricStatus.CANCELED;
					} else {
						// Stays OBJECT_NOT_FOUND when the scan times out, so the preview sees no
						// finger and the loop scans again.
						status = NBiometricStatus.OBJECT_NOT_FOUND;

						FingerImage img = device.device.getFingerScan(false, FINGER_SCAN_TIMEOUT, null);
						if (img.capture_Status == FingerImage.ImageCaptureStatus.IMAGE_CAPTURED) {
							status = NBiometricStatus.OK;
							image.dispose();
							// The blank image is replaced by the scanned bitmap, and the old
							// native image is disposed first.
							image = NImage.fromBitmap(img.getBitmapImage());
							image.setHorzResolution(IMAGE_RESOLUTION);
							image.setVertResolution(IMAGE_RESOLUTION);
						} else if (img.capture_Status != FingerImage.ImageCaptureStatus.FINGERIMAGE_TIMEDOUT) {
							throw new SmufsBioException(img.capture_Status.name());
						}

						status = preview.preview(device, captureInfo, image, status, pParam);
					}
				}
			} catch (SmufsBioException ex) {
				Log.e(TAG, ex.getMessage(), ex);
				check(ex);
			} finally {
				// A non-OK final status, including cancel, discards the image. On OK the handle is
				// referenced once more before it is handed out through images.
				if (status != NBiometricStatus.OK) {
					if (image != null)
						image.dispose();
					image = null;
				} else {
					NObject.ref(image.getHandle());
				}
				images[0] = image;

				if (disconnect)
					device.device.CloseSensorPower();

				// Cleared in finally, so a failed capture does not block later ones with "already
				// capturing".
				device.isCapturing = false;
			}
		}
		return status;
	}

}
