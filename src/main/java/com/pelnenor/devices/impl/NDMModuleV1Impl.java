/*
 * Base for a Java device plug-in: it runs the plug/unplug life cycle, keeps the list of devices
 * announced to the host, and gives defaults for every interface slot a subclass does not override.
 * getModule builds the module and interface table once; the host then calls plug with its own
 * pointer, which stores the host's interface block and runs plugInternal, and later unplug, which
 * removes every tracked device, runs unplugInternal and clears the state. The device list and host
 * reference are guarded by this object's lock, while calls to the host are made outside it.
 * updateDeviceList reconciles the list with what the subclass reports. Default queries answer
 * false, zero, empty arrays or null, default actions throw UnsupportedOperationException, and
 * default notifications do nothing.
 */
package com.pelnenor.devices.impl;

import android.graphics.RectF;

import com.pelnenor.beans.NParameterDescriptor;
import com.pelnenor.beans.NPropertyDescriptor;
import com.pelnenor.biometrics.NBiometricStatus;
import com.pelnenor.biometrics.NBiometricType;
import com.pelnenor.biometrics.NEAttributes;
import com.pelnenor.biometrics.NEPosition;
import com.pelnenor.biometrics.NFAttributes;
import com.pelnenor.biometrics.NFImpressionType;
import com.pelnenor.biometrics.NFPosition;
import com.pelnenor.devices.NCameraStatus;
import com.pelnenor.devices.NDeviceType;
import com.pelnenor.devices.impl.jna.NDMHostInterfaceV1Data;
import com.pelnenor.devices.impl.jna.NDMInterfaceV1Data;
import com.pelnenor.images.NImage;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.media.NMediaFormat;
import com.pelnenor.media.NMediaType;
import com.pelnenor.media.NVideoFormat;
import com.pelnenor.plugins.NPluginModule;
import com.pelnenor.sound.NSoundBuffer;
import com.pelnenor.util.NPropertyBag;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.IntByReference;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Base of a device plug-in written in Java. The host plugs it through its module; it then talks
 * to the host only through the host's interface block, and the host to it only through its
 * interface table. Slots a plug-in does not override have these defaults.
 */
public abstract class NDMModuleV1Impl implements NDMInterfaceV1 {

	/**
	 * Built once in getModule and handed to the host.
	 */
	private NPluginModule module;
	/**
	 * Passed back as the first argument of every call into the host.
	 */
	private Pointer pHost;
	/**
	 * Non-null only while plugged: plug refuses a second plug when it is set, and getHost throws
	 * when it is null.
	 */
	private NDMHostInterfaceV1Data host;
	/**
	 * The interface table: getInterface and plug both hand this same object to the host.
	 */
	private NDMInterfaceV1Data data;
	/**
	 * Devices announced to the host, each at most once since addDevice skips ones already present;
	 * read and changed under this object's lock.
	 */
	private final List<NDMDevice> devices = new ArrayList<NDMDevice>();

	protected NDMModuleV1Impl() {
	}

	/**
	 * Runs after the host is set, so the subclass may already call addDevice from here.
	 */
	protected abstract void plugInternal(String directory);

	/**
	 * Runs after every tracked device has been removed, while the host is still set.
	 */
	protected abstract void unplugInternal();

	/**
	 * Should return the full current device list; null means nothing changed, and updateDeviceList
	 * then stops at once.
	 */
	protected abstract List<NDMDevice> updateDeviceListInternal();

	/**
	 * Releases what a device holds once it is gone from the list.
	 */
	protected void free(NDMDevice value) {
	}

	protected abstract String getPluginComponentCategory();

	protected abstract String getPluginName();

	protected abstract String getModuleName();

	protected abstract String getModuleCopyrightYears();

	protected abstract int getComponentVersionMajor();

	protected abstract int getComponentVersionMinor();

	protected abstract int getModuleVersionBuild();

	protected abstract int getModuleVersionRevision();

