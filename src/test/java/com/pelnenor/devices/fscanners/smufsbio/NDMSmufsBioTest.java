/*
 * Tests the Smufsbio plug-in, which reaches a paired Bluetooth scanner through a connection string
 * instead of listing it. setUp pairs "SMUFS-BT" at a MAC address and connects with that Mac and
 * Id=7. The tests check the id and serial taken from that string, a capture, a cancel both while
 * no finger is placed and while the sensor never powers up, and the refusal of a MAC that is not
 * paired.
 */
package com.pelnenor.devices.fscanners.smufsbio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelnenor.biometrics.NBiometricStatus;
import com.pelnenor.biometrics.NFImpressionType;
import com.pelnenor.biometrics.NFPosition;
import com.pelnenor.devices.Example;
import com.pelnenor.devices.Host;
import com.pelnenor.devices.NDevice;
import com.pelnenor.devices.NDeviceManager;
import com.pelnenor.images.NImage;
import com.smufsbio.btsdk.PairedScanner;
import com.smufsbio.btsdk.SmufsBTDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NDMSmufsBioTest {

	private NDeviceManager deviceManager;
	private NDevice scanner;

	@Before
	public void setUp() {
		Example.setUp();
		PairedScanner.attach("SMUFS-BT", "00:11:22:33:44:55");
		deviceManager = new NDeviceManager();
		deviceManager.initialize();
		// The id becomes "Smufsbio 7" from Id, and the serial becomes "SB" plus the MAC without
		// colons.
		scanner = deviceManager.connectToDevice("Smufsbio", "Mac=00:11:22:33:44:55;Id=7");
	}

	@After
	public void tearDown() {
		deviceManager.dispose();
	}

	@Test
	public void capturesTheScannersFingerprint() {
		assertEquals("Smufsbio 7", scanner.getId());
		assertEquals("SB001122334455", scanner.getSerialNumber());
		Host.Capture capture = Host.captureFinger(scanner, NFImpressionType.LIVE_SCAN_PLAIN, NFPosition.UNKNOWN, new NFPosition[0], 10000);
		assertEquals(NBiometricStatus.OK, capture.status);
		NImage image = capture.images[0];
		assertEquals(256, image.getWidth());
		assertEquals(508f, image.getHorzResolution(), 0);
		assertEquals(508f, image.getVertResolution(), 0);
		// The plug-in sets this capture property to false.
		assertEquals(Boolean.FALSE, capture.info.getProperty("Fingers.CheckDetectObjectsCleared"));
	}

	@Test
	public void cancelFromAnotherThreadEndsTheCapture() throws InterruptedException {
		// With no finger placed, only the cancel at 500 ms can end the capture.
		SmufsBTDevice.placeFinger("SMUFS-BT", false);
		Thread canceller = Host.cancelLater(scanner, 500);
		Host.Capture capture = Host.captureFinger(scanner, NFImpressionType.LIVE_SCAN_PLAIN, NFPosition.UNKNOWN, new NFPosition[0], 20000);
		canceller.join();
		assertEquals(NBiometricStatus.CANCELED, capture.status);
		assertNull(capture.images[0]);
	}

	@Test
	public void cancelEndsACaptureWhoseSensorNeverPowersUp() throws InterruptedException {
		SmufsBTDevice.failSensorPower("SMUFS-BT", true);
		final Host.Capture[] capture = new Host.Capture[1];
		Thread capturer = new Thread(() -> capture[0] = Host.captureFinger(scanner, NFImpressionType.LIVE_SCAN_PLAIN, NFPosition.UNKNOWN, new NFPosition[0], 20000));
		boolean canceled;
		try {
			capturer.start();
			Thread canceller = Host.cancelLater(scanner, 500);
			// Waits at most 5000 ms, and records whether the cancel call returned. The sensor
			// fault is cleared in finally, so a cancel that hangs does not leave the fault set for
			// later tests.
			canceller.join(5000);
			canceled = !canceller.isAlive();
		} finally {
			SmufsBTDevice.failSensorPower("SMUFS-BT", false);
		}
		capturer.join();
		assertTrue(canceled);
		assertEquals(NBiometricStatus.CANCELED, capture[0].status);
		assertNull(capture[0].images[0]);
	}

	@Test
	public void aScannerThatIsNotPairedIsReported() {
		try {
			// No Id is given, and the unpaired MAC is refused with a SmufsBioException
			// "DEVICE_NOT_PAIRED".
			deviceManager.connectToDevice("Smufsbio", "Mac=66:77:88:99:AA:BB");
			fail();
		} catch (Exception e) {
			assertTrue(e instanceof SmufsBioException);
			assertEquals("DEVICE_NOT_PAIRED", e.getMessage());
		}
		// The failed connect leaves no device behind under the bare "Smufsbio " prefix.
		assertFalse(deviceManager.getDevices().contains("Smufsbio "));
	}

}
