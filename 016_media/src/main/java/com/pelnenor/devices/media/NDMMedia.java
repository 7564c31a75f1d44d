package com.pelnenor.devices.media;

import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Build;

import com.pelnenor.beans.NCustomParameterDescriptor;
import com.pelnenor.beans.NParameterBag;
import com.pelnenor.beans.NParameterDescriptor;
import com.pelnenor.devices.NCameraStatus;
import com.pelnenor.devices.NDeviceType;
import com.pelnenor.devices.impl.NDMDevice;
import com.pelnenor.devices.impl.NDMInterfaceV1;
import com.pelnenor.devices.impl.NDMModuleV1Impl;
import com.pelnenor.images.NImage;
import com.pelnenor.lang.NAttribute;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NError;
import com.pelnenor.lang.NModule;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NValue;
import com.pelnenor.media.NMediaFormat;
import com.pelnenor.media.NMediaReader;
import com.pelnenor.media.NMediaSource;
import com.pelnenor.media.NMediaType;
import com.pelnenor.media.NVideoFormat;
import com.pelnenor.sound.NSoundBuffer;
import com.pelnenor.util.NPropertyBag;
import com.sun.jna.Pointer;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Media device module for the V1 device interface, serving Android cameras, the microphone and
 * media sources opened through connectToDevice. Only one instance exists; moduleOf creates it.
 */
public final class NDMMedia extends NDMModuleV1Impl {

	private static final String PLUGIN_NAME = "Media";
	private static final String PLUGIN_COMPONENT_CATEGORY = "Media";
	private static final String MODULE_NAME = "NdmMedia";
	private static final String MODULE_COPYRIGHT_YEARS = "2014-2015";
	private static final int MODULE_VERSION_BUILD = 0;
	private static final int MODULE_VERSION_REVISION = 0;
	private static final int COMPONENT_VERSION_MAJOR = 5;
	private static final int COMPONENT_VERSION_MINOR = 1;

	private static List<NParameterDescriptor> connectToDeviceParameters = null;
	private static List<NDMMediaUserDevice> ndmMediaUserDevices = null;

	/**
	 * Bit values for the Flags parameter. Flags is declared with the SET attribute, so values
	 * combine: AllowDuplicateDevices with DoNotUseDirectShow gives 8 | 1 = 9.
	 */
	private static final Map<String, Integer> ndmMediaFlagsStdValues = new HashMap<String, Integer>();
	static {
		ndmMediaFlagsStdValues.put("DoNotUseDirectShow", 1);
		ndmMediaFlagsStdValues.put("DoNotUseWindowsMediaFoundation", 2);
		ndmMediaFlagsStdValues.put("PreferDirectShow", 4);
		ndmMediaFlagsStdValues.put("AllowDuplicateDevices", 8);
	}

	/**
	 * Routes the throwable through NError.setLast and NResult.check, so the error takes the same
	 * last-error path as native failures.
	 */
	private static void check(Throwable throwable) {
		NResult.check(NError.setLast(throwable));
	}

	/**
	 * Built on first call and cached in the static list; later calls return the same list.
	 * Defaults are MediaType VIDEO and Flags 0, and every other parameter is optional.
	 */
	private static List<NParameterDescriptor> getConnectToDeviceParametersInternal() {
		NMediaType defaultMediaType = NMediaType.VIDEO;
		int defaultFlags = 0;
		if (connectToDeviceParameters == null) {
			connectToDeviceParameters = new ArrayList<NParameterDescriptor>();
			connectToDeviceParameters.add(NDMMedia.<NMediaType>createDeviceCreateParameter("MediaType", NMediaType.class, EnumSet.of(NAttribute.SINGLE_VALUE, NAttribute.DEFAULT_VALUE, NAttribute.STD_VALUES_EXCLUSIVE), defaultMediaType, null));
			connectToDeviceParameters.add(NDMMedia.<String>createDeviceCreateParameter("FileName", String.class, EnumSet.of(NAttribute.OPTIONAL), null, null));
			connectToDeviceParameters.add(NDMMedia.<Integer>createDeviceCreateParameter("Flags", Integer.class, EnumSet.of(NAttribute.SET, NAttribute.DEFAULT_VALUE, NAttribute.STD_VALUES, NAttribute.STD_VALUES_EXCLUSIVE, NAttribute.OPTIONAL), defaultFlags, ndmMediaFlagsStdValues));
			connectToDeviceParameters.add(NDMMedia.<String>createDeviceCreateParameter("URL", String.class, EnumSet.of(NAttribute.OPTIONAL), null, null));
			connectToDeviceParameters.add(NDMMedia.<String>createDeviceCreateParameter("Id", String.class, EnumSet.of(NAttribute.OPTIONAL), null, null));
			connectToDeviceParameters.add(NDMMedia.<String>createDeviceCreateParameter("DisplayName", String.class, EnumSet.of(NAttribute.OPTIONAL), null, null));
		}

		return connectToDeviceParameters;
	}

