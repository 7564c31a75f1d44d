/*
 * Tests the FutronicBluetooth plugin against Bluetooth scanners reached by MAC address. It covers
 * how the plugin describes its connect parameters, connecting and disconnecting, a missing Mac,
 * image capture, canceling, and how error frames and damaged frames become FutronicException
 * codes. setUp attaches a scanner and initializes a manager. connect() adds it as "FS-1", and
 * failNext arms a fault for a later command. captureError captures once, returns the exception's
 * code and always disconnects FS-1, so the same Id can be connected again within the same test.
 */
package com.pelnenor.devices.fscanners.futronic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelnenor.beans.NParameterDescriptor;
import com.pelnenor.biometrics.NBiometricStatus;
import com.pelnenor.biometrics.NFImpressionType;
import com.pelnenor.biometrics.NFPosition;
import com.pelnenor.devices.Example;
import com.pelnenor.devices.Host;
import com.pelnenor.devices.NDevice;
import com.pelnenor.devices.NDeviceManager;
import com.pelnenor.devices.NDeviceType;
import com.pelnenor.images.NImage;
import com.pelnenor.lang.NAttribute;
import com.pelnenor.plugins.NPlugin;
import com.pelnenor.util.NPropertyBag;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NDMFutronicBluetoothTest {
	private static final String MAC = "00:1B:FC:00:00:01";

	private NDeviceManager deviceManager;
	private FutronicBluetoothScanner scanner;

	@Before
	public void setUp() {
		Example.setUp();
		// The scanner handle is kept so tests can inject faults with failNext.
		scanner = FutronicBluetoothScanner.attach(MAC, "FS28");
		deviceManager = new NDeviceManager();
		deviceManager.initialize();
	}

	@After
	public void tearDown() {
		deviceManager.dispose();
	}

	private static NPlugin plugin() {
		return NDeviceManager.getPluginManager().getPlugins().get("FutronicBluetooth");
	}

	private NDevice connect() {
		return deviceManager.connectToDevice("FutronicBluetooth", "Mac=" + MAC + ";Id=FS-1;DisplayName=Front desk");
	}

	private int captureError() {
		try {
			Host.captureFinger(connect(), NFImpressionType.LIVE_SCAN_PLAIN, NFPosition.UNKNOWN, new NFPosition[0], 10000);
			// fail() throws AssertionError, which catch (Exception) does not catch, so a capture
			// that succeeds still fails the test.
			fail();
		} catch (Exception e) {
			assertTrue(e.toString(), e instanceof FutronicException);
			return ((FutronicException) e).getErrorCode();
		} finally {
			// FS-1 is disconnected in finally, on success and failure alike, so the next
			// captureError can connect it again.
			deviceManager.disconnectFromDevice(deviceManager.getDevices().get("FS-1"));
		}
		return 0;
	}

	@Test
	public void describesItsConnectParameters() {
		assertTrue(NDeviceManager.isConnectToDeviceSupported(plugin()));
		NParameterDescriptor[] parameters = NDeviceManager.getConnectToDeviceParameters(plugin());
		// The parameters follow the same scheme as the Smufsbio plugin: Mac is required, while Id
		// and DisplayName are optional.
		assertEquals(3, parameters.length);
		assertEquals("Mac", parameters[0].getName());
		assertFalse(parameters[0].getAttributes().contains(NAttribute.OPTIONAL));
		assertEquals("Id", parameters[1].getName());
		assertTrue(parameters[1].getAttributes().contains(NAttribute.OPTIONAL));
		assertEquals("DisplayName", parameters[2].getName());
		assertTrue(parameters[2].getAttributes().contains(NAttribute.OPTIONAL));
	}

	@Test
	public void connectsListsAndDisconnects() {
		NDevice named = connect();
		assertEquals("FS-1", named.getId());
		assertEquals("Front desk", named.getDisplayName());
		assertEquals("FutronicBluetooth", named.getMake());
		assertTrue(named.getDeviceType().contains(NDeviceType.FINGER_SCANNER));

		NPropertyBag parameters = new NPropertyBag();
		parameters.add("Mac", "00:1B:FC:00:00:02");
		NDevice plain = deviceManager.connectToDevice(plugin(), parameters);
		// Without Id or DisplayName, both default to the plugin name, a space and the MAC.
		assertEquals("FutronicBluetooth 00:1B:FC:00:00:02", plain.getId());
		assertEquals("FutronicBluetooth 00:1B:FC:00:00:02", plain.getDisplayName());
		assertTrue(deviceManager.getDevices().contains("FS-1"));

		NDeviceManager other = new NDeviceManager();
		try {
			other.initialize();
			try {
				// A manager that did not connect FS-1 cannot disconnect it and is refused with
				// IllegalArgumentException.
				other.disconnectFromDevice(other.getDevices().get("FS-1"));
				fail();
			} catch (IllegalArgumentException e) {
				assertEquals("Can not disconnect from the specified device", e.getMessage());
			}
		} finally {
			other.dispose();
		}
		// Disconnecting one device leaves the other one connected.
		deviceManager.disconnectFromDevice(named);
		assertFalse(deviceManager.getDevices().contains("FS-1"));
		assertTrue(deviceManager.getDevices().contains(plain.getId()));
	}

	@Test
	public void aMissingMacIsReported() {
		try {
			deviceManager.connectToDevice("FutronicBluetooth", "Id=FS-1");
			fail();
		} catch (IllegalArgumentException e) {
			// This plugin's message starts "Mac not specified", which is worded unlike the
			// Smufsbio plugin's.
			assertEquals("Mac not specified in the parameters", e.getMessage());
		}
		assertFalse(deviceManager.getDevices().contains("FS-1"));
	}

	@Test
	public void capturesTheScannersImage() {
		Host.Capture capture = Host.captureFinger(connect(), NFImpressionType.LIVE_SCAN_PLAIN, NFPosition.UNKNOWN, new NFPosition[0], 10000);
		assertEquals(NBiometricStatus.OK, capture.status);
		NImage image = capture.images[0];
		// The image is 320 by 480 at 500 pixels per inch.
		assertEquals(320, image.getWidth());
		assertEquals(480, image.getHeight());
		assertEquals(500f, image.getHorzResolution(), 0);
		assertEquals(500f, image.getVertResolution(), 0);
		// the scanner sends the picture inverted: the background is white again, the ridges dark
		assertEquals((byte) 0xFF, image.getPixels().get(0));
		// Index 240 * 320 + 160 is row 240, column 160, the middle of the image, where the ridges
		// should not be white.
		assertNotEquals((byte) 0xFF, image.getPixels().get(240 * 320 + 160));
	}

	@Test
	public void cancelFromAnotherThreadEndsTheCapture() throws InterruptedException {
		NDevice device = connect();
		// The cancel comes after 500 ms, well within the 10000 ms timeout.
		Thread canceller = Host.cancelLater(device, 500);
		Host.Capture capture = Host.captureFinger(device, NFImpressionType.LIVE_SCAN_PLAIN, NFPosition.UNKNOWN, new NFPosition[0], 10000);
		canceller.join();
		assertEquals(NBiometricStatus.CANCELED, capture.status);
		assertNull(capture.images[0]);
	}

	@Test
	public void aScannerErrorFrameIsReportedWithItsCode() {
		scanner.failNext(0x36, 0, -1);
		// With a failure armed for command 0x36, the capture ends with
		// CONVERT_WSQ_COMMAND_NOT_SUPPORTED.
		assertEquals(FutronicException.CONVERT_WSQ_COMMAND_NOT_SUPPORTED, captureError());
	}

	/**
	 * The timeout bounds the test if a refused command leaves the capture waiting.
	 */
	@Test(timeout = 30000)
	public void everyDownloadSampleCommandIsRefused() {
		// Command 0x4d with 0x28 as its third argument reports the ANSI sample refusal. With 0x11
		// below, it reports the plain sample refusal.
		scanner.failNext(0x4d, 0, 0x28, -1);
		assertEquals(FutronicException.DOWNLOAD_ANSI_SAMPLE_COMMAND_NOT_SUPPORTED, captureError());
		scanner.failNext(0x4d, 0, 0x11, -1);
		assertEquals(FutronicException.DOWNLOAD_SAMPLE_COMMAND_NOT_SUPPORTED, captureError());
	}

	@Test
	public void twoScannersCaptureAtTheSameTimeEachFromItsOwn() throws InterruptedException {
		// Only the second scanner is armed to fail, so each thread's result shows which scanner it
		// talked to.
		FutronicBluetoothScanner.attach("00:1B:FC:00:00:02", "FS28").failNext(0x36, 0, -1);
		final NDevice second = deviceManager.connectToDevice("FutronicBluetooth", "Mac=00:1B:FC:00:00:02;Id=FS-2");
		final Exception[] errors = new Exception[1];
		Thread other = new Thread(new Runnable() {
			public void run() {
				try {
					Host.captureFinger(second, NFImpressionType.LIVE_SCAN_PLAIN, NFPosition.UNKNOWN, new NFPosition[0], 10000);
				} catch (Exception e) {
					// The array hands the exception back to the test thread, and join makes the
					// write visible before it is read.
					errors[0] = e;
				}
			}
		});
		other.start();
		Host.Capture capture = Host.captureFinger(connect(), NFImpressionType.LIVE_SCAN_PLAIN, NFPosition.UNKNOWN, new NFPosition[0], 10000);
		other.join();
		assertEquals(NBiometricStatus.OK, capture.status);
		assertTrue(String.valueOf(errors[0]), errors[0] instanceof FutronicException);
		assertEquals(FutronicException.CONVERT_WSQ_COMMAND_NOT_SUPPORTED, ((FutronicException) errors[0]).getErrorCode());
	}

	@Test
	public void framesAreCheckedForMarkersChecksumAndLength() {
		// Damaged image frames of the full 320 * 480 size: third arguments 0 and 12 give
		// INVALID_COMMAND_DATA, and 11 gives CHECKSUM_ERROR.
		scanner.failNext(FutronicBluetoothScanner.IMAGE_COMMAND, 320 * 480, 0);
		assertEquals(FutronicException.INVALID_COMMAND_DATA, captureError());
		scanner.failNext(FutronicBluetoothScanner.IMAGE_COMMAND, 320 * 480, 12);
		assertEquals(FutronicException.INVALID_COMMAND_DATA, captureError());
		scanner.failNext(FutronicBluetoothScanner.IMAGE_COMMAND, 320 * 480, 11);
		assertEquals(FutronicException.CHECKSUM_ERROR, captureError());
		// A frame one byte longer than 320 * 480 is rejected as DATA_SIZE_TOO_LARGE.
		scanner.failNext(FutronicBluetoothScanner.IMAGE_COMMAND, 320 * 480 + 1, -1);
		assertEquals(FutronicException.DATA_SIZE_TOO_LARGE, captureError());
		// Each armed fault is used up by one capture, so a capture with nothing armed succeeds.
		assertEquals(NBiometricStatus.OK, Host.captureFinger(connect(), NFImpressionType.LIVE_SCAN_PLAIN, NFPosition.UNKNOWN, new NFPosition[0], 10000).status);
	}
}
