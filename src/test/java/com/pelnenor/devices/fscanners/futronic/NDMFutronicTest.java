/*
 * Tests the Futronic scanner plug-in under Robolectric against simulated USB scanners from
 * UsbScanners. Each test gets its scanner through list, which disposes any earlier manager and
 * detaches that manager's device first, then builds a fresh NDeviceManager and looks the scanner
 * up by its "Futronic <model> #<id>" key. The plug-in's entry points are function pointers taken
 * from NDevices.getSlots and called through JNA by slot. Captures go through Host.captureFinger,
 * with fingers, injected error codes and cancels set up on UsbScanners or Host before or during
 * the capture. Every test calls list, because tearDown disposes the manager that list made.
 */
package com.pelnenor.devices.fscanners.futronic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.hardware.usb.UsbDevice;

import com.futronictech.UsbScanners;
import com.pelnenor.biometrics.NBiometricStatus;
import com.pelnenor.biometrics.NFImpressionType;
import com.pelnenor.biometrics.NFPosition;
import com.pelnenor.devices.Example;
import com.pelnenor.devices.Host;
import com.pelnenor.devices.NDevice;
import com.pelnenor.devices.NDeviceManager;
import com.pelnenor.devices.NDevices;
import com.pelnenor.images.NImage;
import com.pelnenor.jna.ptr.BooleanByReference;
import com.pelnenor.lang.ExternalException;
import com.sun.jna.Function;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NDMFutronicTest {

	/**
	 * Manager built by the latest list call; it is null until that first call, since JUnit makes a
	 * new instance for each test.
	 */
	private NDeviceManager deviceManager;
	/**
	 * Simulated device attached by the latest list call, kept so the next call can detach it.
	 */
	private UsbDevice usb;

	@Before
	public void setUp() {
		Example.setUp();
	}

	@After
	public void tearDown() {
		// Disposes only the manager from the last list call; a test that never calls list would
		// fail here on the null field.
		deviceManager.dispose();
	}

	/** Attaches one scanner of the compatibility code (alone: the plug-in opens the first scanner) and lists it. */
	private NDevice list(int compatibilityCode, String model) {
		// On a second call within a test, the old manager is disposed and its device detached, so
		// only the new scanner is attached when the new manager enumerates.
		if (deviceManager != null) {
			deviceManager.dispose();
			UsbScanners.detach(usb);
		}
		usb = UsbScanners.attach(compatibilityCode);
		deviceManager = new NDeviceManager();
		deviceManager.initialize();
		// For example, list(24, "FS64") looks up "Futronic FS64 #" followed by the simulated
		// device's id, and the assert fails with the model name as its message if nothing is
		// found.
		NDevice scanner = deviceManager.getDevices().get("Futronic " + model + " #" + usb.getDeviceId());
		assertNotNull(model, scanner);
		return scanner;
	}

	/**
	 * Wraps the raw pointer as a JNA Function and returns its int result; callers pass the device
	 * pointer first, then output references or buffers.
	 */
	private static int slot(Pointer proc, Object... args) {
		return Function.getFunction(proc).invokeInt(args);
	}

	/**
	 * With null, only asks whether spoof detection is supported; with a value, sets it using
	 * Host.PARAM and then reads it back through the get slot, so the result shows what the plug-in
	 * kept.
	 */
	private static boolean spoofDetection(NDevice scanner, Boolean value) {
		NDevices.Slots slots = NDevices.getSlots(scanner);
		BooleanByReference r = new BooleanByReference();
		if (value != null) {
			slot(slots.table.pSetBiometricDeviceSpoofDetectionProc, slots.pDevice, value, Host.PARAM);
		}
		slot(value == null ? slots.table.pIsBiometricDeviceSpoofDetectionSupportedProc : slots.table.pGetBiometricDeviceSpoofDetectionProc, slots.pDevice, r);
		return r.getValue();
	}

	/**
	 * Asks for the right index finger both as the position and as the only finger.
	 */
	private static Host.Capture capture(NDevice scanner, NFImpressionType type, int timeoutMilliseconds) {
		return Host.captureFinger(scanner, type, NFPosition.RIGHT_INDEX_FINGER, new NFPosition[] {NFPosition.RIGHT_INDEX_FINGER}, timeoutMilliseconds);
	}

	@Test
	public void discoversTheScanner() {
		NDevice scanner = list(0, "FS80");
		assertEquals("Futronic FS80", scanner.getDisplayName());
		assertEquals("Futronic", scanner.getMake());
		assertEquals("FS80", scanner.getModel());
		NDevices.Slots slots = NDevices.getSlots(scanner);
		IntByReference id = new IntByReference();
		slot(slots.table.pGetBiometricDeviceVendorIdProc, slots.pDevice, id);
		assertEquals(usb.getVendorId(), id.getValue());
		slot(slots.table.pGetBiometricDeviceDeviceProductIdProc, slots.pDevice, id);
		assertEquals(usb.getProductId(), id.getValue());
		// Room for 32 four-byte values, matching the capacity of 32 passed in the calls below;
		// each call returns how many values it wrote.
		Memory values = new Memory(4 * 32);
		assertEquals(1, slot(slots.table.pGetFScannerSupportedImpressionTypesProc, slots.pDevice, values, 32));
		assertEquals(NFImpressionType.LIVE_SCAN_PLAIN.getValue(), values.getInt(0));
		assertEquals(1, slot(slots.table.pGetFScannerSupportedPositionsProc, slots.pDevice, values, 32));
		assertEquals(NFPosition.UNKNOWN.getValue(), values.getInt(0));
	}

	@Test
	public void versionCodesNameTheModels() {
		// Each row is a compatibility code, the expected model name, the expected impression type
		// count and the expected position count; for example, code 24 lists as FS64 with 2 types
		// and 28 positions, and code 2 lists as "Unknown".
		Object[][] rules = {{1, "FS80", 1, 1}, {7, "FS50", 2, 2}, {24, "FS64", 2, 28}, {22, "FFS26H", 1, 1}, {2, "Unknown", 1, 1}};
		for (Object[] rule : rules) {
			// Each list call replaces the previous row's scanner, so only one scanner is attached
			// at a time.
			NDevices.Slots slots = NDevices.getSlots(list((Integer) rule[0], (String) rule[1]));
			Memory values = new Memory(4 * 32);
			assertEquals(rule[2], slot(slots.table.pGetFScannerSupportedImpressionTypesProc, slots.pDevice, values, 32));
			assertEquals(rule[3], slot(slots.table.pGetFScannerSupportedPositionsProc, slots.pDevice, values, 32));
		}
	}

	@Test
	public void spoofDetectionIsSupportedReadAndSet() {
		NDevice scanner = list(0, "FS80");
		assertTrue(spoofDetection(scanner, null));
		assertTrue(spoofDetection(scanner, true));
		assertFalse(spoofDetection(scanner, false));
		// The FS64 reports that it has no spoof detection, unlike the FS80 above.
		assertFalse(spoofDetection(list(24, "FS64"), null));
	}

	@Test
	public void plainCaptureEndsOkWhenThePreviewSeesTheFinger() throws InterruptedException {
		NDevice scanner = list(0, "FS80");
		// Places a live finger after 300 ms, so the preview first reports OBJECT_NOT_FOUND before
		// the capture can end OK.
		Thread user = new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					// If it is interrupted, the thread leaves without placing a finger.
					return;
				}
				UsbScanners.placeFinger(false);
			}
		});
		user.start();
		Host.Capture capture = capture(scanner, NFImpressionType.LIVE_SCAN_PLAIN, 10000);
		// The join makes sure the helper thread has finished before the asserts.
		user.join();
		assertEquals(NBiometricStatus.OK, capture.status);
		assertTrue(capture.previews.contains(NBiometricStatus.OBJECT_NOT_FOUND));
		NImage image = capture.images[0];
		// The plain FS80 image is 320 by 480 pixels at 500 ppi.
		assertEquals(320, image.getWidth());
		assertEquals(480, image.getHeight());
		assertEquals(500f, image.getHorzResolution(), 0);
	}

	@Test
	public void rolledCaptureOnAModelThatRolls() {
		NDevice scanner = list(24, "FS64");
		UsbScanners.placeFinger(false);
		Host.Capture capture = capture(scanner, NFImpressionType.LIVE_SCAN_ROLLED, 10000);
		assertEquals(NBiometricStatus.OK, capture.status);
		assertEquals(800, capture.images[0].getWidth());
		// The rolled capture is expected to send at least 8 previews while the finger rolls.
		assertTrue(capture.previews.size() >= 8);
	}

	@Test
	public void rolledCaptureWithNoFingerEndsAtTheHostsTimeout() {
		NDevice scanner = list(24, "FS64");
		// No finger is placed, so the 600 ms host timeout ends the capture with no image.
		Host.Capture capture = capture(scanner, NFImpressionType.LIVE_SCAN_ROLLED, 600);
		assertEquals(NBiometricStatus.TIMEOUT, capture.status);
		assertNull(capture.images[0]);
	}

	@Test
	public void fakeFingerIsDetectedWhenSpoofDetectionIsOn() {
		NDevice scanner = list(0, "FS80");
		UsbScanners.placeFinger(true);
		// Spoof detection is switched on after the fake finger is placed; the same fake finger
		// then captures OK once detection is off.
		spoofDetection(scanner, true);
		Host.Capture capture = capture(scanner, NFImpressionType.LIVE_SCAN_PLAIN, 10000);
		assertEquals(NBiometricStatus.SPOOF_DETECTED, capture.status);
		assertNull(capture.images[0]);
		spoofDetection(scanner, false);
		assertEquals(NBiometricStatus.OK, capture(scanner, NFImpressionType.LIVE_SCAN_PLAIN, 10000).status);
	}

	@Test
	public void cancelFromAnotherThreadAbortsARolledCapture() throws InterruptedException {
		NDevice scanner = list(24, "FS64");
		// The cancel arrives after 300 ms, well before the 20 s timeout, so the cancel is what
		// ends the capture.
		Thread canceller = Host.cancelLater(scanner, 300);
		Host.Capture capture = capture(scanner, NFImpressionType.LIVE_SCAN_ROLLED, 20000);
		canceller.join();
		assertEquals(NBiometricStatus.CANCELED, capture.status);
		assertNull(capture.images[0]);
	}

	@Test
	public void scannerErrorsAreReported() {
		NDevice scanner = list(0, "FS80");
		UsbScanners.placeFinger(false);
		// Each row is an injected error code, the expected exception class and its message; code 0
		// is paired with a rolled request on the FS80, which does not roll.
		Object[][] rules = {{8, ExternalException.class, "Not enough memory"},
			{536870916, UnsupportedOperationException.class, "The device does not support the requested feature"},
			{7, ExternalException.class, "Unknown ftrScanAPI error occured: Error code is 7"},
			{0, UnsupportedOperationException.class, "Scanner does not support rolled finger capturing"}};
		for (Object[] rule : rules) {
			UsbScanners.fail((Integer) rule[0]);
			try {
				// The rolled type is chosen only for code 0, so that row tests the
				// unsupported-feature path instead of an injected error.
				capture(scanner, (Integer) rule[0] == 0 ? NFImpressionType.LIVE_SCAN_ROLLED : NFImpressionType.LIVE_SCAN_PLAIN, 10000);
				fail();
			} catch (Exception e) {
				// The expected message is used as the assertion label, so a failure shows which
				// row broke.
				assertSame((String) rule[2], rule[1], e.getClass());
				assertEquals(rule[2], e.getMessage());
			}
		}
		// A scanner pulled out as the capture ends: the error is reported and the capture still ends.
		UsbScanners.failLedsOff(536870929);
		try {
			capture(scanner, NFImpressionType.LIVE_SCAN_PLAIN, 10000);
			fail();
		} catch (Exception e) {
			assertEquals("System libusb error!", e.getMessage());
		}
		// No stable image yet: the capture keeps going until the host's time is up.
		UsbScanners.fail(536870913);
		// A 300 ms timeout keeps the repeated retry short.
		assertEquals(NBiometricStatus.TIMEOUT, capture(scanner, NFImpressionType.LIVE_SCAN_PLAIN, 300).status);
	}
}