	/**
	 * Null name or cls throws before any native object is created. The native type and the default
	 * value are released in finally blocks once the descriptor is built, whether or not
	 * construction succeeds.
	 */
	private static <E> NParameterDescriptor createDeviceCreateParameter(String name, Class<E> cls, EnumSet<NAttribute> attributes, E theDefaultValue, Map<String, E> theStdValues) {
		if (name ==  null) {
			throw new NullPointerException("name");
		}

		if (cls ==  null) {
			throw new NullPointerException("cls");
		}

		Map.Entry<String, Object>[] arStrValues = null;
		NType type = NType.toNativeType(cls, attributes, false);
		try {
			NValue defaultValue = NValue.fromClass(cls, theDefaultValue, attributes);
			try {
				Map<String, NValue> stdValues = null;
				if (theStdValues != null) {
					stdValues = new HashMap<String, NValue>();
					for (Map.Entry<String, E> entry : theStdValues.entrySet()) {
						NValue value = NValue.fromClass(cls, entry.getValue(), attributes);
						stdValues.put(entry.getKey(), value);
					}
					// Standard values go to the descriptor as an entry array; it stays null when
					// no standard values are given.
					arStrValues = stdValues.entrySet().toArray(new Map.Entry[stdValues.size()]);
				}

				return new NCustomParameterDescriptor(name, type, attributes, null, defaultValue, null, null, arStrValues, null);
			} finally {
				if (defaultValue != null)
					defaultValue.dispose();
			}
		} finally {
			type.dispose();
		}
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized NModule moduleOf() {
		if (instance == null) {
			instance = new NDMMedia();
		}

		return instance.getModule();
	}

	private List<NDMDevice> devices = null;

	private static NDMMedia instance;
	private NDMMedia() {
	}

	@Override
	protected void free(NDMDevice value) {
		if (value == null) {
			throw new NullPointerException("value");
		}

		NDMMediaDevice device = (NDMMediaDevice) value;
		device.stopCapturing();
		device.dispose(); 
		device = null;
	}

	@Override
	protected void plugInternal(String directory) {
		if (NCore.getContext() == null) {
			throw new NullPointerException("Android context is not set. Use NCore.setContext()");
		}

		if (Build.VERSION.SDK_INT < 14) {
			throw new UnsupportedOperationException("Android API Level is lower than minimum required API 14");
		}

		NCore.checkPermission(android.Manifest.permission.CAMERA);
		NCore.checkPermission(android.Manifest.permission.RECORD_AUDIO);

		ndmMediaUserDevices = new ArrayList<NDMMediaUserDevice>();
		updateDeviceList();
	}

	@Override
	protected void unplugInternal() {
		for (NDMDevice ndmMediaUserDevice : ndmMediaUserDevices) {
			ndmMediaUserDevice.dispose();
		}
		ndmMediaUserDevices = null;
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
		return EnumSet.of(NDeviceType.CAMERA, NDeviceType.MICROPHONE);
	}

	@SuppressWarnings("unused")
	@Override
	public List<NDMDevice> updateDeviceListInternal() {
		boolean userDeviceAlreadyThere = false;
		if (devices == null) {
			devices = new ArrayList<NDMDevice>();
			devices.add(new NDMAndroidMicrophoneDevice());
			for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
				NDMAndroidCameraDevice device = new NDMAndroidCameraDevice(i);
				device.initialize();
				devices.add(device);
			}
		}
		for (NDMMediaUserDevice userDevice : ndmMediaUserDevices) {
			userDeviceAlreadyThere = false;
			for (NDMDevice device : getDevices()) {
				if (device instanceof NDMMediaDevice && ((NDMMediaDevice) device).getId().equals(userDevice.getId())) {
					userDeviceAlreadyThere = true;
					devices.add(device);
					break;
				}
			}
			if (!userDeviceAlreadyThere) {
				devices.add(userDevice);
			}
		}
		return devices;
	}

