package com.pelnenor.devices.media;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.PreviewCallback;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.OrientationEventListener;

import com.pelnenor.devices.NCameraStatus;
import com.pelnenor.images.NImage;
import com.pelnenor.images.NImageRotateFlipType;
import com.pelnenor.io.NMemoryStream;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NError;
import com.pelnenor.lang.NRational;
import com.pelnenor.lang.NResult;
import com.pelnenor.media.NMediaFormat;
import com.pelnenor.media.NMediaType;
import com.pelnenor.media.NVideoFormat;
import com.pelnenor.util.NPropertyBag;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Android camera exposed as a video device through the legacy Camera API. Preview frames rotate
 * through a small pool of buffers shared by the preview callback and getCameraFrame, under
 * previewBufferLock.
 */
final class NDMAndroidCameraDevice extends NDMMediaDevice {

	private static final String TAG = NDMAndroidCameraDevice.class.getSimpleName();

	// NV21 FourCC
	private static final int NV21_MEDIA_SUBTYPE = 825382478;

	/**
	 * Timeouts in milliseconds, passed to Object.wait.
	 */
	private static final int stillCaptureTimeout = 30000;
	private static final int focusTimeout = 20000;
	private static final int startCapturingTimeout = 10000;
	private volatile Camera camera = null;
	private SurfaceTexture surfaceTexture = null;
	private final int id;
	private final int facing;
	private final int naturalOrientation;
	/**
	 * Last known angle, reused when the sensor reports ORIENTATION_UNKNOWN; -1 until the first
	 * reading.
	 */
	private int previousOrientation = -1;
	private int orientation = -1;
	private boolean isFocusSupported;
	private boolean isFocusRegionSupported;
	private volatile List<byte[]> previewBuffers = null;
	private volatile List<Integer> previewOrientations = null;
	private volatile byte[] previewBuffer = null;
	private volatile byte[] pictureBuffer = null;
	private volatile NVideoFormat previewFormat = null;
	private volatile NVideoFormat pictureFormat = null;
	private List<NVideoFormat> previewFormats = new ArrayList<NVideoFormat>();
	private List<NVideoFormat> pictureFormats = new ArrayList<NVideoFormat>();
	private final ReentrantLock previewBufferLock = new ReentrantLock();
	private volatile boolean focusResult = false;
	private final Object startPreviewEvt = new Object();
	private final Object getFrameLock = new Object();
	private final Object pictureTakenEvt = new Object();
	private final Object focusEvt = new Object();
	private HandlerThread captureThread = null;
	private NDMAndroidCameraDeviceThreadHandler threadHandler = null;
	private long frameTime = 0;
	private long captureTime = 0;

