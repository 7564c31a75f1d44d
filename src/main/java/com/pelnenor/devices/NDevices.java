/*
 * Serves the native device-manager API from Java: NATIVE_LIBRARY resolves exported names to stubs
 * of the callbacks in FUNCTIONS. CREATE_EX puts a ManagerRecord behind a handle; INITIALIZE makes
 * it use each fitting plug-in, plugging one with a host block when no manager uses it yet, and
 * that block's six callbacks report devices, updating the PluginState and ManagerRecord lists and
 * firing the managers' listeners. Device calls reach a plug-in through slots of its interface
 * table, given the device pointer. Shared lists change only under the NDevices.class monitor, and
 * plug-in and listener calls run outside it. Device types must be set before Initialize, which
 * connecting requires.
 */
package com.pelnenor.devices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;

import com.pelnenor.biometrics.NBiometricEngine;
import com.pelnenor.devices.impl.NDMInterfaceV1;
import com.pelnenor.devices.impl.jna.NDMHostInterfaceV1Data;
import com.pelnenor.devices.impl.jna.NDMInterfaceV1Data;
import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NCallback;
import com.pelnenor.jna.ptr.BooleanByReference;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NError;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypes;
import com.pelnenor.media.NAudioFormat;
import com.pelnenor.plugins.NPlugin;
import com.pelnenor.plugins.NPluginManager;
import com.pelnenor.sound.NSoundBuffer;
import com.pelnenor.util.NObjectReadOnlyCollection;
import com.pelnenor.util.NPropertyBag;
import com.sun.jna.Function;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import com.sun.jna.SymbolProvider;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The device manager's runtime, in Java. NATIVE_LIBRARY exports its functions to the native
 * bindings of NDeviceManager, NIrisScanner and NMicrophone. It keeps the process-wide plug-in
 * manager, the device managers and the devices that plug-ins give it; it talks to a plug-in only
 * through the plug-in's interface table, and a plug-in to it only through the host block it
 * gets when plugged.
 */
public final class NDevices {

	/**
	 * Each type names its native type, the Java class that wraps it and its base type, giving
	 * NDevice above NCaptureDevice and NBiometricDevice, with camera, microphone, finger and iris
	 * scanner types below those.
	 */
	public static final NType DEVICE_MANAGER_TYPE = NType.get("NDeviceManager", "com.pelnenor.devices.NDeviceManager", null);
	/**
	 * Named without a Java class; it is exported through NDeviceManagerDeviceCallbackTypeOf.
	 */
	public static final NType DEVICE_MANAGER_DEVICE_CALLBACK_TYPE = NType.get("NDeviceManagerDeviceCallback", null, null);
	public static final NType DEVICE_TYPE = NType.get("NDevice", "com.pelnenor.devices.NDevice", null);
	public static final NType CAPTURE_DEVICE_TYPE = NType.get("NCaptureDevice", "com.pelnenor.devices.NCaptureDevice", DEVICE_TYPE);
	public static final NType BIOMETRIC_DEVICE_TYPE = NType.get("NBiometricDevice", "com.pelnenor.devices.NBiometricDevice", DEVICE_TYPE);
	public static final NType F_SCANNER_TYPE = NType.get("NFScanner", "com.pelnenor.devices.NFScanner", BIOMETRIC_DEVICE_TYPE);
	public static final NType IRIS_SCANNER_TYPE = NType.get("NIrisScanner", "com.pelnenor.devices.NIrisScanner", BIOMETRIC_DEVICE_TYPE);
	public static final NType CAMERA_TYPE = NType.get("NCamera", "com.pelnenor.devices.NCamera", CAPTURE_DEVICE_TYPE);
	public static final NType MICROPHONE_TYPE = NType.get("NMicrophone", "com.pelnenor.devices.NMicrophone", CAPTURE_DEVICE_TYPE);

	/**
	 * One plug-in manager for the process; INITIALIZE offers its plug-ins to each manager, and
	 * NDeviceManagerGetPluginManager hands out its handle.
	 */
	private static final NPluginManager PLUGIN_MANAGER = new NPluginManager();

	/**
	 * A device's interface table and its device pointer, as the host calls its slots.
	 */
	public static final class Slots {
		/**
		 * Slot pointers of the plug-in that owns the device; a null slot makes call fail with an
		 * unsupported-function error rather than calling through null.
		 */
		public final NDMInterfaceV1Data table;
		public final Pointer pDevice;

		private Slots(NDMInterfaceV1Data table, Pointer pDevice) {
			this.table = table;
			this.pDevice = pDevice;
		}

		/**
		 * The slot's result goes through NResult.check before the string is read, and the native
		 * string is freed in finally so a failing conversion does not keep it.
		 */
		String getString(Pointer proc) {
			HNStringByReference rhValue = new HNStringByReference();
			NResult.check(call(proc, pDevice, rhValue));
			HNString hValue = rhValue.getValue();
			try {
				return NTypes.toString(hValue);
			} finally {
				NTypes.free(hValue);
			}
		}

		int getInt(Pointer proc) {
			IntByReference rValue = new IntByReference();
			NResult.check(call(proc, pDevice, rValue));
			return rValue.getValue();
		}
	}

	/**
	 * Per-plug-in state shared by every manager that uses it: pHost is the host block handed to
	 * the plug-in while it has users, and devices holds what it reported through ADD_DEVICE.
	 */
	private static final class PluginState {
		final NPlugin plugin;
		final NDMInterfaceV1Data table;
		Pointer pHost;
		/**
		 * Number of managers using the plug-in; changed only under the lock in use() and
		 * release(), and the change to or from zero plugs or unplugs it.
		 */
		int users;
		final List<DeviceRecord> devices = new ArrayList<DeviceRecord>();

