package com.pelnenor.devices.cameras;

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
import com.pelnenor.devices.impl.NDMInterfaceV1;
import com.pelnenor.devices.impl.jna.NDMInterfaceV1Data;
import com.pelnenor.devices.standin.CameraStandIn;
import com.pelnenor.geometry.jna.NRectFData;
import com.pelnenor.images.NImage;
import com.pelnenor.images.NImageRotateFlipType;
import com.pelnenor.io.NMemoryStream;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NObjectArray;
import com.pelnenor.jna.ptr.BooleanByReference;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NRational;
import com.pelnenor.lang.NResult;
import com.pelnenor.media.NVideoFormat;
import com.pelnenor.util.NPropertyBag;
import com.sun.jna.Function;
import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicInteger;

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
	private final AtomicInteger notices = new AtomicInteger();
	private volatile byte[] still;
	private volatile Object stillTransform;

	private final NDMInterfaceV1.NDMIsCaptureDeviceCapturingChangedProc changed = new NDMInterfaceV1.NDMIsCaptureDeviceCapturingChangedProc() {
		public int invoke(Pointer pDevice, Pointer pParam) {
			notices.incrementAndGet();
			return 0;
		}
	};
	private final NDMInterfaceV1.NDMCameraStillCapturedProc stillCaptured = new NDMInterfaceV1.NDMCameraStillCapturedProc() {
		public int invoke(Pointer pDevice, HNObject hStream, HNObject hFormat, HNObject hProperties, Pointer pParam) {
			still = NObject.fromHandle(hStream, false, false, NMemoryStream.class).toByteArray();
			stillTransform = NObject.fromHandle(hProperties, false, false, NPropertyBag.class).get("Transform");
			return 0;
		}
	};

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
		CameraStandIn.holdAt(0);
		call(rear, t(rear).pStopCaptureDeviceCapturingProc, Host.PARAM);
		call(front, t(front).pStopCaptureDeviceCapturingProc, Host.PARAM);
		deviceManager.dispose();
	}

	private static NDMInterfaceV1Data t(NDevice camera) {
		return NDevices.getSlots(camera).table;
	}

	/** Calls a slot of the camera's table with its device pointer first. */
	private static void call(NDevice camera, Pointer slot, Object... args) {
		Object[] all = new Object[args.length + 1];
		all[0] = NDevices.getSlots(camera).pDevice;
		System.arraycopy(args, 0, all, 1, args.length);
		NResult.check(Function.getFunction(slot).invokeInt(all));
	}

	private void start(NDevice camera) {
		call(camera, t(camera).pStartCameraCapturing, changed, stillCaptured, Host.PARAM);
	}

	private static boolean isCapturing(NDevice camera, Pointer param) {
		BooleanByReference r = new BooleanByReference();
		call(camera, t(camera).pIsCaptureDeviceCapturingProc, r, param);
		return r.getValue();
	}

	private static NImage frame(NDevice camera) {
		HNObjectByReference rhImage = new HNObjectByReference();
		call(camera, t(camera).pGetCameraFrameProc, rhImage, Host.PARAM);
		return NObject.fromHandle(rhImage.getValue(), NImage.class);
	}

	private static NVideoFormat[] formats(NDevice camera, Pointer slot) {
		PointerByReference rArray = new PointerByReference();
		IntByReference rCount = new IntByReference();
		call(camera, slot, rArray, rCount);
		return new NObjectArray<NVideoFormat>(NVideoFormat.class, rArray.getValue(), rCount.getValue()).getObjectArray();
	}

	private static NVideoFormat format(NDevice camera, Pointer slot) {
		HNObjectByReference rhFormat = new HNObjectByReference();
		call(camera, slot, rhFormat);
		return NObject.fromHandle(rhFormat.getValue(), NVideoFormat.class);
	}

	private static NCameraStatus status(NDevice camera, Pointer slot) {
		IntByReference rStatus = new IntByReference();
		call(camera, slot, rStatus, Host.PARAM);
		return NCameraStatus.get(rStatus.getValue());
	}

	private static RectF focusRegion(NDevice camera) {
		NRectFData region = new NRectFData();
		BooleanByReference rHasValue = new BooleanByReference();
		call(camera, t(camera).pGetCameraFocusRegion, region, rHasValue);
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
		assertEquals(1, notices.get());
		assertTrue(isCapturing(rear, Host.PARAM));
		NImage image = frame(rear);
		assertEquals(640, image.getWidth());
		assertEquals(480, image.getHeight());
		assertNotEquals(image.getPixels().get(0), image.getPixels().get(3 * 32));
		assertEquals(NImageRotateFlipType.ROTATE_90_FLIP_NONE, image.getInfo().getTransform());
		call(rear, t(rear).pStopCaptureDeviceCapturingProc, Host.PARAM);
		assertFalse(isCapturing(rear, Host.PARAM));
		assertEquals(2, notices.get());
		start(rear);
		Host.cancel(rear);
		assertFalse(isCapturing(rear, Host.PARAM));
		assertEquals(4, notices.get());
	}

	@Test
	public void listsReadsAndSetsFormatsWhileCapturing() {
		NVideoFormat[] formats = formats(rear, t(rear).pGetCaptureDeviceFormats);
		assertEquals(4, formats.length);
		// The default format is one of the listed ones (frame rate from the range's maximum).
		NVideoFormat current = format(rear, t(rear).pGetCaptureDeviceCurrentFormat);
		assertTrue(Arrays.asList(formats).contains(current));
		assertEquals(new NRational(24000, 1000), current.getFrameRate());
		start(rear);
		NVideoFormat small = formats[1];
		assertEquals(320, small.getWidth());
		call(rear, t(rear).pSetCaptureDeviceCurrentFormat, small.getHandle(), Host.PARAM);
		assertEquals(small, format(rear, t(rear).pGetCaptureDeviceCurrentFormat));
		assertEquals(240, frame(rear).getHeight());
	}

	@Test
	public void focusesWhereTheRegionShowsDetail() {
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
		CameraStandIn.cover(true);
		try {
			assertEquals(NCameraStatus.AUTO_FOCUS_FAILURE, status(rear, t(rear).pFocusCamera));
		} finally {
			CameraStandIn.cover(false);
		}
		call(rear, t(rear).pResetCameraFocus, Host.PARAM);
		assertNull(focusRegion(rear));
	}

	@Test
	public void capturesAStillInTheSetFormat() throws IOException {
		NVideoFormat[] stills = formats(rear, t(rear).pGetCameraStillFormats);
		assertEquals(2, stills.length);
		assertEquals(1280, format(rear, t(rear).pGetCameraCurrentStillFormat).getWidth());
		start(rear);
		call(rear, t(rear).pSetCameraCurrentStillFormat, stills[0].getHandle(), Host.PARAM);
		assertEquals(stills[0], format(rear, t(rear).pGetCameraCurrentStillFormat));
		assertEquals(NCameraStatus.OK, status(rear, t(rear).pCaptureCameraStill));
		assertEquals(640, ImageIO.read(new ByteArrayInputStream(still)).getWidth());
		assertEquals(NImageRotateFlipType.ROTATE_90_FLIP_NONE.getValue(), stillTransform);
	}

	@Test
	public void theTransformAddsTheSensorMountToTheWayThePhoneIsHeldAndMirrorsTheFrontCamera() {
		start(front);
		assertEquals(NImageRotateFlipType.ROTATE_270_FLIP_X, frame(front).getInfo().getTransform());
		start(rear);
		CameraStandIn.holdAt(100);
		frame(rear);
		assertEquals(NImageRotateFlipType.ROTATE_180_FLIP_NONE, frame(rear).getInfo().getTransform());
	}

	@Test
	public void onlyTheStartingCallerControlsTheCaptureAndOnlyListedFormatsAreTaken() {
		start(rear);
		assertThrows(IllegalStateException.class, () -> start(rear));
		Pointer other = new Memory(8);
		assertFalse(isCapturing(rear, other));
		call(rear, t(rear).pStopCaptureDeviceCapturingProc, other);
		assertTrue(isCapturing(rear, Host.PARAM));
		NVideoFormat unlisted = formats(rear, t(rear).pGetCaptureDeviceFormats)[0];
		unlisted.setWidth(123);
		assertThrows(UnsupportedOperationException.class,
				() -> call(rear, t(rear).pSetCaptureDeviceCurrentFormat, unlisted.getHandle(), Host.PARAM));
	}

}