	@Override
	public EnumSet<NDeviceType> getDeviceType(Pointer pDevice) {
		NDMMediaDevice device = NDMDevice.fromHandle(pDevice, NDMMediaDevice.class);
		// Any media type other than AUDIO is reported as a camera.
		return device.getMediaType() == NMediaType.AUDIO ? EnumSet.of(NDeviceType.MICROPHONE) : EnumSet.of(NDeviceType.CAMERA);
	}

	@Override
	public String getDeviceId(Pointer pDevice) {
		NDMMediaDevice device = NDMDevice.fromHandle(pDevice, NDMMediaDevice.class);
		return device.getId();
	}

	@Override
	public String getDeviceDisplayName(Pointer pDevice) {
		NDMMediaDevice device = NDMDevice.fromHandle(pDevice, NDMMediaDevice.class);
		return device.getDisplayName();
	}

	@Override
	public String getDeviceMake(Pointer pDevice) {
		NDMMediaDevice device = NDMDevice.fromHandle(pDevice, NDMMediaDevice.class);
		return device.getMake();
	}

	@Override
	public void cancelBiometricDevice(Pointer pDevice, Pointer pParam) {
		NDMMediaDevice device = NDMDevice.fromHandle(pDevice, NDMMediaDevice.class);
		// Only the caller that started capture can cancel it. Unlike stopCaptureDeviceCapturing,
		// this sends no capturing-changed notification.
		if (device.isCapturing() && device.pParam.equals(pParam)) {
			device.stopCapturing();
		}
	}

	@Override
	public void startCaptureDeviceCapturing(Pointer pDevice, NDMInterfaceV1.CaptureDeviceIsCapturingChanged captureDeviceIsCapturingChanged, Pointer pParam) {
		NDMMediaDevice device = NDMDevice.fromHandle(pDevice, NDMMediaDevice.class);
		// Reports an error through check when capture is already running.
		if (device.isCapturing()) {
			check(new IllegalStateException("Device is already capturing"));
		}

		// The caller's pParam is stored before capture starts. Later stop, format, focus and still
		// calls act only when they pass the same pParam.
		device.pParam = pParam;
		device.isCaptureDeviceCapturingChanged = captureDeviceIsCapturingChanged;
		device.startCapturing();
		if (captureDeviceIsCapturingChanged != null) {
			captureDeviceIsCapturingChanged.isCapturingChanged(device, pParam);
		}
	}

	@Override
	@SuppressWarnings("unused")
	public NImage getCameraFrame(Pointer pDevice, Pointer pParam) {
		NDMMediaDevice device = NDMDevice.fromHandle(pDevice, NDMMediaDevice.class);
		return device.getCameraFrame();
	}

	@SuppressWarnings("unused")
	@Override
	public void stopCaptureDeviceCapturing(Pointer pDevice, Pointer pParam) {
		NDMMediaDevice device = NDMDevice.fromHandle(pDevice, NDMMediaDevice.class);
		if (device.isCapturing() && device.pParam.equals(pParam)) {
			device.stopCapturing();
			device.capturingChanged();
		}
	}

	@SuppressWarnings("unused")
	@Override
	public boolean isCaptureDeviceCapturing(Pointer pDevice, Pointer pParam) {
		NDMMediaDevice device = NDMDevice.fromHandle(pDevice, NDMMediaDevice.class);
		// A device with no owner, or one owned by a different pParam, reads as not capturing.
		if (device.pParam != null && device.pParam.equals(pParam)) {
			return device.isCapturing();
		}
		return false;
	}

	@SuppressWarnings("unused")
	@Override
	public NMediaType getCaptureDeviceMediaType(Pointer pDevice) {
		NDMMediaDevice device = NDMDevice.fromHandle(pDevice, NDMMediaDevice.class);
		return device.getMediaType();
	}

	@SuppressWarnings("unused")
	@Override
	public NMediaFormat[] getCaptureDeviceFormats(Pointer pDevice) {
		NDMMediaDevice device = NDMDevice.fromHandle(pDevice, NDMMediaDevice.class);
		return device.getFormats();
	}