		PluginState(NPlugin plugin) {
			this.plugin = plugin;
			// The module's interface is taken as the version-1 table; its slots are the runtime's
			// only way into the plug-in.
			this.table = (NDMInterfaceV1Data) plugin.getModule().getEntry().getInterface();
		}
	}

	/**
	 * One device a plug-in reported; its handle's target is this record, which is how device()
	 * maps a handle back to the plug-in and device pointer.
	 */
	private static final class DeviceRecord {
		final PluginState plugin;
		final Pointer pDevice;
		/**
		 * The type mask the plug-in gave when adding the device; it decides both the handle's type
		 * and which managers list the device.
		 */
		final int deviceType;
		HNObject handle;

		DeviceRecord(PluginState plugin, Pointer pDevice, int deviceType) {
			this.plugin = plugin;
			this.pDevice = pDevice;
			this.deviceType = deviceType;
		}
	}

	/**
	 * State behind one manager handle: deviceTypes filters plug-ins and devices, autoPlug gates
	 * USB refreshes, callbacks holds native listener pointers, and usbReceiver is set only while
	 * USB broadcasts are being received.
	 */
	private static final class ManagerRecord {
		HNObject handle;
		/**
		 * Starts with every NDeviceType flag, so a new manager accepts any plug-in or device
		 * carrying a known type.
		 */
		int deviceTypes = NTypes.getValue(EnumSet.allOf(NDeviceType.class));
		boolean autoPlug = true;
		boolean initialized;
		HNObject hBiometricEngine;
		final List<PluginState> plugins = new ArrayList<PluginState>();
		final List<DeviceRecord> devices = new ArrayList<DeviceRecord>();
		final List<Pointer> callbacks = new ArrayList<Pointer>();
		BroadcastReceiver usbReceiver;
	}

	/**
	 * PLUGINS, MANAGERS and every list in the records change only while holding the NDevices.class
	 * monitor, which the static synchronized methods here also take.
	 */
	private static final Map<NPlugin, PluginState> PLUGINS = new HashMap<NPlugin, PluginState>();
	/**
	 * Every manager created and not yet released; ADD_DEVICE and removeFromManagers scan it.
	 */
	private static final List<ManagerRecord> MANAGERS = new ArrayList<ManagerRecord>();

	private NDevices() {
	}

	public static NCore.NativeTypeOf typeOf(NType type) {
		// Adapts a TypeOf to NCore.NativeTypeOf by method reference, so the device classes can
		// register their native type with NTypeMap.
		return new TypeOf(type)::invoke;
	}

	/**
	 * Calls a slot of a plug-in's table as a native function.
	 */
	static int call(Pointer proc, Object... args) {
		// A null slot means the plug-in lacks the function; the error is recorded as the last
		// error and its code returned instead.
		if (proc == null) {
			return NError.setLast(new UnsupportedOperationException("The plug-in does not have this function"));
		}
		// JNA calls the slot as a native function returning int, passing args in order.
		return Function.getFunction(proc).invokeInt(args);
	}

	private static DeviceRecord device(HNObject hDevice) {
		if (hDevice == null) {
			throw new NullPointerException("hDevice");
		}
		// NObject.getTarget gives the Java object the handle was created for; a handle made for
		// anything but a DeviceRecord is rejected.
		Object target = NObject.getTarget(hDevice);
		if (!(target instanceof DeviceRecord)) {
			throw new IllegalArgumentException("Not a device handle");
		}
		return (DeviceRecord) target;
	}

	private static ManagerRecord manager(HNObject handle) {
		if (handle == null) {
			throw new NullPointerException("handle");
		}
		Object target = NObject.getTarget(handle);
		if (!(target instanceof ManagerRecord)) {
			throw new IllegalArgumentException("Not a device manager handle");
		}
		return (ManagerRecord) target;
	}

	/**
	 * Returns one state per NPlugin, creating it on first use, so the use count and device list
	 * are shared across managers.
	 */
	private static synchronized PluginState plugin(HNObject hPlugin) {
		NPlugin plugin = NObject.fromHandle(hPlugin, false, false, NPlugin.class);
		if (plugin == null) {
			throw new NullPointerException("hPlugin");
		}
		PluginState state = PLUGINS.get(plugin);
		if (state == null) {
			state = new PluginState(plugin);
			PLUGINS.put(plugin, state);
		}
		return state;
	}

	/**
	 * The table and device pointer behind a device, for a host that calls its slots.
	 */
	public static Slots getSlots(NDevice device) {
		// A new Slots on every call, holding the record's table and device pointer.
		DeviceRecord record = device(device.getHandle());
		return new Slots(record.plugin.table, record.pDevice);
	}

	/**
	 * A device with several flags takes the first match in iris, finger, microphone, camera order:
	 * 0x09 (camera and iris) becomes IRIS_SCANNER_TYPE, and 0 falls to DEVICE_TYPE.
	 */
	private static NType typeOfDevice(int deviceType) {
		EnumSet<NDeviceType> types = NDeviceType.getSet(deviceType);
		if (types.contains(NDeviceType.IRIS_SCANNER)) {
			return IRIS_SCANNER_TYPE;
		} else if (types.contains(NDeviceType.FINGER_SCANNER)) {
			return F_SCANNER_TYPE;
		} else if (types.contains(NDeviceType.MICROPHONE)) {
			return MICROPHONE_TYPE;
		} else if (types.contains(NDeviceType.CAMERA)) {
			return CAMERA_TYPE;
		}
		return DEVICE_TYPE;
	}

	private static void fire(ManagerRecord manager, NObjectReadOnlyCollection.Action action, DeviceRecord device) {
		List<Pointer> callbacks;
		synchronized (NDevices.class) {
			// Listeners are copied under the lock and called without it, so a listener that adds
			// or removes listeners does not change this iteration.
			callbacks = new ArrayList<Pointer>(manager.callbacks);
		}
		for (Pointer callback : callbacks) {
			// Each listener gets the manager handle, the action's ordinal and the device handle,
			// and its result goes through NResult.check.
			NResult.check(Function.getFunction(callback).invokeInt(new Object[] {manager.handle, action.ordinal(), device.handle}));
		}
	}

