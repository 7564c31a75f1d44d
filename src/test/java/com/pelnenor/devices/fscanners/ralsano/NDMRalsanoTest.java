/*
 * Tests the Ralsano fingerprint plug-in and its driver wrapper under Robolectric, with one scanner
 * attached through ShadowRalsanoFP300UNDK and looked up by a fixed id. The listing is checked both
 * through the device's getters and through the module's function slots called by JNA. Other tests
 * cover the captured image's content, cancel together with refusal of a concurrent capture,
 * closing of the USB connection, permission answers, and the RalsanoFP300UNDK wrapper on its own.
 * When a permission answer is needed, the capture runs on another thread while the test thread
 * idles the main looper to deliver it.
 */
package com.pelnenor.devices.fscanners.ralsano;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.pelnenor.biometrics.NBiometricStatus;
import com.pelnenor.biometrics.NFImpressionType;
import com.pelnenor.biometrics.NFPosition;
import com.pelnenor.devices.Example;
import com.pelnenor.devices.Host;
import com.pelnenor.devices.NDevice;
import com.pelnenor.devices.NDeviceManager;
import com.pelnenor.devices.NDevices;
import com.jalvarel.fingerprint.NXTSensor.ShadowRoutedUsbConnection;
import com.pelnenor.images.NImage;
import com.pelnenor.jna.NEnumArray;
import com.pelnenor.lang.NCore;
import com.ralsano.fp300u.RalsanoFP300UNDK;
import com.sun.jna.Function;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsbManager;