	public synchronized NPluginModule getModule() {
		// Lazy and synchronized, so one module and one interface table exist for the plug-in's
		// lifetime.
		if (module == null) {
			data = new NDMInterfaceV1Data(this, false, false);
			module = new NPluginModule(getModuleName(), getPluginName(), new NPluginModule.Entry() {
						public Structure getInterface() {
							return data;
						}

						// The host's plug and unplug go to the private methods below.
						public Structure plug(Pointer pHost, String directory) {
							return NDMModuleV1Impl.this.plug(pHost, directory);
						}

						public void unplug() {
							NDMModuleV1Impl.this.unplug();
						}
					});
		}
		return module;
	}

	/**
	 * The state is set under the lock, but plugInternal then runs without it held.
	 */
	private Structure plug(Pointer pHost, String directory) {
		synchronized (this) {
			if (host != null) {
				throw new IllegalStateException("Plug-in " + getPluginName() + " is already plugged");
			}
			this.pHost = pHost;
			host = new NDMHostInterfaceV1Data(pHost);
		}
		try {
			plugInternal(directory);
		} catch (RuntimeException e) {
			synchronized (this) {
				host = null;
				devices.clear();
			}
			throw e;
		}
		return data;
	}

	private void unplug() {
		List<NDMDevice> gone;
		synchronized (this) {
			// Unplugging when not plugged does nothing.
			if (host == null) {
				return;
			}
			// A copy, because removeDevice changes devices while the loop runs.
			gone = new ArrayList<NDMDevice>(devices);
		}
		for (NDMDevice device : gone) {
			// The host still gets each removal here, since host is cleared only later.
			removeDevice(device);
		}
		try {
			unplugInternal();
		} finally {
			// Runs even if unplugInternal throws, so the plug-in always ends unplugged.
			synchronized (this) {
				host = null;
				devices.clear();
			}
		}
	}

	/**
	 * addDevice, loseDevice and removeDevice all go through this, so each throws
	 * IllegalStateException when the plug-in is not plugged.
	 */
	private synchronized NDMHostInterfaceV1Data getHost() {
		if (host == null) {
			throw new IllegalStateException("Plug-in " + getPluginName() + " is not plugged");
		}
		return host;
	}

	/**
	 * The devices the host knows from this plug-in.
	 */
	public synchronized List<NDMDevice> getDevices() {
		// A copy, so callers can iterate while devices is changed by other calls.
		return new ArrayList<NDMDevice>(devices);
	}

	public void addDevice(NDMDevice device) {
		// Fetching the host first makes an unplugged call throw before the list is touched.
		NDMHostInterfaceV1Data h = getHost();
		synchronized (this) {
			if (devices.contains(device)) {
				return;
			}
			devices.add(device);
		}
		// The host is told only after the list changed, and outside the lock.
		NResult.check(h.addDevice.invoke(pHost, device.getHandle(), null));
	}

	public void loseDevice(NDMDevice device) {
		// Tells the host only; the device stays in the list until removeDevice.
		NResult.check(getHost().loseDevice.invoke(pHost, device.getHandle(), null));
	}

	public void removeDevice(NDMDevice device) {
		NDMHostInterfaceV1Data h = getHost();
		synchronized (this) {
			// A device not in the list is ignored and the host is not called.
			if (!devices.remove(device)) {
				return;
			}
		}
		NResult.check(h.removeDevice.invoke(pHost, device.getHandle(), null));
	}

	/**
	 * Asks the plug-in for its devices now: new ones are added, gone ones are lost, removed and
	 * freed.
	 */
	public void updateDeviceList() {
		List<NDMDevice> current = updateDeviceListInternal();
		if (current == null) {
			return;
		}
		// Example: tracked [A, B], current [B, C]: A is lost, removed and freed; B stays; removals
		// happen before additions.
		for (NDMDevice device : getDevices()) {
			if (!current.contains(device)) {
				loseDevice(device);
				removeDevice(device);
				free(device);
			}
		}
		// Continuing the example: B is skipped by addDevice as already present, and only C is
		// added and announced.
		for (NDMDevice device : current) {
			addDevice(device);
		}
	}

