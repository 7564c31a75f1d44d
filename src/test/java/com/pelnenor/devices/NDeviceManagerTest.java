/*
 * Tests how NDeviceManager registers plugins, sets up its engine and device types, auto-plugs USB
 * scanners, connects and disconnects devices from parameters, reports connect errors, and what
 * happens to devices when managers are disposed. Before every test, setUp attaches a paired
 * Bluetooth scanner at MAC 00:11:22:33:44:55 and then builds a fresh manager, and tearDown
 * disposes it. The tests call setDeviceTypes before initialize, because calling it afterwards
 * throws. The events helper records collection changes as "ACTION id" strings, so a test can check
 * the exact order of adds and removes.
 */
package com.pelnenor.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbDevice;
import android.os.Looper;

import com.pelnenor.beans.NParameterDescriptor;
import com.pelnenor.biometrics.NBiometricEngine;
import com.jalvarel.fingerprint.NXTSensor.SimulatedNxtSensor;
import com.pelnenor.devices.impl.NDMModuleV1Impl;
import com.pelnenor.devices.standin.UsbHost;
import com.pelnenor.lang.NAttribute;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NModule;
import com.pelnenor.plugins.NPlugin;
import com.pelnenor.util.NObjectReadOnlyCollection;
import com.pelnenor.util.NPropertyBag;
import com.smufsbio.btsdk.PairedScanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NDeviceManagerTest {

	private NDeviceManager deviceManager;

	@Before
	public void setUp() {
		Example.setUp();
		// The scanner is attached before the manager is built, and the connect calls below pass
		// this same MAC.
		PairedScanner.attach("SMUFS-BT", "00:11:22:33:44:55");
		deviceManager = new NDeviceManager();
	}

	@After
	public void tearDown() {
		// disposingTheLastManagerUnplugsThePlugins replaces this field, so tearDown disposes
		// whichever manager the test left behind.
		deviceManager.dispose();
	}

	@Test
	public void everyPluginOnTheClassPathIsRegistered() throws Exception {
		List<String> names = new ArrayList<String>();
		// The plugin list is static on NDeviceManager, so it can be read without initializing the
		// instance.
		for (NPlugin plugin : NDeviceManager.getPluginManager().getPlugins().toList()) {
			names.add(plugin.getModule().getName());
		}
		List<Class<? extends NDMModuleV1Impl>> classes = NCore.getSubTypesOf(NDMModuleV1Impl.class);
		for (Class<? extends NDMModuleV1Impl> cls : classes) {
			// invoke(null) requires each subtype to declare a static, no-argument moduleOf. Its
			// module name must be among the registered plugins' module names.
			assertTrue(cls.getName(), names.contains(((NModule) cls.getDeclaredMethod("moduleOf").invoke(null)).getName()));
		}
		assertTrue(names.contains("NdmSmufsbio"));
		// Every subtype's module is registered, and the counts match, so the plugin list holds one
		// entry per subtype.
		assertEquals(classes.size(), names.size());
		// Plugins are looked up by their plugin name ("Smufsbio"), which differs from the module
		// name "NdmSmufsbio" checked above.
		assertEquals("Smufsbio", NDeviceManager.getPluginManager().getPlugins().get("Smufsbio").getName());
	}

	@Test
	public void biometricEngineIsKeptAndDeviceTypesAreFixedOnceInitialized() {
		// The engine stays null until one is set.
		assertNull(deviceManager.getBiometricEngine());
		NBiometricEngine engine = new NBiometricEngine();
		deviceManager.setBiometricEngine(engine);
		assertSame(engine, deviceManager.getBiometricEngine());
		deviceManager.initialize();
		assertTrue(deviceManager.isInitialized());
		// Device types are fixed by initialize: changing them afterwards must throw
		// IllegalStateException, and fail() catches the case where it does not.
		try {
			deviceManager.setDeviceTypes(EnumSet.of(NDeviceType.CAMERA));
			fail();
		} catch (IllegalStateException expected) {
		}
	}

	/**
	 * The listener is attached at call time, so only changes made after this call are recorded,
	 * each one as its action and the device id, for example "ADD Smufsbio A".
	 */
	private List<String> events() {
		final List<String> events = new ArrayList<String>();
		deviceManager.getDevices().addCollectionChangedListener(new NObjectReadOnlyCollection.CollectionChangedListener<NDevice>() {
			public void collectionChanged(NObjectReadOnlyCollection.Action action, NDevice item) {
				events.add(action + " " + item.getId());
			}
		});
		return events;
	}

	@Test
	public void usbScannersPluggedInLaterComeAndGoWhileAutoPlugIsOn() {
		deviceManager.setDeviceTypes(EnumSet.of(NDeviceType.FINGER_SCANNER));
		deviceManager.initialize();
		List<String> events = events();
		// The attached device is listed as "NEXT Biometrics 1010U #" followed by its Android
		// device id, as firstId below shows.
		UsbDevice first = SimulatedNxtSensor.attach(0x1010).device;
		// Idling the main looper delivers the queued attach and detach notifications, and the
		// manager reacts to them only then.
		shadowOf(Looper.getMainLooper()).idle();
		String firstId = "NEXT Biometrics 1010U #" + first.getDeviceId();
		assertTrue(deviceManager.getDevices().contains(firstId));

		// With auto-plug off, first is detached and second attached, yet the list still holds only
		// first.
		deviceManager.setAutoPlug(false);
		UsbHost.detach(first);
		UsbDevice second = SimulatedNxtSensor.attach(0x1010).device;
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(deviceManager.getDevices().contains(firstId));
		assertEquals(1, deviceManager.getDevices().size());

		// With auto-plug back on, detaching second empties the list. The events show that first
		// was added once and removed once, and that second never appeared.
		deviceManager.setAutoPlug(true);
		UsbHost.detach(second);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, deviceManager.getDevices().size());
		assertEquals("[ADD " + firstId + ", REMOVE " + firstId + "]", events.toString());
	}

	@Test
	public void connectToDeviceParametersOfThePlugin() {
		NPlugin plugin = NDeviceManager.getPluginManager().getPlugins().get("Smufsbio");
		assertTrue(NDeviceManager.isConnectToDeviceSupported(plugin));
		NParameterDescriptor[] parameters = NDeviceManager.getConnectToDeviceParameters(plugin);
		// The order is fixed: Mac is required, while Id and DisplayName are optional.
		assertEquals(3, parameters.length);
		assertEquals("Mac", parameters[0].getName());
		assertFalse(parameters[0].getAttributes().contains(NAttribute.OPTIONAL));
		assertEquals("Id", parameters[1].getName());
		assertTrue(parameters[1].getAttributes().contains(NAttribute.OPTIONAL));
		assertEquals("DisplayName", parameters[2].getName());
		assertTrue(parameters[2].getAttributes().contains(NAttribute.OPTIONAL));
	}

	@Test
	public void connectedDeviceIsListedUntilDisconnected() {
		deviceManager.setDeviceTypes(EnumSet.of(NDeviceType.FINGER_SCANNER));
		deviceManager.initialize();
		List<String> events = events();
		NPropertyBag parameters = new NPropertyBag();
		parameters.add("Mac", "00:11:22:33:44:55");
		parameters.add("Id", "A");
		parameters.add("DisplayName", "Left hand");
		NDevice device = deviceManager.connectToDevice(NDeviceManager.getPluginManager().getPlugins().get("Smufsbio"), parameters);
		NDeviceManager.DeviceCollection devices = deviceManager.getDevices();
		assertEquals(1, devices.size());
		// The collection can be looked up by index or by id. The id is the plugin name, a space
		// and the Id parameter, so Id "A" gives "Smufsbio A".
		assertSame(device, devices.get(0));
		assertSame(device, devices.get("Smufsbio A"));
		assertEquals(0, devices.indexOf("Smufsbio A"));
		assertTrue(devices.contains("Smufsbio A"));
		// An unknown id gives -1 from indexOf and null from get; neither throws.
		assertEquals(-1, devices.indexOf("Smufsbio B"));
		assertNull(devices.get("Smufsbio B"));
		assertTrue(device instanceof NBiometricDevice);
		// The display name joins the make and the DisplayName parameter: "Smufsbio" + " " + "Left
		// hand".
		assertEquals("Smufsbio Left hand", device.getDisplayName());
		assertEquals("Smufsbio", device.getMake());
		assertEquals(EnumSet.of(NDeviceType.FINGER_SCANNER), device.getDeviceType());

		deviceManager.disconnectFromDevice(device);
		assertEquals(0, devices.size());
		assertFalse(devices.contains("Smufsbio A"));
		assertEquals("[ADD Smufsbio A, REMOVE Smufsbio A]", events.toString());
	}

	@Test
	public void connectErrorsAreReported() {
		deviceManager.setDeviceTypes(EnumSet.of(NDeviceType.FINGER_SCANNER));
		try {
			// Connecting before initialize fails with IllegalStateException, even though the
			// parameters are valid.
			deviceManager.connectToDevice("Smufsbio", "Mac=00:11:22:33:44:55");
			fail();
		} catch (IllegalStateException e) {
			assertEquals("Device manager is not initialized", e.getMessage());
		}
		deviceManager.initialize();
		try {
			deviceManager.connectToDevice("Smufsbio", "Id=1");
			fail();
		} catch (IllegalArgumentException e) {
			// The Mac check runs after the manager is initialized. Note the lower-case "mac" in
			// this plugin's message.
			assertEquals("mac is not specified in the parameters", e.getMessage());
		}
		try {
			deviceManager.connectToDevice("Nothing", "Mac=1");
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("Plug-in Nothing is not found", e.getMessage());
		}
		try {
			// "Mac" without "=Value" is rejected as malformed, before any plugin sees it.
			deviceManager.connectToDevice("Smufsbio", "Mac");
			fail();
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().contains("Name=Value"));
		}
		// None of the failed attempts left a device in the list.
		assertEquals(0, deviceManager.getDevices().size());
		NDevice device = deviceManager.connectToDevice("Smufsbio", "Mac=00:11:22:33:44:55");
		assertNotNull(device);
		// With no Id, the id is the plugin name followed by a space and an empty Id, hence the
		// trailing space.
		assertEquals("Smufsbio ", device.getId());
	}

	@Test
	public void disposingTheLastManagerUnplugsThePlugins() {
		deviceManager.setDeviceTypes(EnumSet.of(NDeviceType.FINGER_SCANNER));
		deviceManager.initialize();
		deviceManager.connectToDevice("Smufsbio", "Mac=00:11:22:33:44:55;Id=1");
		NDeviceManager second = new NDeviceManager();
		try {
			second.setDeviceTypes(EnumSet.of(NDeviceType.FINGER_SCANNER));
			second.initialize();
			// A second manager sees the device the first one connected, so connected devices are
			// shared across managers.
			assertEquals(1, second.getDevices().size());
		} finally {
			second.dispose();
		}
		// Disposing the second manager left the first manager's device in place.
		assertEquals(1, deviceManager.getDevices().size());
		deviceManager.dispose();
		deviceManager = new NDeviceManager();
		deviceManager.setDeviceTypes(EnumSet.of(NDeviceType.FINGER_SCANNER));
		deviceManager.initialize();
		// Once the last live manager is disposed, a new manager starts with no connected devices.
		assertEquals(0, deviceManager.getDevices().size());
	}

}
