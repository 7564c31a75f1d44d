/*
 * Tests a fingerprint scanner plug-in and the TrustFinger SDK under Robolectric. Each test starts
 * with two scanners attached, an A600 with serial 1001 and an A400 with serial 2002, and a freshly
 * initialized device manager that is disposed afterwards. Some tests go through the manager and
 * Host to check listing, hot-plugging, capture, cancel and firmware refusal. Others open SDK
 * devices directly through open() to check the SDK's own calls, and to check how its error codes
 * become TrustFingerException types and messages. A scanner attached or detached after setUp is
 * only seen by the manager once the main looper has been idled.
 */
package com.pelnenor.devices.fscanners.pelnofen.trustfinger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Looper;

import com.pelnenor.biometrics.NBiometricStatus;
import com.pelnenor.biometrics.NFImpressionType;
import com.pelnenor.biometrics.NFPosition;
import com.pelnenor.devices.Example;
import com.pelnenor.devices.Host;
import com.pelnenor.devices.NDevice;
import com.pelnenor.devices.NDeviceManager;
import com.pelnenor.images.NImage;
import com.pelnenor.lang.NCore;
import com.pelnofen.trustfinger.sdk.DeviceOpenListener;
import com.pelnofen.trustfinger.sdk.FingerPosition;
import com.pelnofen.trustfinger.sdk.ImgCompressAlg;
import com.pelnofen.trustfinger.sdk.LedIndex;
import com.pelnofen.trustfinger.sdk.LedStatus;
import com.pelnofen.trustfinger.sdk.SecurityLevel;
import com.pelnofen.trustfinger.sdk.TrustFinger;
import com.pelnofen.trustfinger.sdk.TrustFingerDevice;
import com.pelnofen.trustfinger.sdk.TrustFingerException;
import com.pelnofen.trustfinger.sdk.VerifyResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class NDMPelnofenTrustFingerTest {

	private NDeviceManager deviceManager;
	/**
	 * Kept so that tests can detach the scanner or change its USB permission later.
	 */
	private UsbDevice a600;
	private UsbDevice a400;

	@Before
	public void setUp() {
		Example.setUp();
		a600 = TrustFingerScanners.attach("A600", "1001", "4.3");
		a400 = TrustFingerScanners.attach("A400", "2002", "1.0");
		// The scanners are attached before the manager initializes, so its first listing already
		// holds both.
		deviceManager = new NDeviceManager();
		deviceManager.initialize();
	}

	@After
	public void tearDown() {
		deviceManager.dispose();
	}

	/**
	 * Captures a plain live scan at an unknown position, with no missing positions and a 20000 ms
	 * timeout, and returns the status, images and previews that Host collected.
	 */
	private static Host.Capture capture(NDevice scanner) {
		return Host.captureFinger(scanner, NFImpressionType.LIVE_SCAN_PLAIN, NFPosition.UNKNOWN, new NFPosition[0], 20000);
	}

	/**
	 * Initializes the SDK singleton and opens the scanner at the given index. The device is read
	 * as soon as openDevice returns, so the result is null unless openSuccess ran before then. A
	 * failed open reaches the caller as an IllegalStateException carrying the SDK's message.
	 */
	private static TrustFingerDevice open(int index) {
		TrustFinger trustFinger = TrustFinger.getInstance(NCore.getContext());
		trustFinger.initialize();
		final TrustFingerDevice[] opened = new TrustFingerDevice[1];
		trustFinger.openDevice(index, new DeviceOpenListener() {
			public void openSuccess(TrustFingerDevice device) {
				opened[0] = device;
			}

			public void openFail(String exception) {
				throw new IllegalStateException(exception);
			}
		});
		return opened[0];
	}

	@Test
	public void listsEachScannerAndFollowsAttachAndDetach() {
		// Ids are "Pelnofen <model> <serial>", while the display name leaves out the serial.
		NDevice scanner = deviceManager.getDevices().get("Pelnofen A600 1001");
		assertEquals("1001", scanner.getSerialNumber());
		assertEquals("Pelnofen A600", scanner.getDisplayName());
		assertEquals("Pelnofen", scanner.getMake());
		assertEquals("A600", scanner.getModel());
		assertTrue(deviceManager.getDevices().contains("Pelnofen A400 2002"));

		// Swaps the A600 for another A600 with serial 3003. After the looper is idled, the old id
		// is gone and the new one is listed, so two scanners of the same model are told apart by
		// serial.
		TrustFingerScanners.detach(a600);
		TrustFingerScanners.attach("A600", "3003", "4.2");
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(deviceManager.getDevices().contains("Pelnofen A600 1001"));
		assertTrue(deviceManager.getDevices().contains("Pelnofen A600 3003"));
	}

	@Test
	public void capturesFromTheScannerAskedFor() {
		Host.Capture capture = capture(deviceManager.getDevices().get("Pelnofen A400 2002"));
		assertEquals(NBiometricStatus.OK, capture.status);
		assertEquals(1, capture.imageCount);
		NImage image = capture.images[0];
		// 208 x 288 at 400 dpi is the A400's image, while the A600 gives 256 x 360 at 500 (see
		// sdkDeviceCallsWorkOnTheScanner). The size therefore shows which scanner captured.
		assertEquals(208, image.getWidth());
		assertEquals(288, image.getHeight());
		assertEquals(400f, image.getHorzResolution(), 0);
		assertEquals(400f, image.getVertResolution(), 0);
		// the frames before the finger landed previewed white, so the host went on until it came
		assertTrue(capture.previews.size() > 1);
		assertEquals(NBiometricStatus.OBJECT_NOT_FOUND, capture.previews.get(capture.previews.size() - 1));
	}

	@Test
	public void cancelFromAnotherThreadEndsTheCapture() throws InterruptedException {
		final NDevice scanner = deviceManager.getDevices().get("Pelnofen A600 1001");
		final AtomicBoolean ended = new AtomicBoolean();
		Thread canceller = new Thread(() -> {
			// cancels until the capture has ended: a cancel before the capture starts does nothing
			while (!ended.get()) {
				Host.cancel(scanner);
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		canceller.start();
		Host.Capture capture = capture(scanner);
		// Set only after capture() returns, so the canceller keeps cancelling until then. The join
		// keeps that thread from outliving the test.
		ended.set(true);
		canceller.join();
		assertEquals(NBiometricStatus.CANCELED, capture.status);
		// A canceled capture leaves its image slot empty.
		assertNull(capture.images[0]);
	}

	@Test
	public void anA600BelowFirmware42IsRefused() {
		// Firmware 4.1 is below what the plug-in accepts. The scanner is still listed, and the
		// refusal comes as an UnsupportedOperationException at capture time.
		TrustFingerScanners.attach("A600", "4004", "4.1");
		shadowOf(Looper.getMainLooper()).idle();
		try {
			capture(deviceManager.getDevices().get("Pelnofen A600 4004"));
			fail();
		} catch (UnsupportedOperationException e) {
			assertEquals("Software only supports version 4.2 or above.", e.getMessage());
		}
	}

	@Test
	public void sdkDeviceCallsWorkOnTheScanner() {
		// Index 0 is the A600 from setUp, with firmware 4.3 and 256 x 360 images at 500 dpi.
		TrustFingerDevice device = open(0);
		assertEquals("A600", device.getDeviceDescription().getProductModel());
		assertEquals("4.3", device.getDeviceDescription().getFwVersion());
		assertEquals(256, device.getImageInfo().getWidth());
		assertEquals(360, device.getImageInfo().getHeight());
		assertEquals(500, device.getImageInfo().getResolution());
		// setLedStatus returns 0 on success. The red LED was never set, so its status reads null.
		assertEquals(0, device.setLedStatus(LedIndex.GREEN, LedStatus.ON));
		assertEquals(LedStatus.ON, device.getLedStatus(LedIndex.GREEN));
		assertNull(device.getLedStatus(LedIndex.RED));
		device.setLfdLevel(3);
		assertEquals(3, device.getLfdLevel());

		// Called without a timeout, the capture gives null here. The 10000 ms form below returns
		// raw bytes.
		assertNull(device.captureRawData());
		byte[] raw = device.captureRawData(10000);
		assertTrue(device.rawDataQuality(raw) >= 50);
		// A one-element array that the call fills as an out value, next to the raw image it
		// returns.
		int[] lfd = new int[1];
		assertEquals(raw.length, device.captureRawDataLfd(lfd).length);
		assertTrue(lfd[0] > 0);
		byte[] bmp = device.captureBmpData();
		// A BMP has the same quality as the raw image it converts back to. Raw to BMP and back, at
		// 256 x 360 and 500 dpi, gives the same bytes.
		assertEquals(device.rawDataQuality(device.bmpToRaw(bmp)), device.bmpDataQuality(bmp));
		assertArrayEquals(raw, device.bmpToRaw(device.rawToBmp(raw, 256, 360, 500)));
		assertNotNull(device.captureWSQData());
		assertNotNull(device.rawToWsq(raw, 256, 360, 500));
		// Both the ISO and the ANSI records begin with the bytes "FIR", whichever compression is
		// asked for.
		assertEquals("FIR", new String(device.captureISOData(FingerPosition.RIGHT_INDEX, ImgCompressAlg.WSQ), 0, 3));
		assertEquals("FIR", new String(device.captureANSIData(FingerPosition.RIGHT_INDEX, ImgCompressAlg.UNCOMPRESSED), 0, 3));
		// 100 x 100 does not fit the 256 x 360 raw buffer, and the conversion gives null.
		assertNull(device.rawToISO(raw, 100, 100, 500, FingerPosition.RIGHT_INDEX, ImgCompressAlg.UNCOMPRESSED));

		byte[] first = device.extractFeature(raw, FingerPosition.RIGHT_INDEX);
		byte[] second = device.extractFeature(FingerPosition.RIGHT_INDEX);
		// Three features of the same finger, one from the raw image and two freshly captured, are
		// merged into one template. That template then matches the second feature at HIGH.
		byte[] merged = device.generalizeTemplate(first, second, device.extractFeature(FingerPosition.RIGHT_INDEX));
		VerifyResult same = device.verify(SecurityLevel.HIGH, merged, second);
		assertTrue(same.matched);
		// checkFeaFormat tells the formats apart: 1 for the SDK's own template, 2 for ISO, 3 for
		// ANSI.
		assertEquals(1, device.checkFeaFormat(merged));
		assertEquals(2, device.checkFeaFormat(device.extractISOFeature(FingerPosition.RIGHT_INDEX)));
		assertEquals(3, device.checkFeaFormat(device.extractANSIFeature(raw, FingerPosition.RIGHT_INDEX)));
		// An ISO feature and an ANSI feature still match each other at LOW.
		assertTrue(device.verify(SecurityLevel.LOW, device.extractISOFeature(raw, FingerPosition.RIGHT_INDEX),
				device.extractANSIFeature(FingerPosition.RIGHT_INDEX)).matched);

		device.close();
		assertFalse(device.isOpened());
	}

	@Test
	public void anotherFingerDoesNotMatch() {
		// A third scanner makes index 2 valid. Indices 0 and 2 are then two scanners whose
		// captured features do not match.
		TrustFingerScanners.attach("A600", "3003", "4.3");
		shadowOf(Looper.getMainLooper()).idle();
		TrustFingerDevice one = open(0);
		TrustFingerDevice other = open(2);
		byte[] feature = one.extractFeature(one.captureRawData(10000), FingerPosition.RIGHT_INDEX);
		byte[] otherFeature = other.extractFeature(other.captureRawData(10000), FingerPosition.RIGHT_INDEX);
		assertFalse(one.verify(SecurityLevel.LOW, feature, otherFeature).matched);
		// Merging refuses features from different fingers with a typed SDK error.
		assertSdkError(TrustFingerException.Type.GENERALIZE_TEMPLATE_FAIL_NOT_SAME_FINGER, () -> one.generalizeTemplate(feature, feature, otherFeature));
	}

	/**
	 * Lets the lambdas below be passed to assertSdkError.
	 */
	private interface Call {
		void run();
	}

	/**
	 * Fails unless the call throws a TrustFingerException of the given type. Its message must be
	 * the type followed by its numeric code in parentheses, "TYPE (code)".
	 */
	private static void assertSdkError(TrustFingerException.Type type, Call call) {
		try {
			call.run();
			fail();
		} catch (TrustFingerException e) {
			assertEquals(type, e.getType());
			assertEquals(type + " (" + type.toCode() + ")", e.getMessage());
		}
	}

	@Test
	public void sdkErrorsBecomeTypedExceptions() {
		TrustFingerDevice device = open(0);
		// no finger on the scanner yet
		assertSdkError(TrustFingerException.Type.CAPTURE_FAIL, () -> device.extractFeature(FingerPosition.RIGHT_INDEX));
		// An all-white buffer of the A600's raw size, 256 x 360 bytes. As an image it is
		// FP_BAD_IMAGE, and as a feature it is FP_INVALID_DATA.
		byte[] white = new byte[256 * 360];
		Arrays.fill(white, (byte) 0xFF);
		assertSdkError(TrustFingerException.Type.FP_BAD_IMAGE, () -> device.extractFeature(white, FingerPosition.RIGHT_INDEX));
		// A null feature is INVALID_PARAM_VALUE, while non-null bytes that are not a feature are
		// FP_INVALID_DATA.
		assertSdkError(TrustFingerException.Type.INVALID_PARAM_VALUE, () -> device.verify(SecurityLevel.LOW, null, white));
		assertSdkError(TrustFingerException.Type.FP_INVALID_DATA, () -> device.verify(SecurityLevel.LOW, white, white));
		// Level 9 is refused, while 3 was accepted earlier.
		assertSdkError(TrustFingerException.Type.INVALID_PARAM_VALUE, () -> device.setLfdLevel(9));
		// checkFeaFormat returns the error code for bad data instead of throwing.
		assertEquals(TrustFingerException.Type.FP_INVALID_DATA.toCode(), device.checkFeaFormat(white));
		device.close();
		// After close, capturing and a second close report DEVICE_NOT_OPENED, and toString reports
		// DEVICE_NOT_INITIALIZED.
		assertSdkError(TrustFingerException.Type.DEVICE_NOT_OPENED, () -> device.captureRawData());
		assertSdkError(TrustFingerException.Type.DEVICE_NOT_OPENED, () -> device.close());
		assertSdkError(TrustFingerException.Type.DEVICE_NOT_INITIALIZED, () -> device.toString());
		// Only two scanners are attached, so index 5 is out of range.
		assertSdkError(TrustFingerException.Type.INVALID_DEVICE_INDEX, () -> open(5));
	}

	@Test
	public void pluginReportsSdkErrorsAsJavaExceptions() {
		NDevice first = deviceManager.getDevices().get("Pelnofen A600 1001");
		NDevice second = deviceManager.getDevices().get("Pelnofen A400 2002");
		// Shows how the plug-in maps SDK errors to Java exceptions: DEVICE_NOT_AUTHORILIZED and
		// DEVICE_NOT_FOUND become IllegalStateException, and INVALID_DEVICE_INDEX becomes
		// IllegalArgumentException.
		ShadowUsbManager usb = Shadow.extract(NCore.getContext().getSystemService(Context.USB_SERVICE));
		usb.revokePermission(a400, NCore.getContext().getPackageName());
		assertPluginError(IllegalStateException.class, TrustFingerException.Type.DEVICE_NOT_AUTHORILIZED, second);
		// unplugged with no broadcast yet: the plug-in still lists the scanners, the SDK does not
		usb.removeUsbDevice(a600);
		assertPluginError(IllegalArgumentException.class, TrustFingerException.Type.INVALID_DEVICE_INDEX, first);
		// Once both scanners are removed, the capture on the A400 reports DEVICE_NOT_FOUND
		// instead.
		usb.removeUsbDevice(a400);
		assertPluginError(IllegalStateException.class, TrustFingerException.Type.DEVICE_NOT_FOUND, second);
	}

	/**
	 * Accepts any exception from capture(), but its class must equal the expected one exactly, so
	 * a subclass fails. Its message must equal the toString of a TrustFingerException of the given
	 * type.
	 */
	private static void assertPluginError(Class<?> exceptionClass, TrustFingerException.Type type, NDevice scanner) {
		try {
			capture(scanner);
			fail();
		} catch (Exception e) {
			assertEquals(exceptionClass, e.getClass());
			assertEquals(new TrustFingerException(type).toString(), e.getMessage());
		}
	}
}
