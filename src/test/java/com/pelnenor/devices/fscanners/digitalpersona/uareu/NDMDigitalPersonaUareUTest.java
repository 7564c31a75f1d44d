/*
 * Tests a U.are.U fingerprint reader attached over USB. It checks how the reader is discovered,
 * the slots it reports, image resolution and size, canceling from another thread, how capture
 * qualities become biometric statuses, and how reader error codes become exceptions. Before every
 * test, setUp attaches a reader with serial DP0042 and model 4500, initializes a manager and finds
 * the device by id. UsbReaders.touch sets the quality the next capture sees, and UsbReaders.fail
 * sets an error code the capture raises.
 */
package com.pelnenor.devices.fscanners.digitalpersona.uareu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.digitalpersona.uareu.Reader.CaptureQuality;
import com.digitalpersona.uareu.UsbReaders;
import com.pelnenor.biometrics.NBiometricStatus;
import com.pelnenor.biometrics.NFImpressionType;
import com.pelnenor.biometrics.NFPosition;
import com.pelnenor.devices.Example;
import com.pelnenor.devices.Host;
import com.pelnenor.devices.NDevice;
import com.pelnenor.devices.NDeviceManager;
import com.pelnenor.devices.NDevices;
import com.pelnenor.images.NImage;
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

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class NDMDigitalPersonaUareUTest {

	private NDeviceManager deviceManager;
	private NDevice reader;

	@Before
	public void setUp() {
		Example.setUp();
		// 0x000A is the product id that the discovery test reads back through the device's slots.
		UsbReaders.attach("DP0042", "4500", 0x000A);
		deviceManager = new NDeviceManager();
		deviceManager.initialize();
		// The id is the display name followed by the serial in parentheses.
		reader = deviceManager.getDevices().get("Digital Persona U.are.U 4500 (DP0042)");
	}

	@After
	public void tearDown() {
		deviceManager.dispose();
	}

	private Host.Capture capture(int timeoutMilliseconds) {
		// Each capture uses a plain live scan at an unknown position, with no missing positions,
		// and only the timeout varies.
		return Host.captureFinger(reader, NFImpressionType.LIVE_SCAN_PLAIN, NFPosition.UNKNOWN, new NFPosition[0], timeoutMilliseconds);
	}

	private int slot(Pointer proc, Object... args) {
		// Each slot is a native function pointer, called through JNA. Its int return is the count
		// or status, and values come back through the pointer arguments.
		return Function.getFunction(proc).invokeInt(args);
	}

	@Test
	public void discoversTheReader() {
		assertEquals("Digital Persona U.are.U 4500", reader.getDisplayName());
		assertEquals("Digital Persona U.are.U", reader.getMake());
		assertEquals("4500", reader.getModel());
		assertEquals("DP0042", reader.getSerialNumber());
		NDevices.Slots slots = NDevices.getSlots(reader);
		IntByReference id = new IntByReference();
		slot(slots.table.pGetBiometricDeviceVendorIdProc, slots.pDevice, id);
		assertEquals(0x0A5B, id.getValue());
		slot(slots.table.pGetBiometricDeviceDeviceProductIdProc, slots.pDevice, id);
		assertEquals(0x000A, id.getValue());
		// The buffer holds 16 four-byte ints, which matches the capacity of 16 passed with it.
		Memory values = new Memory(4 * 16);
		assertEquals(1, slot(slots.table.pGetFScannerSupportedImpressionTypesProc, slots.pDevice, values, 16));
		assertEquals(NFImpressionType.LIVE_SCAN_PLAIN.getValue(), values.getInt(0));
		// 11 positions are returned. Offset 40 is int index 10, the last one, which is
		// LEFT_LITTLE_FINGER, while index 0 is UNKNOWN.
		assertEquals(11, slot(slots.table.pGetFScannerSupportedPositionsProc, slots.pDevice, values, 16));
		assertEquals(NFPosition.UNKNOWN.getValue(), values.getInt(0));
		assertEquals(NFPosition.LEFT_LITTLE_FINGER.getValue(), values.getInt(40));
	}

	@Test
	public void goodQualityGivesTheImageAtTheHighestResolution() {
		UsbReaders.touch(CaptureQuality.GOOD);
		Host.Capture capture = capture(10000);
		assertEquals(NBiometricStatus.OK, capture.status);
		NImage image = capture.images[0];
		// A GOOD touch yields a 575 by 713 image at 1000 pixels per inch on both axes.
		assertEquals(1000f, image.getHorzResolution(), 0);
		assertEquals(1000f, image.getVertResolution(), 0);
		assertEquals(575, image.getWidth());
		assertEquals(713, image.getHeight());
	}

	@Test
	public void cancelFromAnotherThreadEndsTheCapture() throws InterruptedException {
		// The cancel comes after 300 ms, well before the 20000 ms timeout, so the status shows the
		// cancel and not a timeout.
		Thread canceller = Host.cancelLater(reader, 300);
		Host.Capture capture = capture(20000);
		canceller.join();
		assertEquals(NBiometricStatus.CANCELED, capture.status);
		assertNull(capture.images[0]);
		// Before the cancel arrived, the previews reported OBJECT_NOT_FOUND, and no image is
		// produced.
		assertTrue(capture.previews.contains(NBiometricStatus.OBJECT_NOT_FOUND));
	}

	@Test
	public void aCancelWithNoParameterLeavesTheCaptureAlone() throws InterruptedException {
		final AtomicBoolean ended = new AtomicBoolean();
		final AtomicReference<RuntimeException> error = new AtomicReference<RuntimeException>();
		Thread canceller = new Thread(() -> {
			// a call while the capture runs returns once it has ended
			while (!ended.get() && error.get() == null) {
				try {
					// A cancel with a null parameter must neither throw nor stop the capture. Any
					// RuntimeException is kept and ends the loop.
					Host.call(reader, NDevices.getSlots(reader).table.pCancelBiometricDeviceProc, (Object) null);
					Thread.sleep(20);
				} catch (RuntimeException e) {
					error.set(e);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		canceller.start();
		Host.Capture capture = capture(1500);
		// ended is set only after the capture returns, which lets the cancel loop exit so join can
		// finish.
		ended.set(true);
		canceller.join();
		assertNull(error.get());
		// The null-parameter cancels did not end the capture, so it runs to its 1500 ms timeout.
		assertEquals(NBiometricStatus.TIMEOUT, capture.status);
	}

	@Test
	public void qualitiesMapToStatuses() {
		Object[][] rules = {
			{null, NBiometricStatus.OBJECT_NOT_FOUND}, {CaptureQuality.FAKE_FINGER, NBiometricStatus.SPOOF_DETECTED},
			{CaptureQuality.FINGER_TOO_LEFT, NBiometricStatus.TOO_WEST}, {CaptureQuality.FINGER_TOO_RIGHT, NBiometricStatus.TOO_EAST},
			{CaptureQuality.FINGER_TOO_HIGH, NBiometricStatus.TOO_NORTH}, {CaptureQuality.FINGER_TOO_LOW, NBiometricStatus.TOO_SOUTH},
			{CaptureQuality.FINGER_OFF_CENTER, NBiometricStatus.BAD_POSITION}, {CaptureQuality.SCAN_SKEWED, NBiometricStatus.TOO_SKEWED},
			{CaptureQuality.SCAN_TOO_SHORT, NBiometricStatus.TOO_SHORT}, {CaptureQuality.SCAN_TOO_LONG, NBiometricStatus.TOO_LONG},
			{CaptureQuality.SCAN_TOO_FAST, NBiometricStatus.TOO_FAST}, {CaptureQuality.SCAN_TOO_SLOW, NBiometricStatus.TOO_SLOW},
			{CaptureQuality.SCAN_WRONG_DIRECTION, NBiometricStatus.WRONG_DIRECTION}, {CaptureQuality.READER_DIRTY, NBiometricStatus.CLEANING_NEEDED},
			{CaptureQuality.TIMED_OUT, NBiometricStatus.TIMEOUT}, {CaptureQuality.CANCELED, NBiometricStatus.CANCELED}};
		for (Object[] rule : rules) {
			UsbReaders.touch((CaptureQuality) rule[0]);
			Host.Capture capture = capture(300);
			// Only the first preview status is checked for each quality. A null quality, meaning
			// no touch, maps to OBJECT_NOT_FOUND.
			assertEquals(String.valueOf(rule[0]), rule[1], capture.previews.get(0));
		}
		// No finger keeps the capture going until the host's time is up.
		UsbReaders.touch(null);
		assertEquals(NBiometricStatus.TIMEOUT, capture(300).status);
	}

	@Test
	public void readerErrorsAreReportedWithTheirMessages() {
		Object[][] rules = {
			{96075807, Exception.class, "The reader is not working properly"},
			{96075786, UnsupportedOperationException.class, "Requested feature/function not implemented"},
			{96075789, IllegalArgumentException.class, "The memory allocated is not big enough for the data which is expected"},
			{96075806, IllegalStateException.class, "The API call cannot be completed because another call is in progress"},
			{4711, ExternalException.class, "Unknown Digital Persona U.are.U error occured"}};
		// GOOD is set, so each failure below comes from the error code and not from the touch
		// quality.
		UsbReaders.touch(CaptureQuality.GOOD);
		for (Object[] rule : rules) {
			UsbReaders.fail((Integer) rule[0]);
			try {
				capture(10000);
				fail();
			} catch (Exception e) {
				// The exception class and the message must both match. Codes without their own
				// mapping, such as 4711, become ExternalException.
				assertSame((String) rule[2], rule[1], e.getClass());
				assertEquals(rule[2], e.getMessage());
			}
		}
		// Code 0 clears the error, and a capture succeeds again.
		UsbReaders.fail(0);
		assertEquals(NBiometricStatus.OK, capture(10000).status);
	}
}