	@SuppressWarnings("unused")
	@Override
	public NMediaFormat getCaptureDeviceCurrentFormat(Pointer pDevice) {
		NDMMediaDevice device = NDMDevice.fromHandle(pDevice, NDMMediaDevice.class);
		return device.getCurrentFormat();
	}

	@SuppressWarnings("unused")
	@Override
	public void setCaptureDeviceCurrentFormat(Pointer pDevice, NMediaFormat format, Pointer pParam) {
		NDMMediaDevice device = NDMDevice.fromHandle(pDevice, NDMMediaDevice.class);
		// Only the owner check applies here; the format can be changed while capture is stopped.
		if (device.pParam.equals(pParam)) {
			device.setFormat(format);
		}
	}

	@SuppressWarnings("unused")
	@Override
	public NSoundBuffer getMicrophoneSoundSample(Pointer pDevice, Pointer pParam) {
		NDMMediaDevice device = NDMDevice.fromHandle(pDevice, NDMMediaDevice.class);
		// Returns null when capture is not running or the caller is not the owner.
		if (device.isCapturing() && device.pParam.equals(pParam)) {
			return device.getMicrophoneSoundSample();
		}
		return null;
	}

	@Override
	public boolean isConnectToDeviceSupported() {
		return true;
	}

	@Override
	public NParameterDescriptor[] getConnectToDeviceParameters() {
		List<NParameterDescriptor> parameters = getConnectToDeviceParametersInternal();
		return parameters.toArray(new NParameterDescriptor[parameters.size()]);
	}

	@Override
	public NDMDevice connectToDevice(NPropertyBag parameters, Pointer pParam) throws Exception {
		NDMMediaUserDevice device = null;
		NMediaType mediaType = null;
		String fileName = null;
		String url = null;
		int flags = 0;
		boolean freeDevice = true;

		// Caller values are applied over the declared descriptors, so missing entries take their
		// defaults. For example, Flags becomes 0 and MediaType becomes VIDEO.
		NParameterBag parameterBag = new NParameterBag(getConnectToDeviceParameters());
		parameterBag.apply(parameters, true);
		try {
			mediaType = (NMediaType) parameterBag.get("MediaType");
			device = new NDMMediaUserDevice(mediaType);
			fileName = (String) parameterBag.get("FileName");
			url = (String) parameterBag.get("Url");
			flags = (Integer) parameterBag.get("Flags");
			device.id = (String) parameterBag.get("Id");
			device.displayName = (String) parameterBag.get("DisplayName");

			// Only AUDIO and VIDEO sources can be connected.
			if (device.getMediaType() != NMediaType.AUDIO && device.getMediaType() != NMediaType.VIDEO) {
				throw new IllegalArgumentException("Invalid MediaType specified in the parameters");
			}

			// A URL takes precedence over a file name. At least one of them must be non-empty.
			if (url != null && !url.isEmpty()) {
				device.source = NMediaSource.fromUrl(url, flags);
			} else if (fileName != null && !fileName.isEmpty()) {
				device.source = NMediaSource.fromFile(fileName, flags);
			} else {
				throw new IllegalArgumentException("Neither FileName nor Url specified in the parameters");
			}

			// Only devices made here are marked disconnectable; built-in cameras and the
			// microphone are not.
			device.isDisconnectable = true;
			device.pParam = pParam;
			device.reader = new NMediaReader(device.source, EnumSet.of(device.getMediaType()), true);

			ndmMediaUserDevices.add(device);
			// Cleared before addDevice so that a failure there does not free a device already held
			// in the user device list.
			freeDevice = false;
			addDevice(device);

		} finally {
			// On any earlier failure the partly built device is stopped and disposed before the
			// exception propagates.
			if (freeDevice && device != null) {
				free(device);
			}
		}
		return device;
	}

	@Override
	public void disconnectFromDevice(Pointer pDevice, Pointer pParam) {
		NDMMediaDevice device = NDMDevice.fromHandle(pDevice, NDMMediaDevice.class);
		if (device != null) {
			if (!device.isDisconnectable || !device.pParam.equals(pParam)) {
				throw new IllegalArgumentException("Can not disconnect from the specified device");
			}

			loseDevice(device);
			removeDevice(device);
			ndmMediaUserDevices.remove(device);
			free(device);
		}
	}

