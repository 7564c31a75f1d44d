package com.pelnenor.devices.standin;

// Stand-in for the phone's cameras behind the old android.hardware.Camera API: a rear and a front
// camera (camera info, preview/picture sizes, fps ranges, focus areas), NV21 preview frames computed
// from the preview size and the time and fed while the camera previews, a JPEG computed the same way
// for the four-argument takePicture, and the auto-focus callback answered (found where the focus area
// shows detail). Like the camera service, it takes JPEG as the only picture format and refuses parameters with
// another, and it can fail to set the preview texture once; it tells how many cameras of an id are open. Also the
// phone's accelerometer, which tells how the phone is held. Built on Robolectric's ShadowCamera; register
// CameraStandIn$ShadowFedCamera in robolectric.properties.

import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public final class CameraStandIn {

	public static final int REAR = 0;
	public static final int FRONT = 1;

	/** Something covers the lenses: frames and pictures go dark and auto-focus finds no detail. */
	private static volatile boolean covered;

	/** The next preview texture set on a camera fails. */
	private static volatile boolean failPreviewTexture;

	/** The cameras opened and not released, with their ids. */
	private static final Map<ShadowFedCamera, Integer> OPEN = new ConcurrentHashMap<ShadowFedCamera, Integer>();

	private CameraStandIn() {
	}

	/** Attaches the rear (mounted at 90 degrees) and the front (270 degrees) camera. */
	public static void attach() {
		addCamera(REAR, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
		addCamera(FRONT, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
		// The phone's accelerometer, which tells how the phone is held (see holdAt).
		SensorManager sensors = sensorManager();
		if (sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
			Shadows.shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		}
	}

	private static SensorManager sensorManager() {
		return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	}

	/** Turns the phone upright to the given angle (degrees): gravity as the accelerometer reports it. */
	public static void holdAt(int degrees) {
		double a = Math.toRadians(90 - degrees);
		float g = SensorManager.STANDARD_GRAVITY;
		SensorManager sensors = sensorManager();
		Shadows.shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setTimestamp(System.nanoTime())
				.setValues(new float[] {(float) (-Math.cos(a) * g), (float) (Math.sin(a) * g), 0f}).build());
	}

	/** Covers or uncovers the lenses. */
	public static void cover(boolean value) {
		covered = value;
	}

	/** Makes the next setPreviewTexture fail with an IOException. */
	public static void failPreviewTexture() {
		failPreviewTexture = true;
	}

	/** How many cameras of the id are open (opened and not released). */
	public static int openCameras(int id) {
		int count = 0;
		for (int openId : OPEN.values()) {
			if (openId == id) {
				count++;
			}
		}
		return count;
	}

	private static void addCamera(int id, int facing, int orientation) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		info.orientation = orientation;
		ShadowCamera.addCameraInfo(id, info);
		// ShadowCamera keeps one Parameters object per id from the first open on.
		Camera camera = Camera.open(id);
		Camera.Parameters p = camera.getParameters();
		p.set("preview-size-values", "320x240,640x480");
		p.set("preview-size", "640x480");
		p.set("preview-fps-range-values", "(10000,24000),(15000,30000)");
		p.set("preview-fps-range", "10000,24000");
		p.set("picture-size-values", "640x480,1280x960");
		p.set("picture-size", "1280x960");
		p.set("picture-format-values", "jpeg");
		p.set("picture-format", "jpeg");
		p.set("max-num-focus-areas", "1");
		camera.release();
	}

	/** Luma of a frame: diagonal stripes that move with the time. */
	static int luma(int x, int y, long timeMs) {
		if (covered) {
			return 16;
		}
		return ((x + y + (int) (timeMs / 10)) * 4) & 0xff;
	}

	/** An NV21 frame of the given size at the given time. */
	public static byte[] nv21(int width, int height, long timeMs) {
		int cw = (width + 1) / 2, ch = (height + 1) / 2;
		byte[] frame = new byte[width * height + cw * ch * 2];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				frame[y * width + x] = (byte) luma(x, y, timeMs);
			}
		}
		for (int i = width * height; i < frame.length; i++) {
			frame[i] = (byte) 128;
		}
		return frame;
	}

	/** A JPEG of the given size at the given time. */
	public static byte[] jpeg(int width, int height, long timeMs) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int v = luma(x, y, timeMs);
				image.getRaster().setSample(x, y, 0, v);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "jpg", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return out.toByteArray();
	}

	/** ShadowCamera that feeds preview frames while previewing, takes pictures and answers focus. */
	@Implements(Camera.class)
	public static class ShadowFedCamera extends ShadowCamera {

		@RealObject
		private Camera camera;
		private Thread feeder;

		@Implementation
		protected static Camera open(int cameraId) {
			Camera camera = ShadowCamera.open(cameraId);
			OPEN.put((ShadowFedCamera) Shadow.extract(camera), cameraId);
			return camera;
		}

		@Implementation
		@Override
		protected void setParameters(Camera.Parameters parameters) {
			if (!parameters.getSupportedPictureFormats().contains(parameters.getPictureFormat())) {
				throw new RuntimeException("setParameters failed");
			}
			super.setParameters(parameters);
		}

		@Implementation
		protected void setPreviewTexture(SurfaceTexture surfaceTexture) throws IOException {
			if (failPreviewTexture) {
				failPreviewTexture = false;
				throw new IOException("setPreviewTexture failed");
			}
		}

		@Implementation
		@Override
		protected void startPreview() {
			super.startPreview();
			synchronized (this) {
				if (feeder != null && feeder.isAlive()) {
					return;
				}
				feeder = new Thread(this::feed, "CameraStandIn preview");
				feeder.setDaemon(true);
				feeder.start();
			}
		}

		private void feed() {
			long start = System.currentTimeMillis();
			try {
				while (isPreviewing() && !isReleased()) {
					Camera.Size size = getParameters().getPreviewSize();
					byte[] frame = nv21(size.width, size.height, System.currentTimeMillis() - start);
					// A frame computed before a stop is not delivered after it
					synchronized (this) {
						if (isPreviewing() && !isReleased()) {
							invokePreviewCallback(frame);
						}
					}
					Thread.sleep(40);
				}
			} catch (Throwable stopped) {
				// the camera was stopped or released under the feeder
			}
		}

		@Implementation
		@Override
		protected synchronized void stopPreview() {
			super.stopPreview();
		}

		@Implementation
		@Override
		protected synchronized void release() {
			super.release();
			OPEN.remove(this);
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
				Camera.PictureCallback postview, Camera.PictureCallback jpegCallback) {
			Camera.Size size = getParameters().getPictureSize();
			Thread t = new Thread(() -> {
				if (shutter != null) {
					shutter.onShutter();
				}
				if (jpegCallback != null) {
					jpegCallback.onPictureTaken(jpeg(size.width, size.height, System.currentTimeMillis()), camera);
				}
			}, "CameraStandIn picture");
			t.setDaemon(true);
			t.start();
		}

		@Implementation
		@Override
		protected void autoFocus(Camera.AutoFocusCallback callback) {
			super.autoFocus(callback);
			boolean sharp = hasDetail();
			Thread t = new Thread(() -> invokeAutoFocusCallback(sharp, camera), "CameraStandIn focus");
			t.setDaemon(true);
			t.start();
		}

		/** Focus is found where the focus area (the centre when none is set) shows detail. */
		private boolean hasDetail() {
			Camera.Parameters p = getParameters();
			Camera.Size s = p.getPreviewSize();
			List<Camera.Area> areas = p.getFocusAreas();
			Rect r = areas != null && !areas.isEmpty() ? areas.get(0).rect : new Rect(-100, -100, 100, 100);
			long time = System.currentTimeMillis();
			int min = 255, max = 0;
			for (int y = (r.top + 1000) * s.height / 2000; y < (r.bottom + 1000) * s.height / 2000; y++) {
				for (int x = (r.left + 1000) * s.width / 2000; x < (r.right + 1000) * s.width / 2000; x++) {
					min = Math.min(min, luma(x, y, time));
					max = Math.max(max, luma(x, y, time));
				}
			}
			return max - min > 32;
		}
	}
}
