/*
 * Wraps a native device manager object for Java callers through JNA direct-mapped functions. Each
 * instance method passes the wrapped handle to a native call, checks the returned status with
 * NResult.check, and converts out-parameters into Java values or wrapper objects. Static members
 * reach state not tied to an instance: the plugin manager, per-plugin connection capabilities and
 * type descriptors. The nested DeviceCollection exposes the manager's devices as a read-only list
 * whose size, elements and change notifications all come from native calls. Class loading first
 * binds the natives, then registers the type with NTypeMap, then adds device plugin modules found
 * on the class path.
 */
package com.pelnenor.devices;

import com.pelnenor.beans.NParameterDescriptor;
import com.pelnenor.biometrics.NBiometricEngine;
import com.pelnenor.devices.impl.NDMModuleV1Impl;
import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NObjectArray;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.ptr.BooleanByReference;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.pelnenor.plugins.NPlugin;
import com.pelnenor.plugins.NPluginManager;
import com.pelnenor.plugins.NPluginModule;
import com.pelnenor.util.NObjectReadOnlyCollection;
import com.pelnenor.util.NPropertyBag;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.lang.reflect.Method;
import java.util.EnumSet;

public final class NDeviceManager extends NObject {

	static {
		// Must run before anything else in this block, because getPluginManager further down calls
		// a native method bound here.
		Native.register(NDeviceManager.class, NDevices.NATIVE_LIBRARY);
		// Registers how to query the native type and how to wrap an existing handle; wrapping
		// through this factory passes false for ownership, unlike the public constructor.
		NTypeMap.add(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference rhValue) {
				return NDeviceManagerTypeOf(rhValue);
			}
		}, NDeviceManager.class, new NObject.FromHandle() {
			public NObject fromHandle(HNObject hObject) {
				return new NDeviceManager(hObject, false);
			}
		}, new Class<?>[] {NDevice.class, NPluginManager.class, NBiometricEngine.class});

		// Register the plugin modules of all device module implementations found on the class path
		try {
			// Any failure while searching for subclasses is swallowed by the outer catch, so class
			// loading does not fail on this step.
			for (Class<? extends NDMModuleV1Impl> cls : NCore.getSubTypesOf(NDMModuleV1Impl.class)) {
				try {
					// moduleOf must be a no-argument static method, since invoke receives null as
					// the target; a class without one throws here and the inner catch skips just
					// that class, letting the loop go on with the rest.
					Method method = cls.getDeclaredMethod("moduleOf");
					// The result is cast to NPluginModule; a result of another type throws
					// ClassCastException, which the inner catch also swallows.
					getPluginManager().getPlugins().add((NPluginModule)method.invoke(null), null);
				} catch (Exception ignore) {
					// Do nothing
				}
			}
		} catch (Exception ignore) {
			// Do nothing
		}
	}

	/**
	 * Read-only, live view of the manager's devices: count, element access, bulk fetch and change
	 * subscription are each answered by a native call on the owner's handle rather than by a
	 * Java-side list.
	 */
	public static final class DeviceCollection extends NObjectReadOnlyCollection<NDevice> {

		protected DeviceCollection(NDeviceManager owner) {
			super(NDevice.class, owner);
		}

		@Override
		protected boolean supportsGetAllOut() {
			return true;
		}

		@Override
		protected boolean supportsCollectionChanged() {
			return true;
		}

		/**
		 * Transform that returns the getDevices collection of an NDeviceManager target; the cast
		 * fails for any other object type.
		 */
		private static final class ObjectToCollection implements NTypes.TargetTransform {

			public ObjectToCollection() {
				super();
			}

			public Object transform(NObject target) {
				return ((NDeviceManager)target).getDevices();
			}

		}

		@Override
		protected NTypes.TargetTransform getObjectToCollection() {
			return new ObjectToCollection();
		}

		@Override
		protected int getNative(HNObject handle, int index, HNObjectByReference rhValue) {
			return NDeviceManagerGetDevice(handle, index, rhValue);
		}

		@Override
		protected int sizeNative(HNObject handle, IntByReference rValue) {
			return NDeviceManagerGetDeviceCount(handle, rValue);
		}

		@Override
		protected int getAllNative(HNObject handle, NObjectArray<NDevice> values, int valuesLength) {
			// Bulk fetch into a caller-supplied array is not provided; the out-array form below,
			// announced by supportsGetAllOut, is the one implemented.
			throw new UnsupportedOperationException();
		}

		@Override
		protected int getAllOutNative(HNObject handle, PointerByReference rarhValues, IntByReference rValueCount) {
			// The native side allocates the handle array and reports its length through
			// rValueCount.
			return NDeviceManagerGetDevices(handle, rarhValues, rValueCount);
		}

		@Override
		protected int addCollectionChangedNative(HNObject hObject, HNCallback hCallback) {
			return NDeviceManagerAddDevicesCollectionChanged(hObject, hCallback);
		}

		@Override
		protected int removeCollectionChangedNative(HNObject hObject, HNCallback hCallback) {
			return NDeviceManagerRemoveDevicesCollectionChanged(hObject, hCallback);
		}

		/**
		 * Resolves the id to a device handle natively, then reuses the handle-based indexOf to
		 * find its position; contains treats a result of -1 as absent.
		 */
		public int indexOf(String id) {
			HNObjectByReference rhValue = new HNObjectByReference();
			NStringWrapper hId = new NStringWrapper(id);
			try {
				// A failed lookup makes NResult.check throw, and the outer finally still disposes
				// the id wrapper.
				NResult.check(NDeviceManagerGetDeviceByIdN(owner.getHandle(), hId.getHandle(), rhValue));
				HNObject handle = rhValue.getValue();
				try {
					return indexOf(handle);
				} finally {
					// The looked-up handle is only needed for the comparison, so its reference is
					// released whether or not indexOf succeeds.
					NObject.unref(handle);
				}
			} finally {
				// Disposed last, after the native call that reads the string has finished.
				hId.dispose();
			}
		}

		/**
		 * Returns a new wrapper for the device with the given id, or throws through NResult.check
		 * if the lookup fails.
		 */
		public NDevice get(String id) {
			HNObjectByReference rhValue = new HNObjectByReference();
			NStringWrapper hId = new NStringWrapper(id);
			try {
				NResult.check(NDeviceManagerGetDeviceByIdN(owner.getHandle(), hId.getHandle(), rhValue));
				HNObject handle = rhValue.getValue();
				try {
					NDevice value = NObject.fromHandle(handle, true, true, NDevice.class);
					// Clearing the local hands the reference to the wrapper, so the finally
					// receives null; a failure inside fromHandle leaves the handle set, so it is
					// released there.
					handle = null;
					return value;
				} finally {
					NObject.unref(handle);
				}
			} finally {
				hId.dispose();
			}
		}

		public boolean contains(String id) {
			// Relies on indexOf reporting a missing device as -1.
			return indexOf(id) != -1;
		}

	}

	private static native int NDeviceManagerDeviceCallbackTypeOf(HNObjectByReference rhValue);

	private static native int NDeviceManagerTypeOf(HNObjectByReference rhValue);
	private static native int NDeviceManagerGetPluginManager(HNObjectByReference rhValue);
	private static native int NDeviceManagerIsConnectToDeviceSupported(HNObject hPlugin, BooleanByReference rValue);
	private static native int NDeviceManagerGetConnectToDeviceParameters(HNObject hPlugin, PointerByReference rParametersArray, IntByReference rParameterCount);
	private static native int NDeviceManagerCreateEx(HNObjectByReference rhValue);
	private static native int NDeviceManagerInitialize(HNObject handle);
	private static native int NDeviceManagerConnectToDevice(HNObject handle, HNObject hPlugin, HNObject hParameters, HNObjectByReference rhDevice);
	private static native int NDeviceManagerConnectToDeviceWithStringN(HNObject handle, HNString plugin, HNString parameters, HNObjectByReference rhDevice);
	private static native int NDeviceManagerDisconnectFromDevice(HNObject handle, HNObject hDevice);
	private static native int NDeviceManagerIsInitialized(HNObject handle, BooleanByReference rValue);
	private static native int NDeviceManagerGetDeviceTypes(HNObject handle, IntByReference rValue);
	private static native int NDeviceManagerSetDeviceTypes(HNObject handle, int value);
	private static native int NDeviceManagerGetAutoPlug(HNObject handle, BooleanByReference rValue);
	private static native int NDeviceManagerSetAutoPlug(HNObject handle, boolean value);
	private static native int NDeviceManagerGetBiometricEngine(HNObject handle, HNObjectByReference rhValue);
	private static native int NDeviceManagerSetBiometricEngine(HNObject handle, HNObject hValue);
	private static native int NDeviceManagerGetDeviceCount(HNObject handle, IntByReference rValue);
	private static native int NDeviceManagerGetDevice(HNObject handle, int index, HNObjectByReference rhValue);
	private static native int NDeviceManagerGetDevices(HNObject handle, PointerByReference rDeviceArray, IntByReference rDeviceCount);
	private static native int NDeviceManagerGetDeviceByIdN(HNObject handle, HNString id, HNObjectByReference rhValue);
	private static native int NDeviceManagerAddDevicesCollectionChanged(HNObject hObject, HNCallback hCallback);
	private static native int NDeviceManagerRemoveDevicesCollectionChanged(HNObject hObject, HNCallback hCallback);

	/**
	 * Returns the native type descriptor for this class, using the same hand-over as get: the
	 * handle is nulled once wrapped, so the finally releases it only when wrapping fails.
	 */
	public static NType nativeTypeOf() {
		HNObjectByReference rhType = new HNObjectByReference();
		NResult.check(NDeviceManagerTypeOf(rhType));
		HNObject hType = rhType.getValue();
		try {
			NType value = NObject.fromHandle(hType, true, true, NType.class);
			hType = null;
			return value;
		} finally {
			unref(hType);
		}
	}

	/**
	 * Same steps as nativeTypeOf, but for the native device callback type.
	 */
	public static NType nDeviceManagerDeviceCallbackNativeTypeOf() {
		HNObjectByReference rhType = new HNObjectByReference();
		NResult.check(NDeviceManagerDeviceCallbackTypeOf(rhType));
		HNObject hType = rhType.getValue();
		try {
			NType value = NObject.fromHandle(hType, true, true, NType.class);
			hType = null;
			return value;
		} finally {
			unref(hType);
		}
	}

	/**
	 * Used by the NTypeMap factory to wrap a handle that already exists.
	 */
	private NDeviceManager(HNObject handle, boolean hasOwnership) {
		super(handle, hasOwnership);
	}

	/**
	 * create runs before the superclass constructor, so the native object is made first and this
	 * wrapper takes ownership of it.
	 */
	public NDeviceManager() {
		this(create(), true);
	}

	private static HNObject create() {
		HNObjectByReference rhDeviceManager = new HNObjectByReference();
		NResult.check(NDeviceManagerCreateEx(rhDeviceManager));
		return rhDeviceManager.getValue();
	}

	/**
	 * One collection per manager, built after the superclass constructor returns; getDevices hands
	 * out this same instance every time.
	 */
	private DeviceCollection devices = new DeviceCollection(this);

	/**
	 * Static: the plugin manager is fetched without an instance handle, which is why the static
	 * initializer can call it; each call returns a fresh wrapper.
	 */
	public static NPluginManager getPluginManager() {
		HNObjectByReference rhValue = new HNObjectByReference();
		NResult.check(NDeviceManagerGetPluginManager(rhValue));
		HNObject handle = rhValue.getValue();
		try {
			NPluginManager value = NObject.fromHandle(handle, true, true, NPluginManager.class);
			handle = null;
			return value;
		} finally {
			unref(handle);
		}
	}

	/**
	 * Answers per plugin, with no manager instance, whether connectToDevice can be used with it.
	 */
	public static boolean isConnectToDeviceSupported(NPlugin plugin) {
		if (plugin == null) {
			throw new NullPointerException("plugin");
		}
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(NDeviceManagerIsConnectToDeviceSupported(plugin.getHandle(), rValue));
		return rValue.getValue();
	}

	public static NParameterDescriptor[] getConnectToDeviceParameters(NPlugin plugin) {
		if (plugin == null) {
			throw new NullPointerException("plugin");
		}
		// The native call returns an array of descriptor handles through this pointer and its
		// length through rParameterCount.
		PointerByReference rarhParameters = new PointerByReference();
		IntByReference rParameterCount = new IntByReference();
		NResult.check(NDeviceManagerGetConnectToDeviceParameters(plugin.getHandle(), rarhParameters, rParameterCount));
		Pointer arhParameters = rarhParameters.getValue();
		int parameterCount = rParameterCount.getValue();
		try {
			// The wrapper takes over the native array; clearing the pointer and count makes the
			// finally release nothing, while an exception before this point releases all
			// parameterCount handles.
			NObjectArray<NParameterDescriptor> descriptors = new NObjectArray<NParameterDescriptor>(NParameterDescriptor.class, arhParameters, parameterCount);
			arhParameters = null;
			parameterCount = 0;
			return descriptors.getObjectArray();
		} finally {
			unrefArray(arhParameters, parameterCount);
		}
	}

	public void initialize() {
		NResult.check(NDeviceManagerInitialize(getHandle()));
	}

	/**
	 * Both arguments are checked up front because their handles are read for the native call; the
	 * returned device is wrapped with the same hand-over used throughout.
	 */
	public NDevice connectToDevice(NPlugin plugin, NPropertyBag parameters) {
		if (plugin == null) {
			throw new NullPointerException("plugin");
		}
		if (parameters == null) {
			throw new NullPointerException("parameters");
		}
		HNObjectByReference rhDevice = new HNObjectByReference();
		NResult.check(NDeviceManagerConnectToDevice(getHandle(), plugin.getHandle(), parameters.getHandle(), rhDevice));
		HNObject hDevice = rhDevice.getValue();
		try {
			NDevice device = NObject.fromHandle(hDevice, true, true, NDevice.class);
			hDevice = null;
			return device;
		} finally {
			unref(hDevice);
		}
	}

	/**
	 * String form of connectToDevice: both strings are wrapped as native strings for the call and
	 * disposed in reverse order of creation, parameters first, even when the call throws.
	 */
	public NDevice connectToDevice(String plugin, String parameters) {
		NStringWrapper pluginWrapper = new NStringWrapper(plugin);
		try {
			NStringWrapper parametersWrapper = new NStringWrapper(parameters);
			try {
				HNObjectByReference rhDevice = new HNObjectByReference();
				NResult.check(NDeviceManagerConnectToDeviceWithStringN(getHandle(), pluginWrapper.getHandle(), parametersWrapper.getHandle(), rhDevice));
				HNObject hDevice = rhDevice.getValue();
				try {
					NDevice device = NObject.fromHandle(hDevice, true, true, NDevice.class);
					hDevice = null;
					return device;
				} finally {
					unref(hDevice);
				}
			} finally {
				parametersWrapper.dispose();
			}
		} finally {
			pluginWrapper.dispose();
		}
	}

	public void disconnectFromDevice(NDevice device) {
		if (device == null) {
			throw new NullPointerException("device");
		}
		NResult.check(NDeviceManagerDisconnectFromDevice(getHandle(), device.getHandle()));
	}

	public boolean isInitialized() {
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(NDeviceManagerIsInitialized(getHandle(), rValue));
		return rValue.getValue();
	}

	/**
	 * The native side reports device types as one integer mask, which NDeviceType.getSet turns
	 * into an EnumSet; setDeviceTypes performs the reverse with NTypes.getValue.
	 */
	public EnumSet<NDeviceType> getDeviceTypes() {
		IntByReference rValue = new IntByReference();
		NResult.check(NDeviceManagerGetDeviceTypes(getHandle(), rValue));
		return NDeviceType.getSet(rValue.getValue());
	}

	public void setDeviceTypes(EnumSet<NDeviceType> value) {
		// A null set is rejected before any native call; an empty set is passed on in its integer
		// form.
		if (value == null)
			throw new NullPointerException();

		NResult.check(NDeviceManagerSetDeviceTypes(getHandle(), NTypes.getValue(value)));
	}

	public boolean isAutoPlug() {
		BooleanByReference rValue = new BooleanByReference();
		NResult.check(NDeviceManagerGetAutoPlug(getHandle(), rValue));
		return rValue.getValue();
	}

	public void setAutoPlug(boolean value) {
		NResult.check(NDeviceManagerSetAutoPlug(getHandle(), value));
	}

	/**
	 * The engine handle is wrapped with the same hand-over, so it is released only if wrapping
	 * fails.
	 */
	public NBiometricEngine getBiometricEngine() {
		HNObjectByReference rhBiometricEngine = new HNObjectByReference();
		NResult.check(NDeviceManagerGetBiometricEngine(getHandle(), rhBiometricEngine));
		HNObject hBiometricEngine = rhBiometricEngine.getValue();
		try {
			NBiometricEngine value = NObject.fromHandle(hBiometricEngine, true, true, NBiometricEngine.class);
			hBiometricEngine = null;
			return value;
		} finally {
			unref(hBiometricEngine);
		}
	}

	public void setBiometricEngine(NBiometricEngine value) {
		NResult.check(NDeviceManagerSetBiometricEngine(getHandle(), toHandle(value)));
	}

	public DeviceCollection getDevices() {
		return devices;
	}

}
