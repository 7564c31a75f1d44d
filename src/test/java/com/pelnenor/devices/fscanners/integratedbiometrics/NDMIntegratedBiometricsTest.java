/*
 * Tests the Integrated Biometrics plug-in under Robolectric with two simulated scanners, Kojak and
 * Columbo, which setUp attaches before it initializes a new manager. setUp keeps the Kojak device
 * in a field, and the capture helper uses it for 20 s captures. Entry points are called through
 * JNA on pointers from NDevices.getSlots. enums reads a count-limited list of ints, which the
 * tests compare with arrays built by values from enum constants. SimulatedScanners controls finger
 * presence, fake fingers and the LED state. The test's Context gives the USB manager shadow, which
 * removes devices to drive the error paths.
 */
package com.pelnenor.devices.fscanners.integratedbiometrics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.hardware.usb.UsbManager;

import com.integratedbiometrics.ibscanultimate.SimulatedScanners;
import com.pelnenor.biometrics.NBiometricStatus;
import com.pelnenor.biometrics.NFImpressionType;
import com.pelnenor.biometrics.NFPosition;
import com.pelnenor.devices.Example;
import com.pelnenor.devices.Host;
import com.pelnenor.devices.NDevice;
import com.pelnenor.devices.NDeviceManager;
import com.pelnenor.devices.NDeviceType;
import com.pelnenor.devices.NDevices;
import com.pelnenor.images.NImage;
import com.pelnenor.jna.ptr.BooleanByReference;
import com.sun.jna.Function;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.IOException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NDMIntegratedBiometricsTest {
	/**
	 * Keys follow "<make> <model> #<device id>" and must match what the manager lists.
	 */
	private static final String KOJAK_ID = "Integrated Biometrics Kojak #11001";
	private static final String COLUMBO_ID = "Integrated Biometrics Columbo #11002";

	/**
	 * Context returned by Example.setUp; the error test uses it to reach the USB service and its
	 * shadow.
	 */
	private Context context;
	private NDeviceManager deviceManager;
	private NDevice kojak;

	@Before
	public void setUp() {
		context = Example.setUp();
		// The simulated scanners are attached before initialize, so the manager finds both when it
		// enumerates.
		IntegratedBiometricsScanners.attach();
		deviceManager = new NDeviceManager();
		deviceManager.initialize();
		kojak = deviceManager.getDevices().get(KOJAK_ID);
	}

	@After
	public void tearDown() {
		deviceManager.dispose();
	}

	private static int call(Pointer slot, Object... arguments) {
		return Function.getFunction(slot).invokeInt(arguments);
	}

	/**
	 * Passes a buffer of 64 ints with a capacity of 64 and reads back only as many values as the
	 * call returns; for example, Columbo's position query returns 1, giving a one-element array
	 * holding UNKNOWN's value.
	 */
	private static int[] enums(Pointer slot, NDevice device) {
		Memory values = new Memory(4 * 64);
		int count = call(slot, NDevices.getSlots(device).pDevice, values, 64);
		return values.getIntArray(0, count);
	}

	/**
	 * Treats any constant that is not an NFPosition as an NFImpressionType, so passing another
	 * enum type would throw ClassCastException.
	 */
	private static int[] values(Enum<?>... values) {
		int[] result = new int[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = values[i] instanceof NFPosition ? ((NFPosition) values[i]).getValue() : ((NFImpressionType) values[i]).getValue();
		}
		return result;
	}

	/**
	 * Reads the current spoof detection flag through the get slot, without changing it.
	 */
	private static boolean spoofDetection(NDevice device) {
		BooleanByReference value = new BooleanByReference();
		call(NDevices.getSlots(device).table.pGetBiometricDeviceSpoofDetectionProc, NDevices.getSlots(device).pDevice, value);
		return value.getValue();
	}

	/**
	 * Any fingers passed become the finger list; with none, an empty array is sent.
	 */
	private Host.Capture capture(NFImpressionType type, NFPosition position, NFPosition... fingers) {
		return Host.captureFinger(kojak, type, position, fingers, 20000);
	}

	@Test
	public void listsEachScannerWithItsModel() {
		NDevice columbo = deviceManager.getDevices().get(COLUMBO_ID);
		for (NDevice device : new NDevice[] {kojak, columbo}) {
			NDevices.Slots slots = NDevices.getSlots(device);
			IntByReference id = new IntByReference();
			call(slots.table.pGetBiometricDeviceVendorIdProc, slots.pDevice, id);
			assertEquals(SimulatedScanners.VENDOR_ID, id.getValue());
			assertEquals("Integrated Biometrics", device.getMake());
			assertEquals("Integrated Biometrics " + device.getModel(), device.getDisplayName());
			assertTrue(device.getDeviceType().contains(NDeviceType.FINGER_SCANNER));
		}
		assertEquals("Kojak", kojak.getModel());
		assertEquals("Columbo", columbo.getModel());
		// Kojak's table is also used for the Columbo queries below, but enums passes each device's
		// own pointer.
		NDevices.Slots slots = NDevices.getSlots(kojak);
		IntByReference productId = new IntByReference();
		call(slots.table.pGetBiometricDeviceDeviceProductIdProc, slots.pDevice, productId);
		assertEquals(IntegratedBiometricsScanners.KOJAK, productId.getValue());

		assertArrayEquals(values(NFImpressionType.LIVE_SCAN_PLAIN, NFImpressionType.LIVE_SCAN_ROLLED), enums(slots.table.pGetFScannerSupportedImpressionTypesProc, kojak));
		assertArrayEquals(values(NFImpressionType.LIVE_SCAN_PLAIN), enums(slots.table.pGetFScannerSupportedImpressionTypesProc, columbo));
		int[] positions = enums(slots.table.pGetFScannerSupportedPositionsProc, kojak);
		// Kojak lists 28 positions. Arrays.toString puts ", <value>]" only around the last
		// element, so this check proves PLAIN_RIGHT_FOUR_FINGERS comes last.
		assertEquals(28, positions.length);
		assertTrue(Arrays.toString(positions).contains(", " + NFPosition.PLAIN_RIGHT_FOUR_FINGERS.getValue() + "]"));
		assertArrayEquals(values(NFPosition.UNKNOWN), enums(slots.table.pGetFScannerSupportedPositionsProc, columbo));

		// the serial number is read when the scanner is first opened
		assertNull(kojak.getSerialNumber());
		assertEquals(NBiometricStatus.OK, capture(NFImpressionType.LIVE_SCAN_PLAIN, NFPosition.UNKNOWN).status);
		assertEquals(IntegratedBiometricsScanners.KOJAK_SERIAL, kojak.getSerialNumber());
		// the second scanner opens itself, not the first one
		assertEquals(NBiometricStatus.OK, Host.captureFinger(columbo, NFImpressionType.LIVE_SCAN_PLAIN, NFPosition.UNKNOWN, new NFPosition[0], 20000).status);
		// Columbo reports its own serial, so opening it did not reuse Kojak's handle.
		assertEquals("C0L-000412", columbo.getSerialNumber());
	}

	@Test
	public void spoofDetectionRejectsAFakeFinger() {
		NDevices.Slots slots = NDevices.getSlots(kojak);
		BooleanByReference supported = new BooleanByReference();
		call(slots.table.pIsBiometricDeviceSpoofDetectionSupportedProc, slots.pDevice, supported);
		assertTrue(supported.getValue());
		// Spoof detection is off until it is set at the next call.
		assertFalse(spoofDetection(kojak));
		call(slots.table.pSetBiometricDeviceSpoofDetectionProc, slots.pDevice, true, Host.PARAM);
		assertTrue(spoofDetection(kojak));

		// A fake finger with a two-finger position is refused with no image; a live finger then
		// gives a single-finger image 400 pixels wide.
		SimulatedScanners.place(SimulatedScanners.Finger.FAKE);
		Host.Capture capture = capture(NFImpressionType.LIVE_SCAN_PLAIN, NFPosition.RIGHT_INDEX_MIDDLE_FINGERS);
		assertEquals(NBiometricStatus.SPOOF_DETECTED, capture.status);
		assertNull(capture.images[0]);
		SimulatedScanners.place(SimulatedScanners.Finger.LIVE);
		capture = capture(NFImpressionType.LIVE_SCAN_PLAIN, NFPosition.UNKNOWN);
		assertEquals(NBiometricStatus.OK, capture.status);
		assertEquals(400, capture.images[0].getWidth());
		// Turns detection back off after the test has checked it.
		call(slots.table.pSetBiometricDeviceSpoofDetectionProc, slots.pDevice, false, Host.PARAM);
	}

	@Test
	public void capturesOneToFourFlatFingersAndARolledOne() {
		// Each job is an impression type, a position and the expected width. Plain widths grow by
		// 400 for each finger (1 gives 400, 2 gives 800, 3 gives 1200), and the rolled single
		// finger is 800 wide.
		Object[][] jobs = {
				{NFImpressionType.LIVE_SCAN_PLAIN, NFPosition.UNKNOWN, 400},
				{NFImpressionType.LIVE_SCAN_PLAIN, NFPosition.UNKNOWN_TWO_FINGERS, 800},
				{NFImpressionType.LIVE_SCAN_PLAIN, NFPosition.RIGHT_INDEX_MIDDLE_RING_FINGERS, 1200},
				{NFImpressionType.LIVE_SCAN_ROLLED, NFPosition.RIGHT_INDEX_FINGER, 800}};
		for (Object[] job : jobs) {
			Host.Capture capture = capture((NFImpressionType) job[0], (NFPosition) job[1]);
			// The position name labels the assert, so a failure shows which job broke.
			assertEquals(job[1].toString(), NBiometricStatus.OK, capture.status);
			NImage image = capture.images[0];
			assertEquals(job[2], image.getWidth());
			assertEquals(500f, image.getHorzResolution(), 0);
			assertEquals(500f, image.getVertResolution(), 0);
		}
		// the rolled capture shows its LED pattern
		assertEquals(Integer.valueOf(16), SimulatedScanners.leds(IntegratedBiometricsScanners.KOJAK_NAME));

		// Four fingers at 400 pixels each give the expected width of 1600.
		Host.Capture capture = capture(NFImpressionType.LIVE_SCAN_PLAIN, NFPosition.PLAIN_RIGHT_FOUR_FINGERS, NFPosition.RIGHT_INDEX_FINGER,
				NFPosition.RIGHT_MIDDLE_FINGER, NFPosition.RIGHT_RING_FINGER, NFPosition.RIGHT_LITTLE_FINGER);
		assertEquals(NBiometricStatus.OK, capture.status);
		assertEquals(1600, capture.images[0].getWidth());
		// The previews must come in exactly this order, ending with NONE.
		assertEquals(Arrays.asList(NBiometricStatus.OBJECT_NOT_FOUND, NBiometricStatus.TOO_FEW_OBJECTS, NBiometricStatus.NONE), capture.previews);
		// the four fingers' platen LEDs, green once the capture is done
		assertEquals(Integer.valueOf(0x1000 | 0x4000 | 0x100 | 0x400), SimulatedScanners.leds(IntegratedBiometricsScanners.KOJAK_NAME));
		// Columbo was never used, so no LED state is recorded for it.
		assertNull(SimulatedScanners.leds(IntegratedBiometricsScanners.COLUMBO_NAME));
	}

	@Test
	public void aTimedOutCaptureDoesNotServeTheNextOne() {
		// With no finger, the 500 ms timeout ends the first capture; the next capture must still
		// produce its own four-finger image 1600 pixels wide.
		SimulatedScanners.place(SimulatedScanners.Finger.NONE);
		assertEquals(NBiometricStatus.TIMEOUT, Host.captureFinger(kojak, NFImpressionType.LIVE_SCAN_PLAIN, NFPosition.UNKNOWN, new NFPosition[0], 500).status);
		SimulatedScanners.place(SimulatedScanners.Finger.LIVE);
		Host.Capture capture = capture(NFImpressionType.LIVE_SCAN_PLAIN, NFPosition.PLAIN_LEFT_FOUR_FINGERS);
		assertEquals(NBiometricStatus.OK, capture.status);
		assertEquals(1600, capture.images[0].getWidth());
	}

	@Test
	public void cancelFromAnotherThreadEndsTheCapture() throws InterruptedException {
		SimulatedScanners.place(SimulatedScanners.Finger.NONE);
		// With no finger present, the cancel after 500 ms is what ends the capture; the previews
		// show it was waiting on an empty platen.
		Thread canceller = Host.cancelLater(kojak, 500);
		Host.Capture capture = capture(NFImpressionType.LIVE_SCAN_PLAIN, NFPosition.UNKNOWN);
		canceller.join();
		assertEquals(NBiometricStatus.CANCELED, capture.status);
		assertNull(capture.images[0]);
		assertTrue(capture.previews.contains(NBiometricStatus.OBJECT_NOT_FOUND));
	}

	@Test
	public void scannerErrorsAreReportedWithTheirMessages() {
		// This capture opens Kojak before its USB device is removed further down.
		assertEquals(NBiometricStatus.OK, capture(NFImpressionType.LIVE_SCAN_PLAIN, NFPosition.UNKNOWN).status);
		ShadowUsbManager usb = Shadow.extract(context.getSystemService(Context.USB_SERVICE));
		// a scanner that is gone before its first capture: its permission is gone too
		NDevice columbo = deviceManager.getDevices().get(COLUMBO_ID);
		// The USB device list is keyed by device name, so the name constant picks Columbo's
		// device.
		usb.removeUsbDevice(((UsbManager) context.getSystemService(Context.USB_SERVICE)).getDeviceList().get(IntegratedBiometricsScanners.COLUMBO_NAME));
		try {
			Host.captureFinger(columbo, NFImpressionType.LIVE_SCAN_PLAIN, NFPosition.UNKNOWN, new NFPosition[0], 20000);
			fail();
		} catch (Exception e) {
			assertEquals("Permissions were not granted", e.getMessage());
		}
		// Kojak was already opened by the first capture, so removing it now gives an IOException
		// instead of the permission error.
		usb.removeUsbDevice(((UsbManager) context.getSystemService(Context.USB_SERVICE)).getDeviceList().get(IntegratedBiometricsScanners.KOJAK_NAME));
		try {
			capture(NFImpressionType.LIVE_SCAN_PLAIN, NFPosition.UNKNOWN);
			fail();
		} catch (Exception e) {
			assertTrue(e instanceof IOException);
			assertEquals("Device communication failed", e.getMessage());
		}
	}
}
