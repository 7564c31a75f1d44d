/*
 * Tests the NEXT Biometrics sensor plug-in under Robolectric with two simulated sensors, product
 * ids 0x1010 and 0x2020. setUp attaches both before it initializes a new manager and keeps the
 * 1010U entry as the scanner. The capture helper runs Host.captureFinger on its own thread.
 * Meanwhile the test thread idles the main looper every 20 ms, so main-looper work such as the USB
 * permission answer gets run while the capture waits. The tests check the listing, a timed finger
 * touch with the resulting image, and a cancel from another thread.
 */
package com.pelnenor.devices.fscanners.jalvarel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jalvarel.fingerprint.NXTSensor.SimulatedNxtSensor;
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
import com.pelnenor.jna.NEnumArray;
import com.sun.jna.Function;
import com.sun.jna.ptr.IntByReference;

import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NDMJalvaRelTest {

	/**
	 * Both sensors are kept so each test can set when a finger touches each of them.
	 */
	private SimulatedNxtSensor sensor, other;
	private NDeviceManager deviceManager;
	private NDevice scanner;

	@Before
	public void setUp() {
		Example.setUp();
		sensor = SimulatedNxtSensor.attach(0x1010);
		other = SimulatedNxtSensor.attach(0x2020);
		deviceManager = new NDeviceManager();
		deviceManager.initialize();
		// The key is the model "1010U" followed by the simulated device id.
		scanner = deviceManager.getDevices().get("NEXT Biometrics 1010U #" + sensor.device.getDeviceId());
	}

	@After
	public void tearDown() {
		deviceManager.dispose();
	}

	/** The capture runs on a host thread while the main looper delivers the USB permission answer. */
	private Host.Capture capture() throws Exception {
		// Plain capture of an unknown position with a 10 s host timeout.
		FutureTask<Host.Capture> task = new FutureTask<Host.Capture>(() -> Host.captureFinger(scanner, NFImpressionType.LIVE_SCAN_PLAIN, NFPosition.UNKNOWN, new NFPosition[0], 10000));
		new Thread(task).start();
		// Each idle runs the tasks pending on the main looper; the loop ends once the capture
		// thread has finished.
		while (!task.isDone()) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// get returns the capture, or throws an ExecutionException that wraps the capture's
		// exception.
		return task.get();
	}

	private static int slot(com.sun.jna.Pointer slot, Object... args) {
		return Function.getFunction(slot).invokeInt(args);
	}

	@Test
	public void listsTheSensor() {
		assertEquals("NEXT Biometrics 1010U #" + sensor.device.getDeviceId(), scanner.getId());
		assertEquals("2020U", deviceManager.getDevices().get("NEXT Biometrics 2020U #" + other.device.getDeviceId()).getModel());
		// The simulated device ids are expected to be above 3000.
		assertTrue(sensor.device.getDeviceId() > 3000);
		assertEquals("NEXT Biometrics 1010U", scanner.getDisplayName());
		assertEquals("NEXT Biometrics", scanner.getMake());
		assertEquals("1010U", scanner.getModel());
		assertTrue(scanner.getDeviceType().contains(NDeviceType.FINGER_SCANNER));
		NDevices.Slots slots = NDevices.getSlots(scanner);
		IntByReference id = new IntByReference();
		slot(slots.table.pGetBiometricDeviceVendorIdProc, slots.pDevice, id);
		assertEquals(0x298D, id.getValue());
		slot(slots.table.pGetBiometricDeviceDeviceProductIdProc, slots.pDevice, id);
		assertEquals(0x1010, id.getValue());
		// The capacity of 16 matches the count passed in the call; the sensor reports 11
		// positions, the last being LEFT_LITTLE_FINGER.
		NEnumArray<NFPosition> positions = new NEnumArray<NFPosition>(NFPosition.class, 16);
		int count = slot(slots.table.pGetFScannerSupportedPositionsProc, slots.pDevice, positions.getPointer(), 16);
		assertEquals(11, count);
		assertEquals(NFPosition.LEFT_LITTLE_FINGER, positions.getObjectArray(count)[10]);
		NEnumArray<NFImpressionType> types = new NEnumArray<NFImpressionType>(NFImpressionType.class, 4);
		count = slot(slots.table.pGetFScannerSupportedImpressionTypesProc, slots.pDevice, types.getPointer(), 4);
		assertArrayEquals(new NFImpressionType[] { NFImpressionType.LIVE_SCAN_PLAIN }, types.getObjectArray(count));
	}

	@Test
	public void capturesTheTouchingFinger() throws Exception {
		// The finger touches after 300 ms, so the capture cannot end sooner, as the time check
		// below confirms.
		sensor.fingerAfter(300);
		long start = System.currentTimeMillis();
		Host.Capture capture = capture();
		assertTrue(System.currentTimeMillis() - start >= 300);
		assertEquals(NBiometricStatus.OK, capture.status);
		NImage image = capture.images[0];
		assertEquals(180, image.getWidth());
		assertEquals(256, image.getHeight());
		// The image is 180 by 256 pixels at 385 ppi.
		assertEquals(385f, image.getHorzResolution(), 0);
		assertEquals(385f, image.getVertResolution(), 0);
		// Scans row 128, the middle of the 256 rows, using the stride to find the row's start; the
		// & 0xFF reads each pixel byte as 0 to 255.
		int dark = 255, light = 0;
		for (int x = 0; x < 180; x++) {
			dark = Math.min(dark, image.getPixels().get(128 * image.getStride() + x) & 0xFF);
			light = Math.max(light, image.getPixels().get(128 * image.getStride() + x) & 0xFF);
		}
		assertTrue(dark < 100 && light > 180); // ridges and valleys
	}

	@Test
	public void cancelFromAnotherThreadEndsTheCapture() throws Exception {
		sensor.fingerAfter(-1);
		other.fingerAfter(-1); // the plug-in talks to the first sensor it finds, either of the two
		// With no finger on either sensor, the test expects the cancel after 500 ms, not a finger,
		// to end the capture.
		Thread canceller = Host.cancelLater(scanner, 500);
		Host.Capture capture = capture();
		canceller.join();
		assertEquals(NBiometricStatus.CANCELED, capture.status);
		assertNull(capture.images[0]);
	}
}