	private OrientationEventListener orientationListener = new OrientationEventListener(NCore.getContext(), SensorManager.SENSOR_DELAY_NORMAL) {
		@Override
		public void onOrientationChanged(int orientation) {
			// An unknown reading keeps the last angle instead of storing -1. Before any reading
			// this is still -1, which getFlipType treats as 0.
			if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
				NDMAndroidCameraDevice.this.orientation = previousOrientation;
			} else {
				NDMAndroidCameraDevice.this.orientation = orientation;
				previousOrientation = orientation;
			}
		}
	};

	private final class NDMAndroidCameraDeviceThreadHandler extends Handler {

		private final static int START_CAPTURE_MSG = 1;

		NDMAndroidCameraDeviceThreadHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {

			if (msg.what != START_CAPTURE_MSG) {
				return;
			}

			// Camera.open runs on this looper thread, so camera callbacks are delivered here and
			// not on the caller's thread. The notify wakes startCameraThread once the camera field
			// is set.
			synchronized (startPreviewEvt) {
				camera = Camera.open(id);
				startPreviewEvt.notify();
			}
		}
	}

	private final PreviewCallback previewCallback = new PreviewCallback() {

		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			try {
				previewBufferLock.lock();
				previewBuffers.add(0, data);
				previewOrientations.add(0, new Integer(orientation));
				addCallbackBuffers(NDMAndroidCameraDevice.this);
				frameTime = System.nanoTime();
			} finally {
				previewBufferLock.unlock();
			}
		}
	};

	private final AutoFocusCallback focusCallback = new AutoFocusCallback() {

		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			synchronized (focusEvt) {
				focusResult = success;
				focusEvt.notify();
			}
		}
	};

	private final PictureCallback pictureCallback = new PictureCallback() {

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			synchronized (pictureTakenEvt) {
				pictureBuffer = data;
				pictureTakenEvt.notify();
			}
		}
	};

	private static void initCameraBuffers(NDMAndroidCameraDevice device) {

		Camera.Parameters params = device.camera.getParameters();
		int width = params.getPreviewSize().width;
		int height = params.getPreviewSize().height;
		int nBuffers = 2;

		// NV21 size: a full Y plane plus interleaved VU at half resolution in each direction,
		// rounded up. For 640x480 this is 307200 + 320*240*2 = 460800 bytes, and for 641x481 it is
		// 308321 + 321*241*2 = 463043.
		int bufferSize = width * height +
				(int) Math.ceil((double) width / 2) *
				(int) Math.ceil((double) height / 2) * 2;

		device.previewBuffers = new ArrayList<byte[]>();
		device.previewOrientations = new ArrayList<Integer>();
		for (int i = 0; i < nBuffers; i++) {
			device.previewBuffers.add(new byte[bufferSize]);
			device.previewOrientations.add(new Integer(0));
		}
		// The consumer-side buffer, swapped with the newest frame in getCameraFrame.
		device.previewBuffer = new byte[bufferSize];
	}

	/**
	 * Returns the last, oldest buffer to the camera and drops its orientation so both lists keep
	 * equal length. An empty list queues nothing.
	 */
	private static void addCallbackBuffers(NDMAndroidCameraDevice device) {

		int size = device.previewBuffers.size();
		if (size > 0) {
			device.camera.addCallbackBuffer(device.previewBuffers.remove(size - 1));
			device.previewOrientations.remove(size - 1);
		}
	}

	/**
	 * Maps 0..1 to the Camera.Area range -1000..1000. For example 0 gives -1000, 0.25 gives -500
	 * and 1 gives 1000. Values outside 0..1 throw.
	 */
	private static int focusCoordinateToAndroidCoordinate(float coordinate) throws IllegalStateException {
		if (coordinate > 1.f || coordinate < 0.f) {
			throw new IllegalStateException("Invalid focus region");
		}
		return (int) Math.ceil(coordinate * 2000 - 1000);
	}

	/**
	 * Inverse mapping: -1000 gives 0, -500 gives 0.25 and 1000 gives 1.
	 */
	private static float androidToFocusRegionCoordinate(int coordinate) {
		return (coordinate / 2000.f) + 0.5f;
	}

	/**
	 * Combines the device angle with the camera's mounting angle into a rotation. Front-camera
	 * images also flip on X.
	 */
	private static NImageRotateFlipType getFlipType(NDMAndroidCameraDevice device, int orientation) {
		final int orientation0 = 0;
		final int orientation90 = 90;
		final int orientation180 = 180;
		final int orientation270 = 270;
		final int naturalOrientation = device.naturalOrientation;
		final boolean isFront = device.facing != CameraInfo.CAMERA_FACING_BACK;

		// 315 to 45, 45 to 135, 135 to 225, 225 to 315 degrees ranges; unknown orientation counts as 0
		int readableOrientation = orientation0;
		// -1 matches no branch and stays 0.
		if (orientation >= 315 || (orientation >= 0 && orientation < 45)) {
			readableOrientation = orientation0;
		} else if (orientation >= 45 && orientation < 135) {
			readableOrientation = orientation90;
		} else if (orientation >= 135 && orientation < 225) {
			readableOrientation = orientation180;
		} else if (orientation >= 225 && orientation < 315) {
			readableOrientation = orientation270;
		}

		int realOrientation;
		if (isFront) {
			// Front cameras subtract the mounting angle and rear cameras add it. A negative result
			// is negated before the modulo: front mounted at 270 with the device at 90 gives -180,
			// then 180. Rear mounted at 90 with the device at 270 gives 360, then 0.
			realOrientation = readableOrientation - naturalOrientation;
		} else {
			realOrientation = readableOrientation + naturalOrientation;
		}

		realOrientation = (realOrientation < 0)
				? realOrientation * (-1) : realOrientation;
		realOrientation = realOrientation % 360;

		NImageRotateFlipType imageOrientation;
		switch (realOrientation) {
			case orientation0:
				imageOrientation = isFront ? NImageRotateFlipType.ROTATE_NONE_FLIP_X
						: NImageRotateFlipType.ROTATE_NONE_FLIP_NONE;
				break;
			case orientation90:
				imageOrientation = isFront ? NImageRotateFlipType.ROTATE_90_FLIP_X
						: NImageRotateFlipType.ROTATE_90_FLIP_NONE;
				break;
			case orientation180:
				imageOrientation = isFront ? NImageRotateFlipType.ROTATE_180_FLIP_X
						: NImageRotateFlipType.ROTATE_180_FLIP_NONE;
				break;
			case orientation270:
				imageOrientation = isFront ? NImageRotateFlipType.ROTATE_270_FLIP_X
						: NImageRotateFlipType.ROTATE_270_FLIP_NONE;
				break;
			default:
				imageOrientation = isFront ? NImageRotateFlipType.ROTATE_NONE_FLIP_X
						: NImageRotateFlipType.ROTATE_NONE_FLIP_NONE;
				break;
		}
		return imageOrientation;
	}

	/**
	 * Facing and mounting angle are read once and are fixed for this object.
	 */
	NDMAndroidCameraDevice(int id) {
		super(NMediaType.VIDEO);
		CameraInfo info = new CameraInfo();
		Camera.getCameraInfo(id, info);
		this.id = id;
		this.facing = info.facing;
		this.naturalOrientation = info.orientation;

		surfaceTexture = new SurfaceTexture(id);
	}

	/**
	 * The message is sent while holding startPreviewEvt, so the handler's notify cannot happen
	 * before this wait starts. On timeout the camera field may still be null.
	 */
	private final void startCameraThread() {
		captureThread = new HandlerThread("Camera: " + id + " thread");
		captureThread.start();
		threadHandler = new NDMAndroidCameraDeviceThreadHandler(captureThread.getLooper());

		synchronized (startPreviewEvt) {
			threadHandler.sendEmptyMessage(NDMAndroidCameraDeviceThreadHandler.START_CAPTURE_MSG);
			try {
				startPreviewEvt.wait(startCapturingTimeout);
			} catch (InterruptedException e) {
				NResult.check(NError.setLast(e));
			}
		}
	}

	/**
	 * Preview is stopped and callbacks detached before the camera is released, then the callback
	 * thread is quit. When isSetState is false, as from setFormat, the device stays reported as
	 * capturing across the restart.
	 */
	private void stopCapturingInternal(boolean isSetState) {
		camera.stopPreview();
		camera.setPreviewCallbackWithBuffer(null);
		camera.setPreviewCallback(null);
		surfaceTexture.release();
		camera.release();
		camera = null;

		if (captureThread != null) {
			captureThread.quit();
			captureThread = null;
		}
		orientationListener.disable();
		setCapturing(!isSetState);
	}

	@Override
	protected void dispose(boolean disposing) {
		super.dispose(disposing);
	}

	/**
	 * Opens the camera only to read its capabilities and releases it before returning.
	 */
	public final void initialize() {
		Camera camera = Camera.open(id);
		Camera.Parameters param = camera.getParameters();

		// Supported preview formats
		for (Camera.Size previewSize : param.getSupportedPreviewSizes()) {
			for (int[] rate : param.getSupportedPreviewFpsRange()) {
				NVideoFormat format = new NVideoFormat();
				format.setWidth(previewSize.width);
				format.setHeight(previewSize.height);
				format.setMediaSubtype(NV21_MEDIA_SUBTYPE);
				// Android reports fps scaled by 1000, so a maximum of 30000 becomes 30000/1000.
				format.setFrameRate(new NRational(rate[Camera.Parameters.PREVIEW_FPS_MAX_INDEX], 1000));
				if (!previewFormats.contains(format)) {
					previewFormats.add(format);
				}
			}
		}
		int[] currentFps = new int[2];
		param.getPreviewFpsRange(currentFps);

		// Use 640x480 at the current minimum frame rate as preview format if available
		for (NVideoFormat f : previewFormats) {
			// Numerators hold range maxima, so this matches a format whose maximum equals the
			// current range's minimum.
			if (f.getWidth() == 640 &&
				f.getHeight() == 480 &&
				f.getFrameRate().numerator == currentFps[Camera.Parameters.PREVIEW_FPS_MIN_INDEX]) {
				try {
					// A clone failure leaves previewFormat null, so the default below applies.
					previewFormat = (NVideoFormat) f.clone();
				} catch (Throwable ignored) {
				}
				break;
			}
		}

		// If 640x480 not supported set default preview format
		if (previewFormat == null) {
			previewFormat = new NVideoFormat();
			previewFormat.setWidth(param.getPreviewSize().width);
			previewFormat.setHeight(param.getPreviewSize().height);
			previewFormat.setMediaSubtype(NV21_MEDIA_SUBTYPE);
			previewFormat.setFrameRate(new NRational(
			currentFps[Camera.Parameters.PREVIEW_FPS_MIN_INDEX], 1000));
		}

		// Set picture formats
		for (Camera.Size pictureSize : param.getSupportedPictureSizes()) {
			NVideoFormat format = new NVideoFormat();
			format.setWidth(pictureSize.width);
			format.setHeight(pictureSize.height);
			format.setMediaSubtype(NV21_MEDIA_SUBTYPE);
			pictureFormats.add(format);
		}
		pictureFormat = new NVideoFormat();
		pictureFormat.setWidth(param.getPictureSize().width);
		pictureFormat.setHeight(param.getPictureSize().height);
		pictureFormat.setMediaSubtype(NV21_MEDIA_SUBTYPE);

		// Set focus support
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB_MR1) {
			this.isFocusRegionSupported = param.getMaxNumFocusAreas() > 0;
		}else {
			this.isFocusRegionSupported = false;
		}
		this.isFocusSupported = true;

		camera.release();
	}

	@Override
	public String getId() {
		return getDisplayName() + " #" + id;
	}

	@Override
	public String getDisplayName() {
		String whichCamera = new String();
		if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			whichCamera = "Front";
		} else {
			whichCamera = "Rear";
		}
		return getMake() + " Camera (" + whichCamera + ")";
	}

	// instantiates camera
	@Override
	public void startCapturing() {

		startCameraThread();

		// set preview format
		Camera.Parameters param = camera.getParameters();

		try {
			param.setPreviewSize(
					previewFormat.getWidth(), previewFormat.getHeight());
			param.setPreviewFormat(ImageFormat.NV21);
			// Picks the first range whose maximum equals the format's numerator. With no match,
			// the range is left unchanged.
			for (int[] rate : param.getSupportedPreviewFpsRange()) {
				if (rate[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] == previewFormat.getFrameRate().numerator) {
					param.setPreviewFpsRange(rate[Camera.Parameters.PREVIEW_FPS_MIN_INDEX],
							rate[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
					break;
				}
			}
			// A parameter failure is only logged, and preview starts with the camera's existing
			// settings.
			camera.setParameters(param);
		} catch (Throwable e) {
			Log.e(TAG, "", e);
		}

		// A new texture is needed each start because stopCapturingInternal releases the previous
		// one.
		surfaceTexture = new SurfaceTexture(id);
		try {
			camera.setPreviewTexture(surfaceTexture);
			camera.setPreviewCallbackWithBuffer(previewCallback);
		} catch (IOException ex) {
			check(ex);
		}

		// Sizes come from the preview size now in effect, so buffers are allocated after
		// setParameters.
		initCameraBuffers(this);
		// One buffer is queued to the camera, and each preview callback returns one more.
		addCallbackBuffers(this);
		orientationListener.enable();
		camera.startPreview();
		setCapturing(true);
	}

	// release camera
	@Override
	public void stopCapturing() {
		stopCapturingInternal(true);
	}

	@Override
	public NMediaFormat[] getFormats() {
		NMediaFormat[] formats = null;
		if (previewFormats != null && previewFormats.size() > 0) {
			formats = new NMediaFormat[previewFormats.size()];
			for (int i = 0; i < previewFormats.size(); i++) {
				try {
					formats[i] = (NMediaFormat) previewFormats.get(i).clone();
				} catch (CloneNotSupportedException e) {
					check(e);
				}
			}
		}
		return formats;
	}

	@Override
	public NMediaFormat getCurrentFormat() {
		NVideoFormat videoFormat = null;
		try {
			videoFormat = (NVideoFormat) previewFormat.clone();
		} catch (CloneNotSupportedException e) {
			check(e);
		}

		return videoFormat;
	}

	@Override
	public void setFormat(NMediaFormat format) {
		synchronized (getFrameLock) {
			// The restart holds getFrameLock so getCameraFrame cannot swap buffers while they are
			// reallocated.
			stopCapturingInternal(false);
			previewFormat = (NVideoFormat) format;
			startCapturing();
		}
	}

	/**
	 * Spins without sleeping until a frame newer than the last taken arrives, or returns null once
	 * capturing stops. The previous consumer buffer goes to the end of the list to be returned to
	 * the camera.
	 */
	@Override
	public NImage getCameraFrame() {

		NImage image = null;
		Integer frameOrientation = null;
		NVideoFormat frameFormat = null;

		// Check for new frames
		while (isCapturing()) {

			// check if new frame available
			if (frameTime > captureTime) {

				// Lock mutex on camera so it won't initialize
				synchronized (getFrameLock) {
					try {
						previewBufferLock.lock();
						byte[] tempBuffer = previewBuffer;
						previewBuffer = previewBuffers.remove(0);
						previewBuffers.add(tempBuffer);
						frameOrientation = previewOrientations.remove(0);
						// Keeps previewOrientations the same length as previewBuffers.
						previewOrientations.add(new Integer(0));
						captureTime = System.nanoTime();
						frameFormat = (NVideoFormat) getCurrentFormat();
					} finally {
						previewBufferLock.unlock();
					}
				}
				image = NImage.fromVideoSample(frameFormat, previewBuffer);
				image.getInfo().setTransform(getFlipType(this, frameOrientation));
				break;
			}
		}
		return image;
	}

	@Override
	public boolean isFocusSupported() {
		return isFocusSupported;
	}

	@Override
	public boolean isFocusRegionSupported() {
		return isFocusRegionSupported;
	}

	/**
	 * Returns null when regions are unsupported or none are set. Only the first area is read.
	 */
	@Override
	public RectF getFocusRegion() {
		RectF frameRect = null;
		if (!isFocusRegionSupported()) {
			return frameRect;
		}

		Camera.Parameters param = camera.getParameters();
		List<Camera.Area> areas = param.getFocusAreas();

		// check if there are focus regions set
		if (areas != null && areas.size() > 0) {
			Camera.Area region = areas.get(0);
			float left = androidToFocusRegionCoordinate(region.rect.left);
			float top = androidToFocusRegionCoordinate(region.rect.top);
			float right = androidToFocusRegionCoordinate(region.rect.right);
			float bottom = androidToFocusRegionCoordinate(region.rect.bottom);
			frameRect = new RectF(left, top, right, bottom);
		}

		return frameRect;
	}

	@Override
	public void seFocusRegion(RectF value) {
		int l = 0, t = 0, r = 0, b = 0;

		try {
			l = focusCoordinateToAndroidCoordinate(value.left);
			t = focusCoordinateToAndroidCoordinate(value.top);
			r = focusCoordinateToAndroidCoordinate(value.right);
			b = focusCoordinateToAndroidCoordinate(value.bottom);
		} catch (IllegalStateException ex) {
			check(ex);
		}
		Rect rect = new Rect(l, t, r, b);
		List<Camera.Area> areas = new ArrayList<Camera.Area>();
		// A single area with weight 1000, the top of the Camera.Area weight range.
		areas.add(new Camera.Area(rect, 1000));

		Camera.Parameters params = camera.getParameters();
		params.setFocusAreas(areas);
		camera.setParameters(params);
	}

	@Override
	public void resetFocus() {
		if (!isFocusSupported()) {
			check(new UnsupportedOperationException("Camera focus is not supported"));
		}
		if (isFocusRegionSupported()) {
			Camera.Parameters param = camera.getParameters();
			// Null lets the camera choose its own focus areas.
			param.setFocusAreas(null);
			camera.setParameters(param);
		}
		camera.cancelAutoFocus();
	}

	@Override
	public NCameraStatus focusCamera() {
		boolean result = false;
		if (!isFocusSupported()) {
			check(new UnsupportedOperationException("Camera focus is not supported"));
		}

		// Serializes focus requests. The callback needs focusEvt, which is held until wait
		// releases it, so resetting focusResult after autoFocus cannot lose the result. A timeout
		// leaves it false.
		synchronized (this) {
			synchronized (focusEvt) {
				// autofocus
				camera.cancelAutoFocus();
				camera.autoFocus(focusCallback);
				try {
					focusResult = false;
					focusEvt.wait(focusTimeout);
					result = focusResult;
				} catch (InterruptedException e) {
					check(e);
				}
			}
			if (result) {
				return NCameraStatus.OK;
			} else {
				return NCameraStatus.AUTO_FOCUS_FAILURE;
			}
		}
	}

	@Override
	public NVideoFormat[] getCameraStillFormats() {
		NVideoFormat[] formats = null;
		if (pictureFormats != null && pictureFormats.size() > 0) {
			formats = new NVideoFormat[pictureFormats.size()];

			for (int i = 0; i < pictureFormats.size(); i++) {
				try {
					formats[i] = (NVideoFormat) pictureFormats.get(i).clone();
				} catch (CloneNotSupportedException e) {
					check(e);
				}
			}
		}

		return formats;
	}

	@Override
	public NVideoFormat getCameraCurrentStillFormat() {
		NVideoFormat f = null;
		try {
			f = (NVideoFormat) pictureFormat.clone();
		} catch (CloneNotSupportedException e) {
			check(e);
		}
		return f;
	}

	@Override
	public void setCameraCurrentStillFormat(NVideoFormat format) {
		// Depends on NVideoFormat equality. The caller's object is stored as is.
		if (!pictureFormats.contains(format)) {
			check(new IllegalArgumentException("Format is not supported"));
		}

		// Lock mutex on camera so it won't initialize
		synchronized (getFrameLock) {
			Camera.Parameters param = camera.getParameters();
			param.setPictureSize(format.getWidth(), format.getHeight());
			param.setPictureFormat(ImageFormat.NV21);
			camera.setParameters(param);
			pictureFormat = format;
		}
	}

	@Override
	public NCameraStatus captureCameraStill() {
		NMemoryStream stillCapture = null;
		byte[] stillCaptureBuffer = null;
		Integer orientationTaken = -1;

		// Lock mutex on camera so it won't initialize
		synchronized (getFrameLock) {

			synchronized (pictureTakenEvt) {
				try {
					orientationTaken = orientation;
					// The fourth argument is the JPEG callback, so pictureBuffer holds compressed
					// data. Orientation is captured first so the transform matches the shot.
					camera.takePicture(null, null, null, pictureCallback);
					pictureTakenEvt.wait(stillCaptureTimeout);
				} catch (InterruptedException ex) {
					check(ex);
				} finally {
					// Android stops preview after a picture, so it is restarted even when the wait
					// is interrupted.
					camera.startPreview();
				}
				stillCaptureBuffer = pictureBuffer;
				pictureBuffer = null;
			}

			if (stillCaptureBuffer != null) {
				stillCapture = new NMemoryStream(stillCaptureBuffer);
			}
		}

		// On timeout the stream is null. Without a callback the picture is discarded and NONE is
		// returned.
		if (stillCapturedCallback != null) {
			NPropertyBag dict = new NPropertyBag();
			dict.add("Transform", getFlipType(this, orientationTaken).getValue());
			stillCapturedCallback.stillCaptured(this, stillCapture, null, dict, pParam);
			return NCameraStatus.OK;
		}
		return NCameraStatus.NONE;
	}
}