import java.nio.ByteBuffer;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class NDMRalsanoTest {

	/**
	 * The display name, "Ralsano 360u" plus the USB device path, followed by " (20001)".
	 */
	private static final String ID = "Ralsano 360u /dev/bus/usb/020/001 (20001)";

	private UsbDevice usbDevice;
	private NDeviceManager deviceManager;
	private NDevice scanner;

	@Before
	public void setUp() {
		Example.setUp();
		usbDevice = ShadowRalsanoFP300UNDK.attach();
		deviceManager = new NDeviceManager();
		deviceManager.initialize();
		scanner = deviceManager.getDevices().get(ID);
	}

	@After
	public void tearDown() {
		deviceManager.dispose();
	}

	/**
	 * Calls a slot that takes the device pointer and an out int. It asserts that the call returns
	 * 0 and then gives back the out value.
	 */
	private static int getInt(Pointer proc, Pointer pDevice) {
		IntByReference rValue = new IntByReference();
		assertEquals(0, Function.getFunction(proc).invokeInt(new Object[] {pDevice, rValue}));
		return rValue.getValue();
	}

	@Test
	public void listsTheScanner() {
		assertEquals("Ralsano 360u /dev/bus/usb/020/001", scanner.getDisplayName());
		assertEquals("Ralsano 360u", scanner.getMake());
		assertEquals("/dev/bus/usb/020/001", scanner.getModel());
		NDevices.Slots slots = NDevices.getSlots(scanner);
		// The vendor and product ids that the slot reports are the same pair that isRalsanoDevice
		// accepts below.
		assertEquals(3018, getInt(slots.table.pGetBiometricDeviceVendorIdProc, slots.pDevice));
		assertEquals(33632, getInt(slots.table.pGetBiometricDeviceDeviceProductIdProc, slots.pDevice));
		NEnumArray<NFImpressionType> types = new NEnumArray<NFImpressionType>(NFImpressionType.class, 4);
		// The slot fills up to 4 entries and returns how many it wrote. Only that many are read,
		// and only LIVE_SCAN_PLAIN is supported.
		int count = Function.getFunction(slots.table.pGetFScannerSupportedImpressionTypesProc).invokeInt(new Object[] {slots.pDevice, types.getPointer(), 4});
		assertArrayEquals(new NFImpressionType[] {NFImpressionType.LIVE_SCAN_PLAIN}, types.getObjectArray(count));
	}

	@Test
	public void capturesTheScannersFingerprint() {
		Host.Capture capture = Host.captureFinger(scanner, NFImpressionType.LIVE_SCAN_PLAIN, NFPosition.UNKNOWN, new NFPosition[0], 10000);
		assertEquals(NBiometricStatus.OK, capture.status);
		NImage image = capture.images[0];
		assertEquals(640, image.getWidth());
		assertEquals(480, image.getHeight());
		assertEquals(500f, image.getHorzResolution(), 0.01f);
		assertEquals(500f, image.getVertResolution(), 0.01f);
		// the image starts with the sensor's white top row, not with the BMP's palette
		ByteBuffer pixels = image.getPixels();
		for (int x = 0; x < 640; x++) {
			assertEquals((byte) 255, pixels.get(x));
		}
		// Offset 240 * 640 + 320 is the middle pixel of the 640 x 480 image, at row 240 and column
		// 320. Either it or the pixel 5 to its right is non-white, so the finger is in the image.
		assertTrue(pixels.get(240 * 640 + 320) != (byte) 255 || pixels.get(240 * 640 + 325) != (byte) 255);
	}

	@Test
	public void cancelFromAnotherThreadEndsTheCaptureAndASecondCaptureIsRefused() throws InterruptedException {
		// With no finger, the first capture waits until the cancel at 1500 ms. The second capture
		// starts at 500 ms, while the first is still running, and is refused.
		ShadowRalsanoFP300UNDK.setFinger(false);
		Thread canceller = Host.cancelLater(scanner, 1500);
		final Throwable[] refusal = new Throwable[1];
		Thread second = new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(500);
					Host.captureFinger(scanner, NFImpressionType.LIVE_SCAN_PLAIN, NFPosition.UNKNOWN, new NFPosition[0], 10000);
				} catch (Throwable e) {
					refusal[0] = e;
				}
			}
		});
		second.start();
		Host.Capture capture = Host.captureFinger(scanner, NFImpressionType.LIVE_SCAN_PLAIN, NFPosition.UNKNOWN, new NFPosition[0], 20000);
		canceller.join();
		second.join();
		assertEquals(NBiometricStatus.CANCELED, capture.status);
		assertNull(capture.images[0]);
		// The waiting frames were previewed as OBJECT_NOT_FOUND.
		assertTrue(capture.previews.contains(NBiometricStatus.OBJECT_NOT_FOUND));
		assertTrue(refusal[0] instanceof IllegalStateException);
		assertEquals("Scanner is already capturing", refusal[0].getMessage());
	}

	/** Runs the host's capture on another thread while this (main) thread delivers the permission answer. */
	private FutureTask<Host.Capture> startCapture() {
		FutureTask<Host.Capture> task = new FutureTask<Host.Capture>(new Callable<Host.Capture>() {
			public Host.Capture call() {
				return Host.captureFinger(scanner, NFImpressionType.LIVE_SCAN_PLAIN, NFPosition.UNKNOWN, new NFPosition[0], 10000);
			}
		});
		new Thread(task).start();
		return task;
	}

	/**
	 * Idles the main looper every 10 ms until the task ends, so a permission answer posted there
	 * is delivered.
	 */
	private static Host.Capture finish(FutureTask<Host.Capture> task) throws Exception {
		while (!task.isDone()) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return task.get();
	}

	@Test
	public void aCaptureClosesTheConnectionItOpened() {
		// Counts earlier closes first, so only the close added by this one capture is checked.
		int closed = ShadowRoutedUsbConnection.closed(usbDevice);
		assertEquals(NBiometricStatus.OK, Host.captureFinger(scanner, NFImpressionType.LIVE_SCAN_PLAIN, NFPosition.UNKNOWN, new NFPosition[0], 10000).status);
		assertEquals(closed + 1, ShadowRoutedUsbConnection.closed(usbDevice));
	}

	/** A permission request waits for its own answer, also after an earlier request was refused. */
	@Test
	public void aSecondPermissionRequestWaitsForTheUsersAnswer() throws Exception {
		ShadowUsbManager usbManager = shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class));
		usbManager.revokePermission(usbDevice, RuntimeEnvironment.getApplication().getPackageName());
		try {
			finish(startCapture());
			fail();
		} catch (ExecutionException e) {
			// The refused request ends the first capture with the driver's "No permission" error.
			assertEquals("Ralsano error occured : No permission", e.getCause().getMessage());
		}
		FutureTask<Host.Capture> capture = startCapture();
		// Waits until the second capture's request has been posted to the main looper before
		// granting permission. Only then is the grant the answer to that request.
		while (shadowOf(Looper.getMainLooper()).isIdle()) {
			Thread.sleep(10);
		}
		usbManager.addOrUpdateUsbDevice(usbDevice, true);
		assertEquals(NBiometricStatus.OK, finish(capture).status);
	}

	@Test
	public void theDriverWrapperConnectsCapturesAndDisconnects() throws RalsanoException {
		// The vendor must be 3018 and the product either 33632 or 33120.
		assertTrue(RalsanoFP300UNDK.isRalsanoDevice(3018, 33632));
		assertTrue(RalsanoFP300UNDK.isRalsanoDevice(3018, 33120));
		assertFalse(RalsanoFP300UNDK.isRalsanoDevice(3018, 1616));
		assertFalse(RalsanoFP300UNDK.isRalsanoDevice(2694, 33632));
		// The wrapper is driven in this order: initialize, connectDevice, captureImage into the
		// caller's buffer, disconnect, close.
		RalsanoFP300UNDK api = new RalsanoFP300UNDK(NCore.getContext());
		api.initialize();
		api.connectDevice(usbDevice);
		byte[] bmp = new byte[308278];
		assertTrue(api.captureImage(bmp));
		// The buffer is filled with a BMP, which starts with "BM".
		assertEquals('B', bmp[0]);
		assertEquals('M', bmp[1]);
		api.disconnect();
		// After disconnect, a capture throws RalsanoException instead of returning false.
		try {
			api.captureImage(bmp);
			fail();
		} catch (RalsanoException e) {
			assertEquals("Ralsano error occured : Device not connected", e.getMessage());
		}
		api.close();
	}

}
