/*
 * Exposes Android media capture to the device framework: the microphone, the cameras, and user
 * devices that read media from a file or URL. moduleOf creates one instance; plugging it checks
 * the context and API level, picks the camera API from preferences, and fills the device list
 * once. Most methods resolve a native handle to an NDMMediaDevice through NDMDevice.fromHandle and
 * delegate to it. Calls that control or read a running capture act only when the device is
 * capturing and the caller's parameter equals the one stored at capture start. connectToDevice
 * builds user devices from a cached parameter-descriptor list, and disconnectFromDevice removes
 * them again for the same connect parameter.
 */
package com.pelnenor.devices.media;

import android.content.SharedPreferences;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Build;
import android.preference.PreferenceManager;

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

@SuppressWarnings("unused")
public final class NDMMedia extends NDMModuleV1Impl {

	private static final boolean DEBUG = false;

	private static final String TAG = NDMMedia.class.getSimpleName();

	private static final String PLUGIN_NAME = "Media"; //$NON-NLS-1$
	private static final String PLUGIN_COMPONENT_CATEGORY = PLUGIN_NAME;
	private static final String MODULE_NAME = "NdmMedia"; //$NON-NLS-1$
	private static final String MODULE_COPYRIGHT_YEARS = "2014-2024";

	private static final int MODULE_VERSION_BUILD = 0;
	private static final int MODULE_VERSION_REVISION = 0;
	private static final int COMPONENT_VERSION_MAJOR = 13;
	private static final int COMPONENT_VERSION_MINOR = 1;

	/**
	 * Key in the default shared preferences. It selects the camera2-based devices only when true
	 * and the API level is at least 21.
	 */
	private static final String NEW_CAMERA_API = "use-camera2-api";


	// ===========================================================
	// Private static fields
	// ===========================================================

    private static List<NParameterDescriptor> connectToDeviceParameters = null;

	/**
	 * Hands th to NError.setLast and passes the result to NResult.check; the capture-start methods
	 * use it to report a device that is already capturing.
	 */
	private static void check(Throwable th) {
		NResult.check(NError.setLast(th));
	}