	private static void addToManager(ManagerRecord manager, DeviceRecord device) {
		synchronized (NDevices.class) {
			// Devices sharing no type bit with the manager are skipped, as are ones already
			// listed, which keeps a device reached both through ADD_DEVICE and use() from being
			// listed twice.
			if ((manager.deviceTypes & device.deviceType) == 0 || manager.devices.contains(device)) {
				return;
			}
			manager.devices.add(device);
		}
		// ADD fires outside the lock and only when the device was actually added.
		fire(manager, NObjectReadOnlyCollection.Action.ADD, device);
	}

	private static void removeFromManagers(DeviceRecord device) {
		List<ManagerRecord> managers;
		synchronized (NDevices.class) {
			// Snapshot of MANAGERS so the remove events run without the lock; each removal is
			// still made under it.
			managers = new ArrayList<ManagerRecord>(MANAGERS);
		}
		for (ManagerRecord manager : managers) {
			boolean removed;
			synchronized (NDevices.class) {
				removed = manager.devices.remove(device);
			}
			if (removed) {
				fire(manager, NObjectReadOnlyCollection.Action.REMOVE, device);
			}
		}
	}

	/**
	 * The host block pointer identifies the plug-in: the host callbacks get back as context the
	 * block given at plug time, and a null or unknown pointer is an error.
	 */
	private static synchronized PluginState pluginOfHost(Pointer pHost) {
		for (PluginState state : PLUGINS.values()) {
			if (pHost != null && pHost.equals(state.pHost)) {
				return state;
			}
		}
		throw new IllegalArgumentException("Unknown host context");
	}

	/**
	 * Devices are matched by native pointer within the one plug-in; null means that plug-in has no
	 * such record.
	 */
	private static synchronized DeviceRecord find(PluginState plugin, Pointer pDevice) {
		for (DeviceRecord record : plugin.devices) {
			if (record.pDevice.equals(pDevice)) {
				return record;
			}
		}
		return null;
	}

	// Host callbacks that the plug-ins call through their host block

	private static final NDMHostInterfaceV1Data.NDMHostInterfaceV1IsDriverLoaded IS_DRIVER_LOADED = new NDMHostInterfaceV1Data.NDMHostInterfaceV1IsDriverLoaded() {
		// Every driver is reported as not loaded, with success.
		public int invoke(HNString driverName, BooleanByReference isLoaded) {
			isLoaded.setValue(false);
			return 0;
		}
	};

	private static final NDMHostInterfaceV1Data.NDMHostInterfaceV1AddDevice ADD_DEVICE = new NDMHostInterfaceV1Data.NDMHostInterfaceV1AddDevice() {
		// The type is asked of the plug-in before any record exists, so a failing type query adds
		// nothing.
		public int invoke(Pointer context, Pointer device, Pointer info) {
			try {
				PluginState plugin = pluginOfHost(context);
				IntByReference rType = new IntByReference();
				NResult.check(call(plugin.table.pGetDeviceTypeProc, device, rType));
				DeviceRecord record = new DeviceRecord(plugin, device, rType.getValue());
				// The handle's type comes from the device's flags and its target is the record, so
				// device() can later find it.
				record.handle = NObject.createHandle(record, typeOfDevice(record.deviceType), null);
				List<ManagerRecord> managers = new ArrayList<ManagerRecord>();
				// The record joins the plug-in's list and the managers using the plug-in are
				// collected in one locked step; the adds and their events then run unlocked.
				synchronized (NDevices.class) {
					plugin.devices.add(record);
					for (ManagerRecord manager : MANAGERS) {
						if (manager.plugins.contains(plugin)) {
							managers.add(manager);
						}
					}
				}
				for (ManagerRecord manager : managers) {
					addToManager(manager, record);
				}
				return 0;
			} catch (Throwable th) {
				// Any exception becomes the last error and its code, so the plug-in receives an
				// error code rather than an exception.
				return NResult.setLastError(th);
			}
		}
	};

