/*
 * Tests the Mantra MIS100V2 iris plug-in and the MIS100 SDK under Robolectric, with one scanner of
 * serial MS2100042 attached and listed as an NIrisScanner under a fixed id. Most tests capture
 * through capture(). It runs Host.captureIris on another thread while the test thread idles the
 * main looper to deliver the SDK's broadcasts, and it can cancel or detach the scanner once the
 * first preview has come. Other tests call the capture slot directly, check how error codes map to
 * messages, and drive the SDK's MIS100 class the way an app would.
 */
package com.pelnenor.devices.irisscanners.mantra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.pelnenor.biometrics.NBiometricStatus;
import com.pelnenor.biometrics.NEPosition;
import com.pelnenor.devices.Example;
import com.pelnenor.devices.Host;
import com.pelnenor.devices.NDeviceManager;
import com.pelnenor.devices.NDevices;
import com.pelnenor.devices.NIrisScanner;
import com.pelnenor.devices.standin.UsbHost;
import com.pelnenor.images.NImage;
import com.pelnenor.lang.NResult;
import com.pelnenor.stubs.mantra.MIS100Scanner;
import com.rentevan.mis100.DeviceInfo;
import com.rentevan.mis100.IrisData;
import com.rentevan.mis100.MIS100;
import com.rentevan.mis100.MIS100Event;
import com.rentevan.mis100.mis100api;
import com.sun.jna.Function;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.ptr.IntByReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class MantraTest {

	private static final String ID = "Mantra MIS100V2 #1002";

	private UsbDevice usbDevice;
	private NDeviceManager manager;
	private NIrisScanner scanner;

	@Before
	public void setUp() {
		Example.setUp();
		usbDevice = MIS100Scanner.attach("MS2100042");
		manager = new NDeviceManager();
		manager.initialize();
		scanner = (NIrisScanner) manager.getDevices().get(ID);
	}

	@After
	public void tearDown() {
		manager.dispose();
	}

	/**
	 * Never takes the scanner off the bus.
	 */
	private Host.Capture capture(final int timeoutMilliseconds, boolean cancelOnPreview) throws Exception {
		return capture(timeoutMilliseconds, cancelOnPreview, false);
	}

	/**
	 * Runs the host's capture on another thread while this (main) thread delivers the SDK's broadcasts; it cancels
	 * the capture, or takes the scanner off the bus, once the first preview has come.
	 */
	private Host.Capture capture(final int timeoutMilliseconds, boolean cancelOnPreview, boolean detachOnPreview) throws Exception {
		// The Capture is created here and handed to captureIris, so the loop below can see
		// previews while the capture is still running.
		final Host.Capture capture = new Host.Capture();
		FutureTask<Host.Capture> task = new FutureTask<Host.Capture>(new Callable<Host.Capture>() {
			public Host.Capture call() {
				return Host.captureIris(scanner, NEPosition.UNKNOWN, timeoutMilliseconds, capture);
			}
		});
		new Thread(task).start();
		Thread canceller = null;
		while (!task.isDone()) {
			shadowOf(Looper.getMainLooper()).idle();
			// Starts at most one canceller, with no delay, as soon as the first preview is seen.
			if (cancelOnPreview && canceller == null && !capture.previews.isEmpty()) {
				canceller = Host.cancelLater(scanner, 0);
			}
			if (detachOnPreview && !capture.previews.isEmpty()) {
				UsbHost.detach(usbDevice);
				// Cleared so that the detach happens only once.
				detachOnPreview = false;
			}
			Thread.sleep(10);
		}
		// Joined so that the canceller does not outlive the test.
		if (canceller != null) {
			canceller.join();
		}
		// Rethrows a failed capture as ExecutionException, with the plug-in's exception as its
		// cause.
		return task.get();
	}

	@Test
	public void listsTheScannerAsAnIrisScanner() {
		assertEquals(ID, scanner.getId());
		assertEquals("Mantra MIS100V2", scanner.getDisplayName());
		assertEquals("Mantra", scanner.getMake());
		assertEquals("MIS100V2", scanner.getModel());
	}

	@Test
	public void supportedPositions() {
		assertArrayEquals(new NEPosition[] {NEPosition.UNKNOWN}, scanner.getSupportedPositions());
	}

	@Test
	public void captureSendsPreviewsThenTheImage() throws Exception {
		Host.Capture capture = capture(10000, false);
		assertEquals(NBiometricStatus.OK, capture.status);
		assertFalse(capture.previews.isEmpty());
		assertEquals(1, capture.imageCount);
		NImage image = capture.images[0];
		assertEquals(640, image.getWidth());
		assertEquals(480, image.getHeight());
		assertEquals("MS2100042", scanner.getSerialNumber());
	}

	@Test
	public void shortTimeoutEndsAsTimeout() throws Exception {
		// 300 ms is too short for an image here, so the capture ends as TIMEOUT with no image.
		Host.Capture capture = capture(300, false);
		assertEquals(NBiometricStatus.TIMEOUT, capture.status);
		assertEquals(0, capture.imageCount);
		assertNull(capture.images[0]);
	}

	@Test
	public void cancelFromAnotherThreadEndsAsCanceled() throws Exception {
		Host.Capture capture = capture(10000, true);
		assertEquals(NBiometricStatus.CANCELED, capture.status);
		assertEquals(0, capture.imageCount);
	}

	/** A scanner that leaves the bus during the capture ends it with the driver's error. */
	@Test(timeout = 60000)
	public void aDeviceErrorDuringTheCaptureEndsIt() throws Exception {
		try {
			// Detaches after the first preview; the 60000 ms test timeout stops the test if the
			// capture never ends.
			capture(10000, false, true);
			fail();
		} catch (ExecutionException e) {
			assertTrue(e.getCause() instanceof IllegalStateException);
			assertEquals("No Device Connected", e.getCause().getMessage());
		}
	}

	/** A capture that fails before it starts reports its own error, also after a capture that ended OK. */
	@Test
	public void aRefusalAfterAnOkCaptureIsItsOwn() throws Exception {
		assertEquals(NBiometricStatus.OK, capture(10000, false).status);
		// After an OK capture, the next failure must carry its own message, "No supported devices
		// found.", instead of any result left from the earlier capture.
		UsbHost.detach(usbDevice);
		try {
			capture(1000, false);
			fail();
		} catch (ExecutionException e) {
			assertTrue(e.getCause() instanceof IllegalStateException);
			assertEquals("No supported devices found.", e.getCause().getMessage());
		}
	}

	/** The slot refuses a manual capture and a capture of a scanner that has left the bus. */
	@Test
	public void captureRefusals() throws Exception {
		NDevices.Slots slots = NDevices.getSlots(scanner);
		// Room for one image pointer, zeroed so that nothing stale is read back.
		Memory arhImages = new Memory(Native.POINTER_SIZE);
		arhImages.clear();
		// The slot is called for a manual capture with a 1000 ms timeout. The module refuses it,
		// and NResult.check turns the result into UnsupportedOperationException.
		int result = Function.getFunction(slots.table.pCaptureIrisScannerProc).invokeInt(new Object[] {slots.pDevice, new Host.Capture().info.getHandle(),
				NEPosition.UNKNOWN.getValue(), null, 0, false, 1000, null, 0, arhImages, 1, new IntByReference(), new IntByReference(), null, Host.PARAM});
		try {
			NResult.check(result);
			fail();
		} catch (UnsupportedOperationException e) {
			assertEquals("Module does not support non-automatic capturing", e.getMessage());
		}
		// Removed from the USB manager with no broadcast delivered, and the next capture still
		// fails with IllegalStateException.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class)).removeUsbDevice(usbDevice);
		try {
			capture(1000, false);
			fail();
		} catch (ExecutionException e) {
			assertTrue(e.getCause() instanceof IllegalStateException);
		}
	}

	/** Success is the one code without a message; every other code, listed or not, is an error with one. */
	@Test
	public void errorCodesToMessages() {
		// CheckError returns 0 and sets ErrorString to "None" only for success. Other codes return
		// -1 and set a message, and a code with no text of its own gets "Unknown Error".
		assertEquals(0, mis100api.CheckError(mis100api.MIS100_E_SUCCESS));
		assertEquals("None", mis100api.ErrorString);
		assertEquals(-1, mis100api.CheckError(mis100api.MIS100_E_CAPTURING_STOPPED));
		assertEquals("Capturing stopped", mis100api.ErrorString);
		assertEquals(-1, mis100api.CheckError(mis100api.MIS100_E_EEPROM_READ_FAILED));
		assertEquals("Unknown Error", mis100api.ErrorString);
	}

	/** The SDK's own calls on the scanner, as an app of the SDK makes them. */
	@Test
	public void sdkCalls() {
		final int[] frames = new int[1];
		final MIS100 mis100 = new MIS100(new MIS100Event() {
			public void OnDeviceAttached(int vid, int pid, boolean hasPermission) {
			}

			public void OnDeviceDetached() {
			}

			public void OnMIS100AutoCaptureCallback(int errorCode, int quality, byte[] image) {
				// Counts only frames delivered without error that decode to a 640-pixel-wide
				// bitmap.
				if (errorCode == 0 && BitmapFactory.decodeByteArray(image, 0, image.length).getWidth() == 640) {
					frames[0]++;
				}
			}

			public void OnHostCheckFailed(String err) {
			}
		});
		assertTrue(mis100.SetApplicationContext(RuntimeEnvironment.getApplication()));
		// Idled so the attach broadcast is handled before IsConnected is asked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(mis100.IsConnected());
		assertEquals(0, mis100.Init());
		DeviceInfo info = mis100.GetDeviceInfo();
		assertEquals("MS2100042", info.SerialNo());
		assertEquals("Mantra", info.Make());
		assertEquals("MIS100V2", info.Model());
		assertEquals(640 * 480, info.Width() * info.Height());
		assertFalse(mis100.GetSDKVersion().isEmpty());

		IrisData iris = new IrisData();
		// Asks for quality 40 within 10000 ms. Success returns 0, after at least one preview frame
		// and with the stored quality at or above 40.
		assertEquals(0, mis100.AutoCapture(iris, 40, 10000));
		assertTrue(frames[0] > 0 && iris.Quality() >= 40);
		assertEquals(640, BitmapFactory.decodeByteArray(iris.IRISImage(), 0, iris.IRISImage().length).getWidth());
		assertEquals(640 * 480, iris.RawData().length);
		assertTrue(iris.ISOTemplate().length > 0);
		// The K7 image is longer than its pixel count by 1078 + 652 bytes, and it decodes to
		// K7ImageWidth.
		assertEquals(iris.K7ImageWidth() * iris.K7ImageHeight() + 1078 + 652, iris.K7Image().length);
		assertEquals(iris.K7ImageWidth(), BitmapFactory.decodeByteArray(iris.K7Image(), 0, iris.K7Image().length).getWidth());

		Thread stopper = new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					return;
				}
				assertEquals(0, mis100.StopAutoCapture());
			}
		});
		stopper.start();
		// This call returns only when the stopper thread stops it, about 200 ms later, with
		// MIS100_E_CAPTURING_STOPPED.
		assertEquals(mis100api.MIS100_E_CAPTURING_STOPPED, mis100.AutoCapture(new IrisData(), 101, 0));
		assertTrue(mis100.RotateImage(1));
		assertEquals(0, mis100.UnInit());
		mis100.Dispose();

		// Once the scanner leaves the USB manager, IsConnected is false and the last error reads
		// "No Device Connected".
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class)).removeUsbDevice(usbDevice);
		assertFalse(mis100.IsConnected());
		assertEquals("No Device Connected", mis100.GetLastError());
		assertEquals("Timeout", mis100.GetErrorMsg(mis100api.MIS100_E_TIMEOUT));
		// An unlisted code such as -4242 maps to "Unknown Error".
		assertEquals("Unknown Error", mis100.GetErrorMsg(-4242));
	}
}