    @SuppressWarnings("SameParameterValue")
    private static <E> NParameterDescriptor createDeviceCreateParameter(String name, Class<E> cls, EnumSet<NAttribute> attributes, E theDefaultValue, Map<String, E> theStdValues) {
        if (name == null)
            throw new NullPointerException("name");
        if (cls == null)
            throw new NullPointerException("cls");
        NValue defaultValue = null;
        Map<String, NValue> stdValues = null;
        Map.Entry<String, Object>[] arStrValues = null;
        NParameterDescriptor param;

        // The type is created before the outer try, so its finally block always has a non-null
        // type to dispose. If the conversion itself throws, there is nothing to release.
        NType type = NType.toNativeType(cls, attributes, false);
        try {
            defaultValue = NValue.fromClass(cls, theDefaultValue, attributes);
            try {
                if (theStdValues != null) {
                    stdValues = new HashMap<String, NValue>();
                    for (Map.Entry<String, E> entry : theStdValues.entrySet()) {
                        NValue value = NValue.fromClass(cls, entry.getValue(), attributes);
                        stdValues.put(entry.getKey(), value);
                    }
                    // The array follows HashMap iteration order, not the order in which the
                    // caller's map was filled.
                    arStrValues = stdValues.entrySet().toArray(new Map.Entry[stdValues.size()]);
                }
                param = new NCustomParameterDescriptor(name, type, attributes, null, defaultValue, null, null, arStrValues, null);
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
        return param;
    }


    /**
     * Builds the descriptor list on the first call and reuses the cached list afterwards. The
     * order is MediaType, FileName, Flags, Url, Id and DisplayName. MediaType defaults to VIDEO
     * and Flags defaults to 0.
     */
    private static List<NParameterDescriptor> getConnectToDeviceParametersInternal() {
        NMediaType defaultMediaType = NMediaType.VIDEO;
        int defaultFlags = 0;
        if (connectToDeviceParameters == null) {
            connectToDeviceParameters = new ArrayList<NParameterDescriptor>();
            connectToDeviceParameters.add(createDeviceCreateParameter("MediaType", NMediaType.class, EnumSet.of(NAttribute.SINGLE_VALUE, NAttribute.DEFAULT_VALUE, NAttribute.STD_VALUES_EXCLUSIVE), defaultMediaType, null));
            connectToDeviceParameters.add(createDeviceCreateParameter("FileName", String.class, EnumSet.of(NAttribute.OPTIONAL), null, null));
            // Flags is a SET whose standard values come from ndmMediaFlagsStdValues, with the
            // values 1, 2, 4 and 8. That map is filled by the static block during class
            // initialisation, which is before this method can run.
            connectToDeviceParameters.add(createDeviceCreateParameter("Flags", Integer.class, EnumSet.of(NAttribute.SET, NAttribute.DEFAULT_VALUE, NAttribute.STD_VALUES, NAttribute.STD_VALUES_EXCLUSIVE, NAttribute.OPTIONAL), defaultFlags, ndmMediaFlagsStdValues));
            connectToDeviceParameters.add(createDeviceCreateParameter("Url", String.class, EnumSet.of(NAttribute.OPTIONAL), null, null));
            connectToDeviceParameters.add(createDeviceCreateParameter("Id", String.class, EnumSet.of(NAttribute.OPTIONAL), null, null));
            connectToDeviceParameters.add(createDeviceCreateParameter("DisplayName", String.class, EnumSet.of(NAttribute.OPTIONAL), null, null));
        }
        return connectToDeviceParameters;
    }

    private static final Map<String, Integer> ndmMediaFlagsStdValues = new HashMap<String, Integer>();

    static {
        ndmMediaFlagsStdValues.put("DoNotUseDirectShow", 1);
        ndmMediaFlagsStdValues.put("DoNotUseWindowsMediaFoundation", 2);
        ndmMediaFlagsStdValues.put("PreferDirectShow", 4);
        ndmMediaFlagsStdValues.put("AllowDuplicateDevices", 8);
    }


    // ===========================================================
	// Public static methods
	// ===========================================================

	public static synchronized NModule moduleOf() {
		// Creating the instance lazily inside a synchronized method gives every caller the same
		// module.
		if (instance == null) {
			instance = new NDMMedia();
		}
		return instance.getModule();
	}

	private static NDMMedia instance;

	// ===========================================================
	// Private fields
	// ===========================================================

    private List<NDMDevice> ndmMediaUserDevices = null;
    /**
     * Set by plugInternal. It picks which camera classes are created, and whether the capture
     * start and stop methods call capturingChanged themselves, which they do only on the old API.
     */
    boolean mUseNewApi = false;
	// ===========================================================
	// Constructors
	// ===========================================================

	private NDMMedia() {
	}

	// ===========================================================
	// Protected methods
	// ===========================================================

	@Override
	protected void free(NDMDevice value) {
        // Capture is stopped before dispose, so a running device is released only after its
        // capture has ended.
        if (value == null)
            throw new NullPointerException("value");

        NDMMediaDevice device = (NDMMediaDevice) value;
        device.stopCapturing();
        device.dispose();
        device = null;
	}

    @Override
    protected void plugInternal(String directory) {
        // The context is needed below to read the shared preferences, so its absence is reported
        // first.
        if (NCore.getContext() == null) {
            throw new NullPointerException("Android context is not set. Use NCore.setContext()");
        }
        // check API support
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            throw new UnsupportedOperationException("Android API Level is lower than minimum required API 19");
        }

        // Check android settings
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(NCore.getContext());
        // On API levels below 21 the preference is ignored and the old Camera API is used.
        mUseNewApi = sharedPref.getBoolean(NEW_CAMERA_API, false) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

        // Each plug starts with an empty list, so updateDeviceList enumerates the hardware afresh.
        ndmMediaUserDevices = new ArrayList<NDMDevice>();

        updateDeviceList();
    }

    @Override
    protected void unplugInternal() {
        // Leaves the list null, so any method that uses it, such as updateDeviceListInternal or
        // connectToDevice, needs another plug first.
        for (NDMDevice device : ndmMediaUserDevices) {
            device.dispose();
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

	// ===========================================================
	// Public methods
	// ===========================================================

	public List<NDMDevice> updateDeviceListInternal() {
        // Enumeration runs only while the list is empty, so later updates return the same device
        // objects, and any connected user device also keeps the list non-empty. The microphone is
        // always added first.
        if (ndmMediaUserDevices.isEmpty()) {
            ndmMediaUserDevices.add(new NDMAndroidMicrophoneDevice()); // register microphone

            if (!mUseNewApi) {
                // create new devices list
                for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                    NDMAndroidCameraDevice device = new NDMAndroidCameraDevice(i);
                    device.initialize();
                    ndmMediaUserDevices.add(device);
                }
            } else {
                // Camera2 devices are keyed by the manager's camera id strings and are added
                // without the initialize call used on the old path.
                for (String id : NDMAndroid21ApiCameraManager.getCameraIdList()) {
                    NDMAndroid21ApiCameraDevice device = new NDMAndroid21ApiCameraDevice(id);
                    ndmMediaUserDevices.add(device);
                }
            }
        }

        return ndmMediaUserDevices;
    }

	public EnumSet<NDeviceType> getDeviceType(Pointer pDevice) {
        NDMMediaDevice device = NDMDevice.fromHandle(pDevice, NDMMediaDevice.class);
        // Any media type other than AUDIO is reported as a camera, including a VIDEO user device.
        return device.getMediaType() == NMediaType.AUDIO ? EnumSet.of(NDeviceType.MICROPHONE) : EnumSet.of(NDeviceType.CAMERA);
	}

	public String getDeviceId(Pointer pDevice) {
        NDMMediaDevice device = NDMDevice.fromHandle(pDevice, NDMMediaDevice.class);
        return device.getId();
	}

	public String getDeviceDisplayName(Pointer pDevice) {
        NDMMediaDevice device = NDMDevice.fromHandle(pDevice, NDMMediaDevice.class);
        return device.getDisplayName();
	}

	public String getDeviceMake(Pointer pDevice) {
        NDMMediaDevice device = NDMDevice.fromHandle(pDevice, NDMMediaDevice.class);
        return device.getMake();
	}

	public void cancelBiometricDevice(Pointer pDevice, Pointer pParam) {
        NDMMediaDevice device = NDMDevice.fromHandle(pDevice, NDMMediaDevice.class);
        // Stops only for the caller that started the capture. No capturingChanged call is made
        // from this method.
        if (device.isCapturing() && device.pCaptureParam.equals(pParam)) {
            device.stopCapturing();
        }
	}

	public void startCaptureDeviceCapturing(Pointer pDevice, NDMInterfaceV1.CaptureDeviceIsCapturingChanged cb, Pointer pParam) {
        // The permission check runs before the handle is resolved or any state changes.
        NCore.checkPermission("android.permission.RECORD_AUDIO");
        NDMMediaDevice device = NDMDevice.fromHandle(pDevice, NDMMediaDevice.class);
        // Starting twice is reported through check instead of by a direct throw.
        if (device.isCapturing()) {
            check(new IllegalStateException("Device is already capturing"));
        }
        // The parameter and callback are stored before startCapturing. The stored pointer then
        // acts as the owner token that the stop, sample, focus and still methods compare with
        // equals.
        device.pCaptureParam = pParam;
        device.capturingChangedCallback = cb;
        device.startCapturing();
        // Only on the old API does this module signal the capture state change itself.
        if (!mUseNewApi) {
            device.capturingChanged();
        }
	}

    public NImage getCameraFrame(Pointer pDevice, Pointer pParam) {
        NDMMediaDevice device = NDMDevice.fromHandle(pDevice, NDMMediaDevice.class);
        return device.getCameraFrame();
    }


	public void stopCaptureDeviceCapturing(Pointer pDevice, Pointer pParam) {
        NDMMediaDevice device = NDMDevice.fromHandle(pDevice, NDMMediaDevice.class);
        if (device.isCapturing() && device.pCaptureParam.equals(pParam)) {
            device.stopCapturing();
            if (!mUseNewApi) {
                device.capturingChanged();
            }
        }
	}

	public boolean isCaptureDeviceCapturing(Pointer pDevice, Pointer pParam) {
        NDMMediaDevice device = NDMDevice.fromHandle(pDevice, NDMMediaDevice.class);
        // The null test covers a device that has never been started. A device that is capturing
        // for a different parameter reports false.
        if (device.pCaptureParam != null && device.pCaptureParam.equals(pParam)) {
            return device.isCapturing();
        }
        return false;
	}

    public NMediaType getCaptureDeviceMediaType(Pointer pDevice) {
        NDMMediaDevice device = NDMDevice.fromHandle(pDevice, NDMMediaDevice.class);
        return device.getMediaType();
    }

    public NMediaFormat[] getCaptureDeviceFormats(Pointer pDevice) {
        NDMMediaDevice device = NDMDevice.fromHandle(pDevice, NDMMediaDevice.class);
        return device.getFormats();
    }

    public NMediaFormat getCaptureDeviceCurrentFormat(Pointer pDevice) {
        NDMMediaDevice device = NDMDevice.fromHandle(pDevice, NDMMediaDevice.class);
        return device.getCurrentFormat();
    }

    public void setCaptureDeviceCurrentFormat(Pointer pDevice, NMediaFormat format, Pointer pParam) {
        NDMMediaDevice device = NDMDevice.fromHandle(pDevice, NDMMediaDevice.class);
        // A null handle result is ignored here rather than dereferenced.
        if (device != null) {
            device.setFormat(format);
        }
    }

    public NSoundBuffer getMicrophoneSoundSample(Pointer pDevice, Pointer pParam) {
        NDMMediaDevice device = NDMDevice.fromHandle(pDevice, NDMMediaDevice.class);
        // Yields null when the device is not capturing or the parameter belongs to another caller;
        // the microphone also yields null when a read returns no bytes.
        if (device.isCapturing() && device.pCaptureParam.equals(pParam)) {
            return device.getMicrophoneSoundSample();
        }
        return null;
    }


    // Connection to file methods

    public boolean isConnectToDeviceSupported() {
        return true;
    }

    @SuppressWarnings("unchecked")
    public NParameterDescriptor[] getConnectToDeviceParameters() {
        List<NParameterDescriptor> parameters = getConnectToDeviceParametersInternal();
        return parameters.toArray(new NParameterDescriptor[parameters.size()]);
    }

    public NDMDevice connectToDevice(NPropertyBag parameters, Pointer pParam) throws Exception {
        NDMMediaUserDevice device = null;
        NMediaType mediaType = null;
        String fileName = null;
        String url = null;
        int flags = 0;
        boolean freeDevice = true;
        // The bag is built from the same cached descriptors and is closed when the method ends,
        // whatever the outcome.
        try (NParameterBag parameterBag = new NParameterBag(getConnectToDeviceParameters())) {
            parameterBag.apply(parameters, true);
            mediaType = (NMediaType) parameterBag.get("MediaType");
            device = new NDMMediaUserDevice(mediaType);
            fileName = (String) parameterBag.get("FileName");
            url = (String) parameterBag.get("Url");
            flags = (Integer) parameterBag.get("Flags");
            device.id = (String) parameterBag.get("Id");
            device.displayName = (String) parameterBag.get("DisplayName");

            // Url takes precedence over FileName. For example, an empty Url with FileName "a.mp4"
            // opens the file, while neither value set throws and the device is freed in the
            // finally block.
            if (device.getMediaType() == NMediaType.AUDIO || device.getMediaType() == NMediaType.VIDEO) {
                if (url != null && !url.isEmpty()) {
                    device.source = NMediaSource.fromUrl(url, flags);
                } else if (fileName == null || fileName.isEmpty()) {
                    throw new IllegalArgumentException("Neither FileName nor Url specified in the parameters");
                } else {
                    device.source = NMediaSource.fromFile(fileName, flags);
                }
                // In this module the disconnectable flag and the connect parameter are set only
                // here; disconnectFromDevice checks both.
                device.isDisconnectable = true;
                device.pConnectParam = pParam;
                device.reader = new NMediaReader(device.source, EnumSet.of(device.getMediaType()), true);
                ndmMediaUserDevices.add(device);
                // The flag is cleared once the device is in ndmMediaUserDevices and before
                // addDevice, so a failure in addDevice does not free a device still held in the
                // list.
                freeDevice = false;
                addDevice(device);
            } else {
                throw new IllegalArgumentException("Invalid MediaType specified in the parameters");
            }
            return device;
        } finally {
            // Any exception before that point stops and disposes of the partly built device,
            // including an invalid MediaType or missing source.
            if (freeDevice && device != null) {
                free(device);
                device = null;
            }
        }
    }

    public void disconnectFromDevice(Pointer pDevice, Pointer pParam) {
        NDMMediaDevice device = NDMDevice.fromHandle(pDevice, NDMMediaDevice.class);
        if (device != null) {
            // Rejects devices without the disconnectable flag and callers whose parameter differs
            // from the one given to connectToDevice.
            if (!device.isDisconnectable || !device.pConnectParam.equals(pParam)) {
                throw new IllegalArgumentException("Can not disconnect from the specified device");
            }
            // The framework is told the device is lost, it is removed from the module's registry
            // and this list, and only then is it stopped and disposed.
            loseDevice(device);
            removeDevice(device);
            ndmMediaUserDevices.remove(device);
            free(device);
        }
    }


    public boolean isCameraFocusSupported(Pointer pDevice) {
        NDMMediaDevice device = NDMDevice.fromHandle(pDevice, NDMMediaDevice.class);
        return device.isFocusSupported();
    }

    public boolean isCameraFocusRegionSupported(Pointer pDevice) {
        NDMMediaDevice device = NDMDevice.fromHandle(pDevice, NDMMediaDevice.class);
        return device.isFocusRegionSupported();
    }

    public RectF getCameraFocusRegion(Pointer pDevice) {
        NDMMediaDevice device = NDMDevice.fromHandle(pDevice, NDMMediaDevice.class);
        return device.getFocusRegion();
    }

    public void setCameraFocusRegion(Pointer pDevice, RectF value, Pointer pParam) {
        NDMMediaDevice device = NDMDevice.fromHandle(pDevice, NDMMediaDevice.class);
        // The request is dropped silently unless capture is running, regions are supported and the
        // caller owns the capture.
        if (device.isCapturing() && device.isFocusRegionSupported() && device.pCaptureParam.equals(pParam)) {
            device.setFocusRegion(value);
        }
    }

    public void resetCameraFocus(Pointer pDevice, Pointer pParam) {
        NDMMediaDevice device = NDMDevice.fromHandle(pDevice, NDMMediaDevice.class);
        if (device.isCapturing() && device.pCaptureParam.equals(pParam)) {
            device.resetFocus();
        }
    }

    public NCameraStatus focusCamera(Pointer pDevice, Pointer pParam) {
        NDMMediaDevice device = NDMDevice.fromHandle(pDevice, NDMMediaDevice.class);
        if (device.isCapturing() && device.pCaptureParam.equals(pParam)) {
            return device.focusCamera();
        }
        // A caller that does not own a running capture gets AUTO_FOCUS_FAILURE without the device
        // being asked.
        return NCameraStatus.AUTO_FOCUS_FAILURE;
    }


    public boolean isCameraStillCaptureSupported(Pointer pDevice) {
        // Reports true for any handle without resolving it.
        return true;
    }

    public NVideoFormat[] getCameraStillFormats(Pointer pDevice) {
        NDMMediaDevice device = NDMDevice.fromHandle(pDevice, NDMMediaDevice.class);
        return device.getCameraStillFormats();
    }

    public NVideoFormat getCameraCurrentStillFormat(Pointer pDevice) {
        NDMMediaDevice device = NDMDevice.fromHandle(pDevice, NDMMediaDevice.class);
        return device.getCameraCurrentStillFormat();
    }

    /**
     * As with the capture format, a null handle result is skipped and pParam is not compared.
     */
    public void setCameraCurrentStillFormat(Pointer pDevice, NVideoFormat value, Pointer pParam) {
        NDMMediaDevice device = NDMDevice.fromHandle(pDevice, NDMMediaDevice.class);
        if (device != null) {
            device.setCameraCurrentStillFormat(value);
        }
    }


    /**
     * Same sequence as startCaptureDeviceCapturing, but it checks the camera permission and also
     * stores the still-capture callback before starting.
     */
    public void startCameraCapturing(Pointer pDevice, NDMInterfaceV1.CaptureDeviceIsCapturingChanged cb, NDMInterfaceV1.CameraStillCaptured stillCapturedCallback, Pointer pParam) {
        NCore.checkPermission("android.permission.CAMERA");
        NDMMediaDevice device = NDMDevice.fromHandle(pDevice, NDMMediaDevice.class);
        if (device.isCapturing()) {
            check(new IllegalStateException("Device is already capturing"));
        }
        device.pCaptureParam = pParam;
        device.capturingChangedCallback = cb;
        device.stillCapturedCallback = stillCapturedCallback;
        device.startCapturing();
        if (!mUseNewApi) {
            device.capturingChanged();
        }
    }

    public NCameraStatus captureCameraStill(Pointer pDevice, Pointer pParam) {
        NDMMediaDevice device = NDMDevice.fromHandle(pDevice, NDMMediaDevice.class);
        if (device.isCapturing() && device.pCaptureParam.equals(pParam)) {
            return device.captureCameraStill();
        }
        // NONE is returned when the device is not capturing or the parameter belongs to another
        // caller.
        return NCameraStatus.NONE;
    }
}