	private static final NDMHostInterfaceV1Data.NDMHostInterfaceV1LoseDevice LOSE_DEVICE = new NDMHostInterfaceV1Data.NDMHostInterfaceV1LoseDevice() {
		public int invoke(Pointer context, Pointer device, Pointer info) {
			try {
				// A lost device leaves every manager's list but keeps its place in the plug-in's
				// list and its handle, so a later use() lists it again; REMOVE_DEVICE drops it for
				// good.
				DeviceRecord record = find(pluginOfHost(context), device);
				if (record != null) {
					removeFromManagers(record);
				}
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private static final NDMHostInterfaceV1Data.NDMHostInterfaceV1RemoveDevice REMOVE_DEVICE = new NDMHostInterfaceV1Data.NDMHostInterfaceV1RemoveDevice() {
		public int invoke(Pointer context, Pointer device, Pointer info) {
			try {
				PluginState plugin = pluginOfHost(context);
				DeviceRecord record = find(plugin, device);
				if (record != null) {
					// Managers and their listeners are told first, while the handle is still held;
					// then the record leaves the plug-in and its handle reference is dropped.
					removeFromManagers(record);
					synchronized (NDevices.class) {
						plugin.devices.remove(record);
					}
					NObject.unref(record.handle);
				}
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private static final NDMHostInterfaceV1Data.NDMHostInterfaceV1DevicePropertyChanged DEVICE_PROPERTY_CHANGED = new NDMHostInterfaceV1Data.NDMHostInterfaceV1DevicePropertyChanged() {
		public int invoke(Pointer context, Pointer device, HNString propertyName, Pointer value) {
			return 0;
		}
	};

	private static final NDMHostInterfaceV1Data.NDMHostInterfaceV1IsDevicePresent IS_DEVICE_PRESENT = new NDMHostInterfaceV1Data.NDMHostInterfaceV1IsDevicePresent() {
		public int invoke(HNString driverName, HNString deviceType, HNString deviceName, BooleanByReference isPresent) {
			// Every device is reported as absent, with success.
			isPresent.setValue(false);
			return 0;
		}
	};

	private static Pointer newHostBlock() {
		// Six pointer slots (48 bytes with 8-byte pointers); slot i holds the i-th callback below,
		// and this order is the layout the plug-in reads, so reordering shifts every callback.
		Pointer p = NTypes.alloc(6L * Native.POINTER_SIZE);
		Object[] callbacks = {IS_DRIVER_LOADED, ADD_DEVICE, LOSE_DEVICE, REMOVE_DEVICE, DEVICE_PROPERTY_CHANGED, IS_DEVICE_PRESENT};
		for (int i = 0; i < callbacks.length; i++) {
			// The callbacks live in static fields, so JNA keeps their native stubs valid while
			// plug-ins hold the block.
			p.setPointer((long) i * Native.POINTER_SIZE, NTypes.getPointerForCallback((NCallback) callbacks[i]));
		}
		return p;
	}

	private static String pluginDirectory() {
		// The app's native library directory when NCore has an Android context, else null; plug
		// receives it as the plug-in's directory.
		return NCore.getContext() == null ? null : NCore.getContext().getApplicationInfo().nativeLibraryDir;
	}

	/**
	 * Lets the manager use a plug-in whose supported device types meet its own, plugging it first
	 * when no manager uses it yet; the plug-in's devices join the manager's list.
	 */
	private static void use(ManagerRecord manager, PluginState plugin) {
		// A plug-in sharing no device type with the manager is neither plugged nor counted.
		IntByReference rTypes = new IntByReference();
		NResult.check(call(plugin.table.pGetSupportedDeviceTypesProc, rTypes));
		if ((rTypes.getValue() & manager.deviceTypes) == 0) {
			return;
		}
		synchronized (NDevices.class) {
			// The first user gets a fresh host block; later users share it.
			if (plugin.users == 0) {
				plugin.pHost = newHostBlock();
			}
			plugin.users++;
			// Listed before plug runs, so devices the plug-in adds during plug reach this manager
			// through ADD_DEVICE.
			manager.plugins.add(plugin);
		}
		if (plugin.users == 1) {
			try {
				// Plugging runs outside the lock, since the plug-in may call back into host
				// functions that take it.
				plugin.plugin.getModule().getEntry().plug(plugin.pHost, pluginDirectory());
			} catch (RuntimeException e) {
				// On failure the manager's use is undone before the exception goes on.
				release(manager, plugin);
				throw e;
			}
		}
		List<DeviceRecord> devices;
		synchronized (NDevices.class) {
			// Devices the plug-in already had, e.g. from another manager's plug, are added now;
			// ones reported during plug are skipped as duplicates by addToManager.
			devices = new ArrayList<DeviceRecord>(plugin.devices);
		}
		for (DeviceRecord device : devices) {
			addToManager(manager, device);
		}
	}

	/**
	 * The manager stops using the plug-in; the last user unplugs it.
	 */
	private static void release(ManagerRecord manager, PluginState plugin) {
		boolean unplug;
		synchronized (NDevices.class) {
			manager.plugins.remove(plugin);
			// Only the drop to zero users unplugs: two managers sharing a plug-in keep it plugged
			// until both release it.
			unplug = --plugin.users == 0;
		}
		if (unplug) {
			try {
				plugin.plugin.getModule().getEntry().unplug();
			} finally {
				synchronized (NDevices.class) {
					for (DeviceRecord record : plugin.devices) {
						NObject.unref(record.handle);
					}
					plugin.devices.clear();
					NTypes.free(plugin.pHost);
					plugin.pHost = null;
				}
			}
		}
	}

	/**
	 * While the manager is initialized, a USB device attached or detached makes each plug-in that
	 * it uses update its device list, if the manager's auto-plug is on.
	 */
	private static BroadcastReceiver listenForUsb(final ManagerRecord manager) {
		// Without an Android context there is no USB listening and usbReceiver stays null.
		if (NCore.getContext() == null) {
			return null;
		}
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// autoPlug is read at each broadcast, so SET_AUTO_PLUG takes effect without
				// registering again.
				if (!manager.autoPlug) {
					return;
				}
				List<PluginState> plugins;
				synchronized (NDevices.class) {
					plugins = new ArrayList<PluginState>(manager.plugins);
				}
				for (PluginState plugin : plugins) {
					// Each plug-in the manager uses is asked to update its device list through its
					// table slot.
					NResult.check(call(plugin.table.pUpdateDeviceListProc));
				}
			}
		};
		IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		NCore.getContext().registerReceiver(receiver, filter);
		return receiver;
	}

	/**
	 * Runs as the manager handle's cleanup given to createHandle in CREATE_EX: it stops USB
	 * listening, drops the manager from MANAGERS and its device list, releases its plug-ins, then
	 * its engine reference.
	 */
	private static void releaseManager(ManagerRecord manager) {
		if (manager.usbReceiver != null) {
			// Unregistered first, so no USB refresh runs against plug-ins being released.
			NCore.getContext().unregisterReceiver(manager.usbReceiver);
		}
		synchronized (NDevices.class) {
			MANAGERS.remove(manager);
			manager.devices.clear();
		}
		// Iterates a copy because release removes the plug-in from manager.plugins.
		for (PluginState plugin : new ArrayList<PluginState>(manager.plugins)) {
			release(manager, plugin);
		}
		NObject.unref(manager.hBiometricEngine);
	}

	private static int connect(ManagerRecord manager, PluginState plugin, HNObject hParameters, HNObjectByReference rhDevice) {
		// Connecting needs Initialize first, and the plug-in must be one this manager uses, which
		// also means it is plugged.
		if (!manager.initialized) {
			throw new IllegalStateException("Device manager is not initialized");
		}
		if (!manager.plugins.contains(plugin)) {
			throw new IllegalArgumentException("Plug-in " + plugin.plugin.getName() + " is not used by this device manager");
		}
		PointerByReference rpDevice = new PointerByReference();
		// The plug-in gets the parameters, an out pointer and the manager handle's pointer as
		// context; DISCONNECT_FROM_DEVICE passes the same context.
		int result = call(plugin.table.pConnectToDevice, hParameters, rpDevice, manager.handle.getPointer());
		// A negative result is passed back unchanged, with rhDevice left unset.
		if (result < 0) {
			return result;
		}
		// The plug-in must have reported the device through ADD_DEVICE by the time the call
		// returns; it is found by pointer in the plug-in's list.
		DeviceRecord record = rpDevice.getValue() == null ? null : find(plugin, rpDevice.getValue());
		if (record == null) {
			throw new IllegalStateException("Plug-in " + plugin.plugin.getName() + " did not add the connected device");
		}
		// The caller receives its own reference to the handle.
		NObject.ref(record.handle);
		rhDevice.setValue(record.handle);
		return 0;
	}

	// Functions exported through NATIVE_LIBRARY

	private interface TypeOfProc extends NCallback {
		int invoke(HNObjectByReference rhValue);
	}
	private static final class TypeOf implements TypeOfProc {
		private final NType type;

		TypeOf(NType type) {
			this.type = type;
		}

		/**
		 * The native caller receives type.newReference(); a failure becomes the last error and its
		 * code.
		 */
		public int invoke(HNObjectByReference rhValue) {
			try {
				rhValue.setValue(type.newReference());
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	}

	private interface GetPluginManagerProc extends NCallback {
		int invoke(HNObjectByReference rhValue);
	}
	private static final GetPluginManagerProc GET_PLUGIN_MANAGER = new GetPluginManagerProc() {
		public int invoke(HNObjectByReference rhValue) {
			try {
				// Referenced before being handed out, so the caller owns one reference and
				// PLUGIN_MANAGER keeps its own.
				NObject.ref(PLUGIN_MANAGER.getHandle());
				rhValue.setValue(PLUGIN_MANAGER.getHandle());
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface IsConnectToDeviceSupportedProc extends NCallback {
		int invoke(HNObject hPlugin, BooleanByReference rValue);
	}
	private static final IsConnectToDeviceSupportedProc IS_CONNECT_TO_DEVICE_SUPPORTED = new IsConnectToDeviceSupportedProc() {
		public int invoke(HNObject hPlugin, BooleanByReference rValue) {
			try {
				// Forwards to the plug-in's slot, finding or creating its PluginState; a missing
				// slot yields the unsupported-function error from call.
				return call(plugin(hPlugin).table.pIsConnectToDeviceSupported, rValue);
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface GetConnectToDeviceParametersProc extends NCallback {
		int invoke(HNObject hPlugin, PointerByReference rParametersArray, IntByReference rParameterCount);
	}
	private static final GetConnectToDeviceParametersProc GET_CONNECT_TO_DEVICE_PARAMETERS = new GetConnectToDeviceParametersProc() {
		public int invoke(HNObject hPlugin, PointerByReference rParametersArray, IntByReference rParameterCount) {
			try {
				return call(plugin(hPlugin).table.pGetConnectToDeviceParameters, rParametersArray, rParameterCount);
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface CreateExProc extends NCallback {
		int invoke(HNObjectByReference rhValue);
	}
	private static final CreateExProc CREATE_EX = new CreateExProc() {
		public int invoke(HNObjectByReference rhValue) {
			try {
				// The record is the handle's target and releaseManager its cleanup, so the
				// manager's plug-ins, listeners and engine are released with the handle.
				final ManagerRecord manager = new ManagerRecord();
				manager.handle = NObject.createHandle(manager, DEVICE_MANAGER_TYPE, new Runnable() {
					public void run() {
						releaseManager(manager);
					}
				});
				synchronized (NDevices.class) {
					// Listed at once, though it uses no plug-in until Initialize.
					MANAGERS.add(manager);
				}
				rhValue.setValue(manager.handle);
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface HandleProc extends NCallback {
		int invoke(HNObject handle);
	}
	private static final HandleProc INITIALIZE = new HandleProc() {
		public int invoke(HNObject handle) {
			try {
				ManagerRecord manager = manager(handle);
				// A second Initialize is an error; setting the flag first makes SET_DEVICE_TYPES
				// refuse changes from here on.
				if (manager.initialized) {
					throw new IllegalStateException("Device manager is already initialized");
				}
				manager.initialized = true;
				// Each plug-in of the process's plug-in manager is offered to this manager; use()
				// skips those sharing no device type with it.
				for (NPlugin plugin : PLUGIN_MANAGER.getPlugins().toList()) {
					use(manager, plugin(plugin.getHandle()));
				}
				// USB listening starts once the plug-ins are in use, so each refresh covers all of
				// them.
				manager.usbReceiver = listenForUsb(manager);
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface ConnectToDeviceProc extends NCallback {
		int invoke(HNObject handle, HNObject hPlugin, HNObject hParameters, HNObjectByReference rhDevice);
	}
	private static final ConnectToDeviceProc CONNECT_TO_DEVICE = new ConnectToDeviceProc() {
		public int invoke(HNObject handle, HNObject hPlugin, HNObject hParameters, HNObjectByReference rhDevice) {
			try {
				return connect(manager(handle), plugin(hPlugin), hParameters, rhDevice);
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface ConnectToDeviceWithStringProc extends NCallback {
		int invoke(HNObject handle, HNString plugin, HNString parameters, HNObjectByReference rhDevice);
	}
	private static final ConnectToDeviceWithStringProc CONNECT_TO_DEVICE_WITH_STRING = new ConnectToDeviceWithStringProc() {
		public int invoke(HNObject handle, HNString plugin, HNString parameters, HNObjectByReference rhDevice) {
			try {
				// The plug-in is chosen by name among PLUGIN_MANAGER's plug-ins, and the parameter
				// string is parsed into a temporary property bag.
				String name = NTypes.toString(plugin);
				NPlugin value = PLUGIN_MANAGER.getPlugins().get(name);
				if (value == null) {
					throw new IllegalArgumentException("Plug-in " + name + " is not found");
				}
				NPropertyBag bag = NPropertyBag.parse(NTypes.toString(parameters));
				try {
					return connect(manager(handle), plugin(value.getHandle()), bag.getHandle(), rhDevice);
				} finally {
					// The bag is disposed whether or not connect succeeds.
					bag.dispose();
				}
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface HandleObjectProc extends NCallback {
		int invoke(HNObject handle, HNObject hValue);
	}
	private static final HandleObjectProc DISCONNECT_FROM_DEVICE = new HandleObjectProc() {
		public int invoke(HNObject handle, HNObject hDevice) {
			try {
				ManagerRecord manager = manager(handle);
				DeviceRecord device = device(hDevice);
				// Forwards with the same manager-handle context used when connecting; this call
				// itself changes no device list.
				return call(device.plugin.table.pDisconnectFromDevice, device.pDevice, manager.handle.getPointer());
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface GetBooleanProc extends NCallback {
		int invoke(HNObject handle, BooleanByReference rValue);
	}
	private static final GetBooleanProc IS_INITIALIZED = new GetBooleanProc() {
		public int invoke(HNObject handle, BooleanByReference rValue) {
			try {
				rValue.setValue(manager(handle).initialized);
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};
	private static final GetBooleanProc GET_AUTO_PLUG = new GetBooleanProc() {
		public int invoke(HNObject handle, BooleanByReference rValue) {
			try {
				rValue.setValue(manager(handle).autoPlug);
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface SetBooleanProc extends NCallback {
		int invoke(HNObject handle, boolean value);
	}
	private static final SetBooleanProc SET_AUTO_PLUG = new SetBooleanProc() {
		public int invoke(HNObject handle, boolean value) {
			try {
				manager(handle).autoPlug = value;
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface GetIntProc extends NCallback {
		int invoke(HNObject handle, IntByReference rValue);
	}
	private static final GetIntProc GET_DEVICE_TYPES = new GetIntProc() {
		public int invoke(HNObject handle, IntByReference rValue) {
			try {
				rValue.setValue(manager(handle).deviceTypes);
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};
	private static final GetIntProc GET_DEVICE_COUNT = new GetIntProc() {
		public int invoke(HNObject handle, IntByReference rValue) {
			try {
				ManagerRecord manager = manager(handle);
				synchronized (NDevices.class) {
					// Read under the lock, as device reports can change the list concurrently.
					rValue.setValue(manager.devices.size());
				}
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface SetIntProc extends NCallback {
		int invoke(HNObject handle, int value);
	}
	private static final SetIntProc SET_DEVICE_TYPES = new SetIntProc() {
		public int invoke(HNObject handle, int value) {
			try {
				ManagerRecord manager = manager(handle);
				// Device types are fixed at Initialize, since use() and addToManager already
				// filtered plug-ins and devices by the old value.
				if (manager.initialized) {
					throw new IllegalStateException("Device types can not be changed after initialization");
				}
				manager.deviceTypes = value;
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface GetObjectProc extends NCallback {
		int invoke(HNObject handle, HNObjectByReference rhValue);
	}
	private static final GetObjectProc GET_BIOMETRIC_ENGINE = new GetObjectProc() {
		public int invoke(HNObject handle, HNObjectByReference rhValue) {
			try {
				// The caller gets its own reference to the stored engine handle.
				HNObject hValue = manager(handle).hBiometricEngine;
				NObject.ref(hValue);
				rhValue.setValue(hValue);
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private static final HandleObjectProc SET_BIOMETRIC_ENGINE = new HandleObjectProc() {
		public int invoke(HNObject handle, HNObject hValue) {
			try {
				ManagerRecord manager = manager(handle);
				// A null value clears the engine; anything else must wrap as an NBiometricEngine.
				if (hValue != null && !(NObject.fromHandle(hValue, false, false, NObject.class) instanceof NBiometricEngine)) {
					throw new IllegalArgumentException("Not a biometric engine");
				}
				// The new handle is referenced before the old one is released, so setting the
				// engine already set never drops its count to zero in between.
				NObject.ref(hValue);
				HNObject old = manager.hBiometricEngine;
				manager.hBiometricEngine = hValue;
				NObject.unref(old);
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface GetDeviceProc extends NCallback {
		int invoke(HNObject handle, int index, HNObjectByReference rhValue);
	}
	private static final GetDeviceProc GET_DEVICE = new GetDeviceProc() {
		public int invoke(HNObject handle, int index, HNObjectByReference rhValue) {
			try {
				ManagerRecord manager = manager(handle);
				HNObject hDevice;
				synchronized (NDevices.class) {
					// An index outside 0 to count-1 throws from List.get and comes back as an
					// error code; the reference is taken while the device is still listed.
					hDevice = manager.devices.get(index).handle;
					NObject.ref(hDevice);
				}
				rhValue.setValue(hDevice);
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface GetDevicesProc extends NCallback {
		int invoke(HNObject handle, PointerByReference rDeviceArray, IntByReference rDeviceCount);
	}
	private static final GetDevicesProc GET_DEVICES = new GetDevicesProc() {
		public int invoke(HNObject handle, PointerByReference rDeviceArray, IntByReference rDeviceCount) {
			try {
				ManagerRecord manager = manager(handle);
				synchronized (NDevices.class) {
					int count = manager.devices.size();
					// One pointer per device; the caller gets the array and one reference to each
					// handle, e.g. three devices give a 24-byte array with 8-byte pointers and
					// three new references.
					Pointer array = NTypes.alloc((long) count * Native.POINTER_SIZE);
					for (int i = 0; i < count; i++) {
						HNObject hDevice = manager.devices.get(i).handle;
						NObject.ref(hDevice);
						array.setPointer((long) i * Native.POINTER_SIZE, hDevice.getPointer());
					}
					rDeviceArray.setValue(array);
					rDeviceCount.setValue(count);
				}
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface GetDeviceByIdProc extends NCallback {
		int invoke(HNObject handle, HNString id, HNObjectByReference rhValue);
	}
	private static final GetDeviceByIdProc GET_DEVICE_BY_ID = new GetDeviceByIdProc() {
		public int invoke(HNObject handle, HNString id, HNObjectByReference rhValue) {
			try {
				// A null id is an error; the list is copied so each device's id can be asked of
				// its plug-in without holding the lock.
				String value = NTypes.toString(id);
				if (value == null) {
					throw new NullPointerException("id");
				}
				List<DeviceRecord> devices;
				synchronized (NDevices.class) {
					devices = new ArrayList<DeviceRecord>(manager(handle).devices);
				}
				// Cleared first, so no match returns success with a null handle.
				rhValue.setValue(null);
				for (DeviceRecord device : devices) {
					// The first device whose id is exactly equal (case-sensitive) wins and gets a
					// reference for the caller.
					if (value.equals(new Slots(device.plugin.table, device.pDevice).getString(device.plugin.table.pGetDeviceIdProc))) {
						NObject.ref(device.handle);
						rhValue.setValue(device.handle);
						break;
					}
				}
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface CollectionChangedProc extends NCallback {
		int invoke(HNObject hObject, HNCallback hCallback);
	}
	private static final CollectionChangedProc ADD_DEVICES_COLLECTION_CHANGED = new CollectionChangedProc() {
		public int invoke(HNObject hObject, HNCallback hCallback) {
			try {
				ManagerRecord manager = manager(hObject);
				synchronized (NDevices.class) {
					// Listeners are kept by native pointer in a list: adding one twice makes it
					// fire twice, and each remove drops one copy.
					manager.callbacks.add(hCallback.getPointer());
				}
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};
	private static final CollectionChangedProc REMOVE_DEVICES_COLLECTION_CHANGED = new CollectionChangedProc() {
		public int invoke(HNObject hObject, HNCallback hCallback) {
			try {
				ManagerRecord manager = manager(hObject);
				synchronized (NDevices.class) {
					manager.callbacks.remove(hCallback.getPointer());
				}
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface GetSupportedPositionsProc extends NCallback {
		int invoke(HNObject handle, Pointer positions, int positionsLength);
	}
	private static final GetSupportedPositionsProc IRIS_SCANNER_GET_SUPPORTED_POSITIONS = new GetSupportedPositionsProc() {
		public int invoke(HNObject handle, Pointer positions, int positionsLength) {
			try {
				DeviceRecord device = device(handle);
				// Forwards the caller's buffer and its length to the plug-in's iris scanner slot
				// along with the device pointer.
				return call(device.plugin.table.pGetIrisScannerSupportedPositionsProc, device.pDevice, positions, positionsLength);
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private static final NDMInterfaceV1.NDMIsCaptureDeviceCapturingChangedProc CAPTURING_CHANGED = new NDMInterfaceV1.NDMIsCaptureDeviceCapturingChangedProc() {
		// Capturing-state changes are accepted with success and not acted on.
		public int invoke(Pointer pDevice, Pointer pParam) {
			return 0;
		}
	};

	/**
	 * A sample is taken from a capturing device: capturing is started first when it is not.
	 */
	private static int getSoundSample(DeviceRecord device, HNObjectByReference rhSoundBuffer) {
		// The device handle's pointer is the context passed to all three slots.
		Pointer pParam = device.handle.getPointer();
		BooleanByReference rIsCapturing = new BooleanByReference();
		int result = call(device.plugin.table.pIsCaptureDeviceCapturingProc, device.pDevice, rIsCapturing, pParam);
		// Capturing starts only when the query succeeded and reported it off; a negative result
		// from either step is returned before any sample is read.
		if (result >= 0 && !rIsCapturing.getValue()) {
			result = call(device.plugin.table.pStartCaptureDeviceCapturingProc, device.pDevice, CAPTURING_CHANGED, pParam);
		}
		return result < 0 ? result : call(device.plugin.table.pGetMicrophoneSoundSample, device.pDevice, rhSoundBuffer, pParam);
	}

	private static final GetObjectProc MICROPHONE_GET_SOUND_SAMPLE = new GetObjectProc() {
		public int invoke(HNObject handle, HNObjectByReference rhSoundBuffer) {
			try {
				return getSoundSample(device(handle), rhSoundBuffer);
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface GetSoundSampleExProc extends NCallback {
		int invoke(HNObject handle, LongByReference rTimeStamp, LongByReference rDuration, HNObjectByReference rhSoundBuffer);
	}
	private static final GetSoundSampleExProc MICROPHONE_GET_SOUND_SAMPLE_EX = new GetSoundSampleExProc() {
		public int invoke(HNObject handle, LongByReference rTimeStamp, LongByReference rDuration, HNObjectByReference rhSoundBuffer) {
			try {
				// Taken before the sample is read, in 100-nanosecond units since 1970
				// (milliseconds times 10,000).
				long timeStamp = System.currentTimeMillis() * 10000;
				int result = getSoundSample(device(handle), rhSoundBuffer);
				if (result >= 0) {
					// The format and byte size come from the buffer the plug-in returned.
					NSoundBuffer soundBuffer = NObject.fromHandle(rhSoundBuffer.getValue(), false, false, NSoundBuffer.class);
					NAudioFormat format = soundBuffer.getFormat();
					// Byte rate of the buffer's format: 44,100 Hz, one channel and 16 bits give
					// 88,200 bytes per second.
					long bytesPerSecond = (long) format.getSampleRate() * format.getChannelCount() * format.getBitsPerChannel() / 8;
					rTimeStamp.setValue(timeStamp);
					// Duration in 100-nanosecond units: 8,820 bytes at 88,200 bytes per second
					// give 8,820 times 10,000,000 / 88,200 = 1,000,000, or 0.1 s; a zero byte rate
					// gives 0 instead of dividing by zero.
					rDuration.setValue(bytesPerSecond == 0 ? 0 : soundBuffer.getBuffer().getSize() * 10000000L / bytesPerSecond);
				}
				return result;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	/**
	 * Exported name to Java callback; the static block below fills it before NATIVE_LIBRARY is
	 * built, since static initializers run in text order.
	 */
	private static final Map<String, NCallback> FUNCTIONS = new HashMap<String, NCallback>();

	static {
		FUNCTIONS.put("NDeviceManagerTypeOf", new TypeOf(DEVICE_MANAGER_TYPE));
		FUNCTIONS.put("NDeviceManagerDeviceCallbackTypeOf", new TypeOf(DEVICE_MANAGER_DEVICE_CALLBACK_TYPE));
		FUNCTIONS.put("NIrisScannerTypeOf", new TypeOf(IRIS_SCANNER_TYPE));
		FUNCTIONS.put("NMicrophoneTypeOf", new TypeOf(MICROPHONE_TYPE));
		FUNCTIONS.put("NDeviceManagerGetPluginManager", GET_PLUGIN_MANAGER);
		FUNCTIONS.put("NDeviceManagerIsConnectToDeviceSupported", IS_CONNECT_TO_DEVICE_SUPPORTED);
		FUNCTIONS.put("NDeviceManagerGetConnectToDeviceParameters", GET_CONNECT_TO_DEVICE_PARAMETERS);
		FUNCTIONS.put("NDeviceManagerCreateEx", CREATE_EX);
		FUNCTIONS.put("NDeviceManagerInitialize", INITIALIZE);
		FUNCTIONS.put("NDeviceManagerConnectToDevice", CONNECT_TO_DEVICE);
		FUNCTIONS.put("NDeviceManagerConnectToDeviceWithStringN", CONNECT_TO_DEVICE_WITH_STRING);
		FUNCTIONS.put("NDeviceManagerDisconnectFromDevice", DISCONNECT_FROM_DEVICE);
		FUNCTIONS.put("NDeviceManagerIsInitialized", IS_INITIALIZED);
		FUNCTIONS.put("NDeviceManagerGetDeviceTypes", GET_DEVICE_TYPES);
		FUNCTIONS.put("NDeviceManagerSetDeviceTypes", SET_DEVICE_TYPES);
		FUNCTIONS.put("NDeviceManagerGetAutoPlug", GET_AUTO_PLUG);
		FUNCTIONS.put("NDeviceManagerSetAutoPlug", SET_AUTO_PLUG);
		FUNCTIONS.put("NDeviceManagerGetBiometricEngine", GET_BIOMETRIC_ENGINE);
		FUNCTIONS.put("NDeviceManagerSetBiometricEngine", SET_BIOMETRIC_ENGINE);
		FUNCTIONS.put("NDeviceManagerGetDeviceCount", GET_DEVICE_COUNT);
		FUNCTIONS.put("NDeviceManagerGetDevice", GET_DEVICE);
		FUNCTIONS.put("NDeviceManagerGetDevices", GET_DEVICES);
		FUNCTIONS.put("NDeviceManagerGetDeviceByIdN", GET_DEVICE_BY_ID);
		FUNCTIONS.put("NDeviceManagerAddDevicesCollectionChanged", ADD_DEVICES_COLLECTION_CHANGED);
		FUNCTIONS.put("NDeviceManagerRemoveDevicesCollectionChanged", REMOVE_DEVICES_COLLECTION_CHANGED);
		FUNCTIONS.put("NIrisScannerGetSupportedPositions", IRIS_SCANNER_GET_SUPPORTED_POSITIONS);
		FUNCTIONS.put("NMicrophoneGetSoundSample", MICROPHONE_GET_SOUND_SAMPLE);
		FUNCTIONS.put("NMicrophoneGetSoundSampleEx", MICROPHONE_GET_SOUND_SAMPLE_EX);
	}

	/**
	 * The process itself, with the runtime's functions in place of the native manager library's:
	 * each exported name maps to its Java callback; other names go to the process's own symbols.
	 */
	public static final NativeLibrary NATIVE_LIBRARY = NativeLibrary.getProcess(Collections.singletonMap(Library.OPTION_SYMBOL_PROVIDER, new SymbolProvider() {
		// A name found in FUNCTIONS resolves to the native stub of its callback; any other name is
		// looked up in the process through the parent provider.
		public long getSymbolAddress(long handle, String name, SymbolProvider parent) {
			NCallback function = FUNCTIONS.get(name);
			if (function != null) {
				return Pointer.nativeValue(NTypes.getPointerForCallback(function));
			}
			return parent.getSymbolAddress(handle, name, null);
		}
	}));

}
