/*
 * Tests the Android rear and front cameras through the device's function table,
 * NDMInterfaceV1Data, calling each slot with Host.call as a native host would. A capture is
 * started with the host's callbacks and Host.PARAM, and stop and isCapturing answer only for that
 * same parameter. The tests cover listing, preview frames, formats, focus regions, stills, the
 * image transform as the phone is turned, a start that fails, and ownership by the caller.
 * Per-test results gather in host, and CameraStandIn steers the attached cameras.
 */
package com.pelnenor.devices.cameras;

import static com.pelnenor.devices.Host.call;
import static com.pelnenor.devices.Host.format;
import static com.pelnenor.devices.Host.formats;
import static com.pelnenor.devices.Host.frame;
import static com.pelnenor.devices.Host.status;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;

import com.pelnenor.devices.Example;
import com.pelnenor.devices.Host;
import com.pelnenor.devices.NCameraStatus;
import com.pelnenor.devices.NDevice;
import com.pelnenor.devices.NDeviceManager;
import com.pelnenor.devices.NDeviceType;
import com.pelnenor.devices.NDevices;
import com.pelnenor.devices.impl.jna.NDMInterfaceV1Data;
import com.pelnenor.devices.standin.CameraStandIn;
import com.pelnenor.geometry.jna.NRectFData;
import com.pelnenor.images.NImage;
import com.pelnenor.images.NImageRotateFlipType;
import com.pelnenor.jna.ptr.BooleanByReference;
import com.pelnenor.lang.NRational;
import com.pelnenor.media.NVideoFormat;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.EnumSet;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NDMAndroidCameraTest {

	private NDeviceManager deviceManager;
	private NDevice rear;
	private NDevice front;
	/**
	 * The host's callbacks collect what tests read back: the count of change notices, the still's
	 * bytes and its transform value.
	 */
	private final Host.Camera host = new Host.Camera();

	@Before
	public void setUp() {
		Example.setUp();
		CameraStandIn.attach();
		deviceManager = new NDeviceManager();
		deviceManager.initialize();
		rear = deviceManager.getDevices().get("Android Camera (Rear) #0");
		front = deviceManager.getDevices().get("Android Camera (Front) #1");
	}

	@After
	public void tearDown() {
		// holdAt(0) puts the hold back. Both cameras are then stopped with Host.PARAM, even in
		// tests that never started one, before the manager is disposed.
		CameraStandIn.holdAt(0);
		call(rear, t(rear).pStopCaptureDeviceCapturingProc, Host.PARAM);
		call(front, t(front).pStopCaptureDeviceCapturingProc, Host.PARAM);
		deviceManager.dispose();
	}

	private static NDMInterfaceV1Data t(NDevice camera) {
		// The function table lives in the device's slots, and every camera operation below goes
		// through it.
		return NDevices.getSlots(camera).table;
	}

	private void start(NDevice camera) {
		// Host.PARAM marks the caller as the capture's owner. Stop and isCapturing must pass the
		// same pointer to act on this capture.
		call(camera, t(camera).pStartCameraCapturing, host.changed, host.stillCaptured, Host.PARAM);
	}

	private static boolean isCapturing(NDevice camera, Pointer param) {
		BooleanByReference r = new BooleanByReference();
		// The result comes back through the BooleanByReference out-parameter, and it is true only
		// for the parameter that started the capture.
		call(camera, t(camera).pIsCaptureDeviceCapturingProc, r, param);
		return r.getValue();
	}

	private static RectF focusRegion(NDevice camera) {
		NRectFData region = new NRectFData();
		BooleanByReference rHasValue = new BooleanByReference();
		call(camera, t(camera).pGetCameraFocusRegion, region, rHasValue);
		// The region is read only when rHasValue is set; otherwise the camera has no region and
		// null is returned.
		return rHasValue.getValue() ? region.getObject() : null;
	}

	@Test
	public void listsTheRearAndTheFrontCamera() {
		assertEquals("Android Camera (Rear)", rear.getDisplayName());
		assertEquals("Android Camera (Front)", front.getDisplayName());
		assertEquals("Android", rear.getMake());
		assertEquals(EnumSet.of(NDeviceType.CAMERA), front.getDeviceType());
	}

	@Test
	public void capturesPreviewFramesUntilStoppedOrCanceled() {
		start(rear);
		// Each start and each end of a capture fires one notice: start gives 1, stop 2, restart 3
		// and cancel 4.
		assertEquals(1, host.notices.get());
		assertTrue(isCapturing(rear, Host.PARAM));
		NImage image = frame(rear);
		assertEquals(640, image.getWidth());
		assertEquals(480, image.getHeight());
		// Pixels 0 and 96 differ, so the frame is not one flat value.
		assertNotEquals(image.getPixels().get(0), image.getPixels().get(3 * 32));
		// At hold 0, the rear camera's frames carry ROTATE_90_FLIP_NONE.
		assertEquals(NImageRotateFlipType.ROTATE_90_FLIP_NONE, image.getInfo().getTransform());
		call(rear, t(rear).pStopCaptureDeviceCapturingProc, Host.PARAM);
		assertFalse(isCapturing(rear, Host.PARAM));
		assertEquals(2, host.notices.get());
		start(rear);
		Host.cancel(rear);
		assertFalse(isCapturing(rear, Host.PARAM));
		assertEquals(4, host.notices.get());
	}

	@Test
	public void listsReadsAndSetsFormatsWhileCapturing() {
		NVideoFormat[] formats = formats(rear, t(rear).pGetCaptureDeviceFormats, NVideoFormat.class);
		// Four preview formats are listed.
		assertEquals(4, formats.length);
		// The default format is one of the listed ones (frame rate from the range's maximum).
		NVideoFormat current = format(rear, t(rear).pGetCaptureDeviceCurrentFormat, NVideoFormat.class);
		assertTrue(Arrays.asList(formats).contains(current));
		// 24000/1000 is 24 frames per second.
		assertEquals(new NRational(24000, 1000), current.getFrameRate());
		start(rear);
		NVideoFormat small = formats[1];
		assertEquals(320, small.getWidth());
		// The format is changed while capturing, and the next frame already has the smaller
		// 240-row size.
		call(rear, t(rear).pSetCaptureDeviceCurrentFormat, small.getHandle(), Host.PARAM);
		assertEquals(small, format(rear, t(rear).pGetCaptureDeviceCurrentFormat, NVideoFormat.class));
		assertEquals(240, frame(rear).getHeight());
	}

	@Test
	public void focusesWhereTheRegionShowsDetail() {
		// No region is set before capture starts.
		assertNull(focusRegion(rear));
		start(rear);
		BooleanByReference r = new BooleanByReference();
		call(rear, t(rear).pIsCameraFocusSupported, r);
		assertTrue(r.getValue());
		call(rear, t(rear).pIsCameraFocusRegionSupported, r);
		assertTrue(r.getValue());
		assertEquals(NCameraStatus.OK, status(rear, t(rear).pFocusCamera));
		NRectFData region = new NRectFData();
		region.setObject(new RectF(0.25f, 0.25f, 0.75f, 0.5f));
		call(rear, t(rear).pSetCameraFocusRegion, region, Host.PARAM);
		assertEquals(new RectF(0.25f, 0.25f, 0.75f, 0.5f), focusRegion(rear));
		// While the lens is covered, focusing fails with AUTO_FOCUS_FAILURE instead of OK. The
		// cover is lifted in finally, so a failing assertion does not leave it on.
		CameraStandIn.cover(true);
		try {
			assertEquals(NCameraStatus.AUTO_FOCUS_FAILURE, status(rear, t(rear).pFocusCamera));
		} finally {
			CameraStandIn.cover(false);
		}
		// Reset clears the region, so the read returns null again.
		call(rear, t(rear).pResetCameraFocus, Host.PARAM);
		assertNull(focusRegion(rear));
	}

	@Test
	public void capturesAStillInTheSetFormat() throws IOException {
		NVideoFormat[] stills = formats(rear, t(rear).pGetCameraStillFormats, NVideoFormat.class);
		assertEquals(2, stills.length);
		// The default still format is 1280 wide, which is not stills[0].
		assertEquals(1280, format(rear, t(rear).pGetCameraCurrentStillFormat, NVideoFormat.class).getWidth());
		start(rear);
		call(rear, t(rear).pSetCameraCurrentStillFormat, stills[0].getHandle(), Host.PARAM);
		assertEquals(stills[0], format(rear, t(rear).pGetCameraCurrentStillFormat, NVideoFormat.class));
		assertEquals(NCameraStatus.OK, status(rear, t(rear).pCaptureCameraStill));
		// host.still holds encoded bytes that ImageIO can read, and their width matches the 640 of
		// the format just set.
		assertEquals(640, ImageIO.read(new ByteArrayInputStream(host.still)).getWidth());
		// The still callback reports the transform as its int value, the same ROTATE_90_FLIP_NONE
		// the rear preview frames carry at hold 0.
		assertEquals(NImageRotateFlipType.ROTATE_90_FLIP_NONE.getValue(), host.transform);
	}

	@Test
	public void theTransformTurnsTheSensorMountWithTheWayThePhoneIsHeldAndMirrorsTheFrontCamera() {
		start(front);
		// At hold 0, the front camera's frames are turned 270 and mirrored on X.
		assertEquals(NImageRotateFlipType.ROTATE_270_FLIP_X, frame(front).getInfo().getTransform());
		start(rear);
		CameraStandIn.holdAt(100);
		// The first frame after holdAt is discarded, and only the next frame's transform is
		// checked.
		frame(rear);
		assertEquals(NImageRotateFlipType.ROTATE_180_FLIP_NONE, frame(rear).getInfo().getTransform());
		// the front camera faces the other way: the phone's turn is taken off its mount
		frame(front);
		assertEquals(NImageRotateFlipType.ROTATE_180_FLIP_X, frame(front).getInfo().getTransform());
	}

	@Test
	public void aStartThatFailsLetsTheCameraGo() {
		// The count of open rear cameras is taken before the failing start, so the test can check
		// that the count returns to it.
		int open = CameraStandIn.openCameras(CameraStandIn.REAR);
		CameraStandIn.failPreviewTexture();
		// The failed preview texture makes start throw IOException.
		assertThrows(IOException.class, () -> start(rear));
		// The camera opened for the failed start has been released, so the next start succeeds.
		assertEquals(open, CameraStandIn.openCameras(CameraStandIn.REAR));
		start(rear);
		assertTrue(isCapturing(rear, Host.PARAM));
	}

	@Test
	public void onlyTheStartingCallerControlsTheCaptureAndOnlyListedFormatsAreTaken() {
		start(rear);
		// A second start while capturing throws IllegalStateException, even from the same caller.
		assertThrows(IllegalStateException.class, () -> start(rear));
		Pointer other = new Memory(8);
		// A fresh pointer is not the owner, so it reads false, and its stop leaves the capture
		// running.
		assertFalse(isCapturing(rear, other));
		call(rear, t(rear).pStopCaptureDeviceCapturingProc, other);
		assertTrue(isCapturing(rear, Host.PARAM));
		NVideoFormat unlisted = formats(rear, t(rear).pGetCaptureDeviceFormats, NVideoFormat.class)[0];
		// Changing the width makes the format match none of the listed ones, so setting it throws
		// UnsupportedOperationException.
		unlisted.setWidth(123);
		assertThrows(UnsupportedOperationException.class,
				() -> call(rear, t(rear).pSetCaptureDeviceCurrentFormat, unlisted.getHandle(), Host.PARAM));
	}

}