	/**
	 * Defaults to refusing any other plug-in.
	 */
	public boolean canUse(Pointer pOtherPlugin) {
		return false;
	}

	public void deviceAdded(Pointer pDevice, Pointer pPlugin, Pointer pParam) {
	}

	public void deviceLost(Pointer pDevice, Pointer pPlugin, Pointer pParam) {
	}

	public void deviceRemoved(Pointer pDevice, Pointer pPlugin, Pointer pParam) {
	}

	/**
	 * Without an override, every device reports all the plug-in's supported types.
	 */
	public EnumSet<NDeviceType> getDeviceType(Pointer pDevice) {
		return getSupportedDeviceTypes();
	}

	public AbstractMap.SimpleEntry<Pointer, Pointer> getDeviceParent(Pointer pDevice) {
		return null;
	}

	/**
	 * The display name falls back to the device ID.
	 */
	public String getDeviceDisplayName(Pointer pDevice) {
		return getDeviceId(pDevice);
	}

	public String getDeviceMake(Pointer pDevice) {
		return null;
	}

	public String getDeviceModel(Pointer pDevice) {
		return null;
	}

	public String getDeviceSerialNumber(Pointer pDevice) {
		return null;
	}

	/**
	 * Capture actions are unsupported unless a subclass overrides them.
	 */
	public void startCaptureDeviceCapturing(Pointer pDevice, CaptureDeviceIsCapturingChanged isCapturingChanged, Pointer pParam) {
		throw new UnsupportedOperationException();
	}

	public NImage getCameraFrame(Pointer pDevice, Pointer pParam) {
		throw new UnsupportedOperationException();
	}

	public void stopCaptureDeviceCapturing(Pointer pDevice, Pointer pParam) {
		throw new UnsupportedOperationException();
	}

	/**
	 * A device that cannot capture is reported as not capturing.
	 */
	public boolean isCaptureDeviceCapturing(Pointer pDevice, Pointer pParam) {
		return false;
	}

	public EnumSet<NBiometricType> getBiometricDeviceBiometricType(Pointer pDevice) {
		return EnumSet.noneOf(NBiometricType.class);
	}

	public int getBiometricDeviceVendorId(Pointer pDevice) {
		return 0;
	}

	public int getBiometricDeviceProductId(Pointer pDevice) {
		return 0;
	}

	public boolean isBiometricDeviceSpoofDetectionSupported(Pointer pDevice) {
		return false;
	}

	public boolean getBiometricDeviceSpoofDetection(Pointer pDevice) {
		return false;
	}

	public void setBiometricDeviceSpoofDetection(Pointer pDevice, boolean value, Pointer pParam) {
		throw new UnsupportedOperationException();
	}

	public void cancelBiometricDevice(Pointer pDevice, Pointer pParam) {
		throw new UnsupportedOperationException();
	}

	public NFImpressionType[] getFScannerSupportedImpressionTypes(Pointer pDevice) {
		// Empty arrays, not null, mean no supported impression types or positions.
		return new NFImpressionType[0];
	}

	public NFPosition[] getFScannerSupportedPositions(Pointer pDevice) {
		return new NFPosition[0];
	}

	public NBiometricStatus captureFScanner(Pointer pDevice, NObject captureInfo, NFImpressionType impressionType, NFPosition position,
			NFPosition[] arMissingPositions, boolean automatic, int timeoutMilliseconds, NFAttributes[] objects, NImage[] images,
			int imagesLength, FScannerPreview preview, Pointer pParam) {
		throw new UnsupportedOperationException();
	}

	public NEPosition[] getIrisScannerSupportedPositions(Pointer pDevice) {
		return new NEPosition[0];
	}

