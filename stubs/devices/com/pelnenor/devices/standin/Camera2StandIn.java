package com.pelnenor.devices.standin;

// Stand-in for the phone's rear and front camera behind android.hardware.camera2: their
// characteristics (facing, sensor orientation, YUV output sizes, fps ranges) added to Robolectric's
// ShadowCameraManager, a capture session that, while a repeating request runs, posts frames to the
// request's target surfaces, and the YUV_420_888 planes of the ImageReader images, computed from the
// reader's size and the time (the same stripes as CameraStandIn). Register
// Camera2StandIn$ShadowFedCaptureSession and Camera2StandIn$ShadowYuvImage in robolectric.properties.

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.os.Handler;
import android.util.Range;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public final class Camera2StandIn {

	private static final int HAL_IMPLEMENTATION_DEFINED = 0x22;
	private static final int[][] SIZES = {{320, 240}, {640, 480}};

	private Camera2StandIn() {
	}

	/** Attaches camera "0" (rear, mounted at 90 degrees) and "1" (front, 270 degrees). */
	public static void attach(Context context) {
		ShadowCameraManager manager = Shadow.extract(context.getSystemService(CameraManager.class));
		manager.addCamera("0", characteristics(CameraCharacteristics.LENS_FACING_BACK, 90));
		manager.addCamera("1", characteristics(CameraCharacteristics.LENS_FACING_FRONT, 270));
	}

	private static CameraCharacteristics characteristics(int facing, int orientation) {
		CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
		ShadowCameraCharacteristics s = Shadow.extract(c);
		s.set(CameraCharacteristics.LENS_FACING, facing);
		s.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
		s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
				new Range[] {new Range<>(10, 24), new Range<>(15, 30)});
		List<StreamConfiguration> configs = new ArrayList<>();
		List<StreamConfigurationDuration> durations = new ArrayList<>();
		for (int format : new int[] {ImageFormat.YUV_420_888, HAL_IMPLEMENTATION_DEFINED}) {
			for (int[] size : SIZES) {
				configs.add(new StreamConfiguration(format, size[0], size[1], false));
				durations.add(new StreamConfigurationDuration(format, size[0], size[1], 33333333L));
			}
		}
		s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(
				configs.toArray(new StreamConfiguration[0]), durations.toArray(new StreamConfigurationDuration[0]),
				new StreamConfigurationDuration[0], null, null, null, null, null, null, null, null, null,
				null, null, null, null, null, false, false));
		return c;
	}

	/** Capture session that posts a frame to the targets of its repeating request every 40 ms. */
	@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
	public static class ShadowFedCaptureSession extends ShadowCameraCaptureSessionImpl {

		private volatile Thread feeder;

		@Implementation
		@Override
		protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
				Handler handler) {
			stopFeeding();
			Thread t = new Thread(() -> feed(request), "Camera2StandIn preview");
			t.setDaemon(true);
			feeder = t;
			t.start();
			return 1;
		}

		private void feed(CaptureRequest request) {
			try {
				while (feeder == Thread.currentThread()) {
					for (Surface surface : request.getTargets()) {
						Canvas canvas = surface.lockCanvas(null);
						surface.unlockCanvasAndPost(canvas);
					}
					Thread.sleep(40);
				}
			} catch (Throwable stopped) {
				// the reader or the session was closed under the feeder
			}
		}

		private void stopFeeding() {
			feeder = null;
		}

		@Implementation
		protected void stopRepeating() {
			stopFeeding();
		}

		@Implementation
		@Override
		protected void close() {
			stopFeeding();
			super.close();
		}
	}

	/** Gives an ImageReader image its three YUV_420_888 planes (Y, U, V, one byte per sample). */
	@Implements(className = "android.media.ImageReader$SurfaceImage")
	public static class ShadowYuvImage extends ShadowImageReader.ShadowSurfaceImage {

		@RealObject
		private Image image;

		@Implementation
		protected Object nativeCreatePlanes(int numPlanes, int readerFormat, long readerUsage) throws Exception {
			int w = image.getWidth(), h = image.getHeight(), cw = (w + 1) / 2, ch = (h + 1) / 2;
			long time = System.currentTimeMillis();
			byte[] y = new byte[w * h];
			for (int j = 0; j < h; j++) {
				for (int i = 0; i < w; i++) {
					y[j * w + i] = (byte) CameraStandIn.luma(i, j, time);
				}
			}
			byte[] chroma = new byte[cw * ch];
			java.util.Arrays.fill(chroma, (byte) 128);
			Class<?> imageClass = Class.forName("android.media.ImageReader$SurfaceImage");
			Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
			Object planes = Array.newInstance(planeClass, 3);
			ByteBuffer[] buffers = {ByteBuffer.wrap(y), ByteBuffer.wrap(chroma), ByteBuffer.wrap(chroma.clone())};
			for (int p = 0; p < 3; p++) {
				Array.set(planes, p, ReflectionHelpers.callConstructor(planeClass,
						ClassParameter.from(imageClass, image),
						ClassParameter.from(int.class, p == 0 ? w : cw),
						ClassParameter.from(int.class, 1),
						ClassParameter.from(ByteBuffer.class, buffers[p])));
			}
			return planes;
		}
	}
}
