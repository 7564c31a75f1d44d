/*
 * Tests the Nitgen plug-in under Robolectric with one simulated scanner from NitgenScanner. setUp
 * waits with awaitListed until the manager lists "Nitgen #13001" before looking it up. Besides the
 * per-device slots, updateDeviceList calls the plug-in module's list refresh directly through the
 * interface table that the plugin manager holds. The tests cover the listing, a capture that times
 * out while the BSP's licence refusal lands in NError, and a second thread that removes the
 * device, refreshes the list, tries a second capture and then cancels the first.
 */
package com.pelnenor.devices.fscanners.nitgen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.pelnenor.biometrics.NBiometricStatus;
import com.pelnenor.biometrics.NFImpressionType;
import com.pelnenor.biometrics.NFPosition;
import com.pelnenor.devices.Example;
import com.pelnenor.devices.Host;
import com.pelnenor.devices.NDevice;
import com.pelnenor.devices.NDeviceManager;
import com.pelnenor.devices.NDevices;
import com.pelnenor.devices.impl.jna.NDMInterfaceV1Data;
import com.pelnenor.jna.NEnumArray;
import com.pelnenor.lang.ExternalException;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NError;
import com.sun.jna.Function;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class NDMNitgenTest {

	private static final String ID = "Nitgen #13001";

	/**
	 * Kept so a test can remove this device from the USB manager's shadow.
	 */
	private UsbDevice usbDevice;
	private NDeviceManager deviceManager;
	private NDevice scanner;

	@Before
	public void setUp() {
		Example.setUp();
		usbDevice = NitgenScanner.attach();
		deviceManager = new NDeviceManager();
		deviceManager.initialize();
		NitgenScanner.awaitListed(deviceManager, ID);
		scanner = deviceManager.getDevices().get(ID);
	}

	@After
	public void tearDown() {
		deviceManager.dispose();
	}

	private static void updateDeviceList() {
		// Casts the "Nitgen" plug-in's module interface to the V1 table and calls its list refresh
		// with no arguments, expecting 0.
		NDMInterfaceV1Data table = (NDMInterfaceV1Data) NDeviceManager.getPluginManager().getPlugins().get("Nitgen").getModule().getEntry().getInterface();
		assertEquals(0, Function.getFunction(table.pUpdateDeviceListProc).invokeInt(new Object[0]));
	}

	/**
	 * Asserts that the call returns 0 before it reads the int written into rValue.
	 */
	private static int getInt(Pointer proc, Pointer pDevice) {
		IntByReference rValue = new IntByReference();
		assertEquals(0, Function.getFunction(proc).invokeInt(new Object[] {pDevice, rValue}));
		return rValue.getValue();
	}

	/**
	 * Passes a 16-entry enum buffer with a capacity of 16 and converts the first count entries
	 * into constants.
	 */
	private static <E extends Enum<E>> E[] getEnums(Class<E> cls, Pointer proc, Pointer pDevice) {
		NEnumArray<E> array = new NEnumArray<E>(cls, 16);
		int count = Function.getFunction(proc).invokeInt(new Object[] {pDevice, array.getPointer(), 16});
		return array.getObjectArray(count);
	}

	private static Host.Capture capture(NDevice scanner, int timeout) {
		return Host.captureFinger(scanner, NFImpressionType.LIVE_SCAN_PLAIN, NFPosition.UNKNOWN, new NFPosition[0], timeout);
	}

	@Test
	public void listsTheScanner() {
		assertEquals("Nitgen", scanner.getDisplayName());
		assertEquals("Nitgen", scanner.getMake());
		NDevices.Slots slots = NDevices.getSlots(scanner);
		assertEquals(0x0A86, getInt(slots.table.pGetBiometricDeviceVendorIdProc, slots.pDevice));
		assertEquals(0x0650, getInt(slots.table.pGetBiometricDeviceDeviceProductIdProc, slots.pDevice));
		assertArrayEquals(new NFImpressionType[] {NFImpressionType.LIVE_SCAN_PLAIN},
				getEnums(NFImpressionType.class, slots.table.pGetFScannerSupportedImpressionTypesProc, slots.pDevice));
		NFPosition[] positions = getEnums(NFPosition.class, slots.table.pGetFScannerSupportedPositionsProc, slots.pDevice);
		assertEquals(11, positions.length);
		assertEquals(NFPosition.UNKNOWN, positions[0]);
		assertEquals(NFPosition.LEFT_LITTLE_FINGER, positions[10]);
	}

	@Test
	public void captureEndsAtTheTimeoutWithTheLicenceRefusal() {
		// NError is cleared first, so the getLast call after the capture sees only this capture's
		// error.
		NError.clear();
		long start = System.currentTimeMillis();
		Host.Capture capture = capture(scanner, 500);
		assertTrue(System.currentTimeMillis() - start >= 500);
		assertEquals(NBiometricStatus.TIMEOUT, capture.status);
		assertNull(capture.images[0]);
		assertTrue(capture.previews.contains(NBiometricStatus.OBJECT_NOT_FOUND));
		// the BSP's code reaches the host with its message
		ExternalException error = (ExternalException) NError.getLast();
		// The BSP's code 15 comes through as the exception code, with its message unchanged.
		assertEquals(15, error.getCode());
		assertEquals("BSP validity fail", error.getMessage());
	}

	@Test
	public void whileCapturingTheListIsHeldASecondCaptureIsRefusedAndCancelEndsIt() throws InterruptedException {
		// seen[0] records whether the ID is still listed after the removal, and seen[1] records
		// what the second capture threw.
		final Object[] seen = new Object[2];
		Thread other = new Thread(new Runnable() {
			public void run() {
				try {
					// The 800 ms wait lets the first capture get under way before the device is
					// removed.
					Thread.sleep(800);
					Shadows.shadowOf((UsbManager) NCore.getContext().getSystemService(Context.USB_SERVICE)).removeUsbDevice(usbDevice);
					updateDeviceList();
					// The list is expected to keep the ID while the first capture is still
					// running.
					seen[0] = deviceManager.getDevices().contains(ID);
					// This second capture on the same scanner is expected to throw, and the catch
					// records that throw.
					capture(scanner, 1000);
				} catch (Throwable e) {
					seen[1] = e;
				}
				// The cancel sits outside the try, so it runs whether or not the steps above
				// threw.
				Host.cancel(scanner);
			}
		});
		other.start();
		Host.Capture capture = capture(scanner, 20000);
		other.join();
		assertEquals(NBiometricStatus.CANCELED, capture.status);
		assertNull(capture.images[0]);
		assertEquals(Boolean.TRUE, seen[0]);
		assertTrue(seen[1] instanceof IllegalStateException);
		assertEquals("Scanner is already capturing", ((Throwable) seen[1]).getMessage());
		// Once the capture has ended, a refresh drops the removed scanner from the list.
		updateDeviceList();
		assertFalse(deviceManager.getDevices().contains(ID));
	}

}