	public NBiometricStatus captureIrisScanner(Pointer pDevice, NObject captureInfo, NEPosition position, NEPosition[] arMissingPositions,
			boolean automatic, int timeoutMilliseconds, NEAttributes[] objects, NImage[] images, int imagesLength,
			IntByReference rImageCount, IrisScannerPreview preview, Pointer pParam) {
		throw new UnsupportedOperationException();
	}

	public NMediaType getCaptureDeviceMediaType(Pointer pDevice) {
		throw new UnsupportedOperationException();
	}

	public NMediaFormat[] getCaptureDeviceFormats(Pointer pDevice) {
		return new NMediaFormat[0];
	}

	public NMediaFormat getCaptureDeviceCurrentFormat(Pointer pDevice) {
		return null;
	}

	public void setCaptureDeviceCurrentFormat(Pointer pDevice, NMediaFormat format, Pointer pParam) {
		throw new UnsupportedOperationException();
	}

	public NSoundBuffer getMicrophoneSoundSample(Pointer pDevice, Pointer pParam) {
		throw new UnsupportedOperationException();
	}

	public void startBiometricDeviceSequence(Pointer pDevice, Pointer pParam) {
	}

	public void endBiometricDeviceSequence(Pointer pDevice, Pointer pParam) {
	}

	public boolean isConnectToDeviceSupported() {
		return false;
	}

	public NParameterDescriptor[] getConnectToDeviceParameters() {
		return new NParameterDescriptor[0];
	}

	public NDMDevice connectToDevice(NPropertyBag parameters, Pointer pParam) throws Exception {
		// The message names the plug-in, so the failing plug-in can be told apart.
		throw new UnsupportedOperationException("Plug-in " + getPluginName() + " does not connect to devices");
	}

	public void disconnectFromDevice(Pointer pDevice, Pointer pParam) {
		throw new UnsupportedOperationException("Plug-in " + getPluginName() + " does not disconnect from devices");
	}

	public NPropertyDescriptor[] getDeviceProperties(Pointer pDevice) {
		return new NPropertyDescriptor[0];
	}

	public void devicePropertyChanged(Pointer pDevice, Pointer pPlugin, String propertyName, Pointer pParam) {
	}

	/**
	 * Camera focus and still-capture queries default to unsupported, matching the throwing actions
	 * below.
	 */
	public boolean isCameraFocusSupported(Pointer pDevice) {
		return false;
	}

	public boolean isCameraFocusRegionSupported(Pointer pDevice) {
		return false;
	}

	public RectF getCameraFocusRegion(Pointer pDevice) {
		return null;
	}

	public void setCameraFocusRegion(Pointer pDevice, RectF region, Pointer pParam) {
		throw new UnsupportedOperationException();
	}

	public void resetCameraFocus(Pointer pDevice, Pointer pParam) {
		throw new UnsupportedOperationException();
	}

	public NCameraStatus focusCamera(Pointer pDevice, Pointer pParam) {
		throw new UnsupportedOperationException();
	}

	public boolean isCameraStillCaptureSupported(Pointer pDevice) {
		return false;
	}

	public NVideoFormat[] getCameraStillFormats(Pointer pDevice) {
		return new NVideoFormat[0];
	}

	public NVideoFormat getCameraCurrentStillFormat(Pointer pDevice) {
		return null;
	}

	public void setCameraCurrentStillFormat(Pointer pDevice, NVideoFormat format, Pointer pParam) {
		throw new UnsupportedOperationException();
	}

	public void startCameraCapturing(Pointer pDevice, CaptureDeviceIsCapturingChanged isCapturingChanged, CameraStillCaptured stillCaptured, Pointer pParam) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Like the other camera actions, throws unless a subclass overrides it.
	 */
	public NCameraStatus captureCameraStill(Pointer pDevice, Pointer pParam) {
		throw new UnsupportedOperationException();
	}

}