	@Override
	public boolean isCameraFocusSupported(Pointer pDevice) {
		NDMMediaDevice device = NDMDevice.fromHandle(pDevice, NDMMediaDevice.class);
		return device.isFocusSupported();
	}

	@Override
	public boolean isCameraFocusRegionSupported(Pointer pDevice) {
		NDMMediaDevice device = NDMDevice.fromHandle(pDevice, NDMMediaDevice.class);
		return device.isFocusRegionSupported();
	}

	@Override
	public RectF getCameraFocusRegion(Pointer pDevice) {
		NDMMediaDevice device = NDMDevice.fromHandle(pDevice, NDMMediaDevice.class);
		return device.getFocusRegion();
	}

	@Override
	public void setCameraFocusRegion(Pointer pDevice, RectF value, Pointer pParam) {
		NDMMediaDevice device = NDMDevice.fromHandle(pDevice, NDMMediaDevice.class);
		// The request is silently ignored unless capture is running, focus regions are supported
		// and the caller is the owner.
		if (device.isCapturing() && device.isFocusRegionSupported() && device.pParam.equals(pParam)) {
			device.seFocusRegion(value);
		}
	}

	@Override
	public void resetCameraFocus(Pointer pDevice, Pointer pParam) {
		NDMMediaDevice device = NDMDevice.fromHandle(pDevice, NDMMediaDevice.class);
		if (device.isCapturing() && device.pParam.equals(pParam)) {
			device.resetFocus();
		}
	}

	@Override
	public NCameraStatus focusCamera(Pointer pDevice, Pointer pParam) {
		NDMMediaDevice device = NDMDevice.fromHandle(pDevice, NDMMediaDevice.class);
		if (device.isCapturing() && device.pParam.equals(pParam)) {
			return device.focusCamera();
		}
		// Returned when capture is not running or the caller is not the owner.
		return NCameraStatus.AUTO_FOCUS_FAILURE;
	}

	@Override
	public boolean isCameraStillCaptureSupported(Pointer pDevice) {
		// Reported as supported for every device, including those whose still-format methods
		// return null.
		return true;
	}

	@SuppressWarnings("unused")
	@Override
	public NVideoFormat[] getCameraStillFormats(Pointer pDevice) {
		NDMMediaDevice device = NDMDevice.fromHandle(pDevice, NDMMediaDevice.class);
		return device.getCameraStillFormats();
	}

	@SuppressWarnings("unused")
	@Override
	public NVideoFormat getCameraCurrentStillFormat(Pointer pDevice) {
		NDMMediaDevice device = NDMDevice.fromHandle(pDevice, NDMMediaDevice.class);
		return device.getCameraCurrentStillFormat();
	}

	@SuppressWarnings("unused")
	@Override
	public void setCameraCurrentStillFormat(Pointer pDevice, NVideoFormat format, Pointer pParam) {
		NDMMediaDevice device = NDMDevice.fromHandle(pDevice, NDMMediaDevice.class);
		if (device.isCapturing() && device.pParam.equals(pParam)) {
			device.setCameraCurrentStillFormat(format);
		}
	}

	@SuppressWarnings("unused")
	@Override
	public void startCameraCapturing(Pointer pDevice, NDMInterfaceV1.CaptureDeviceIsCapturingChanged captureDeviceIsCapturingChanged, NDMInterfaceV1.CameraStillCaptured cameraStillCaptured, Pointer pParam) {
		NDMMediaDevice device = NDMDevice.fromHandle(pDevice, NDMMediaDevice.class);
		if (device.isCapturing()) {
			check(new IllegalStateException("Device is already capturing"));
		}

		device.pParam = pParam;
		device.isCaptureDeviceCapturingChanged = captureDeviceIsCapturingChanged;
		device.stillCapturedCallback = cameraStillCaptured;
		device.startCapturing();
		// Unlike startCaptureDeviceCapturing, the notification goes through capturingChanged,
		// which skips a null callback.
		device.capturingChanged();
	}

	@SuppressWarnings("unused")
	@Override
	public NCameraStatus captureCameraStill(Pointer pDevice, Pointer pParam) {
		NDMMediaDevice device = NDMDevice.fromHandle(pDevice, NDMMediaDevice.class);
		if (device.isCapturing() && device.pParam.equals(pParam)) {
			return device.captureCameraStill();
		}
		// Returned when capture is not running or the caller is not the owner.
		return NCameraStatus.NONE;
	}
}
