/*
 * Exposes each Android camera, through the android.hardware.Camera API, as a capture device of a
 * device-manager module. Cameras are enumerated once and their preview and picture sizes are
 * recorded. Starting capture opens the camera on a dedicated HandlerThread and streams preview
 * frames into a small rotating buffer pool. getCameraFrame hands out the newest frame as an image
 * whose rotate/flip transform comes from the orientation sensor. Calls that change state act only
 * while capturing and only for the pParam given at start; frame retrieval, format change and still
 * capture serialize on getFrameLock, while the preview callback and frame retrieval share
 * previewBufferLock over the buffer lists.
 */
package com.pelnenor.devices.cameras;

import android.Manifest;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.PreviewCallback;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.OrientationEventListener;

import com.pelnenor.devices.NCameraStatus;
import com.pelnenor.devices.NDeviceType;
import com.pelnenor.devices.impl.NDMDevice;
import com.pelnenor.devices.impl.NDMInterfaceV1;
import com.pelnenor.devices.impl.NDMModuleV1Impl;
import com.pelnenor.images.NImage;
import com.pelnenor.images.NImageRotateFlipType;
import com.pelnenor.io.NMemoryStream;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NError;
import com.pelnenor.lang.NModule;
import com.pelnenor.lang.NRational;
import com.pelnenor.lang.NResult;
import com.pelnenor.media.NMediaFormat;
import com.pelnenor.media.NMediaType;
import com.pelnenor.media.NVideoFormat;
import com.pelnenor.util.NPropertyBag;
import com.sun.jna.Pointer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public final class NDMAndroidCamera extends NDMModuleV1Impl {

	private static final String PLUGIN_NAME = "AndroidCamera";
	private static final String PLUGIN_COMPONENT_CATEGORY = "Camera";
	private static final String NDM_ANDROID_CAMERA_MAKE = "Android";
	
	private static final String MODULE_NAME = "NdmAndroidCamera";
	private static final String MODULE_COPYRIGHT_YEARS = "2014";
	private static final int MODULE_VERSION_BUILD = 0;
	private static final int MODULE_VERSION_REVISION = 0;
	
	private static final int COMPONENT_VERSION_MAJOR = 5;
	private static final int COMPONENT_VERSION_MINOR = 0;
	
	/**
	 * Timeouts in milliseconds passed to Object.wait: 30 s for a still picture, 20 s for
	 * autofocus, 10 s for the capture thread to open the camera.
	 */
	private static final int stillCaptureTimeout = 30000;
	private static final int focusTimeout = 20000;
	private static final int startCapturingTimeout = 10000;
	
	/**
	 * Singleton created lazily by moduleOf; the constructor is private, so every module handle
	 * comes from this one object.
	 */
	private static NDMAndroidCamera instance;
	
	/**
	 * Per-camera state; one instance exists for each index below Camera.getNumberOfCameras, built
	 * once in updateDeviceListInternal.
	 */
	private final class NDMAndroidCameraDevice extends NDMDevice {
		
		private final int id;
		private final int facing;
		/**
		 * Opened on captureThread but read from caller threads, hence volatile; null whenever no
		 * capture session is running.
		 */
		private volatile Camera camera = null; //android camera
		/**
		 * Preview output needs a target even though nothing is displayed; it is replaced after
		 * each release in setCaptureDeviceCurrentFormat.
		 */
		private SurfaceTexture surfaceTexture = null;
		
		/**
		 * Sensor mounting angle in degrees from CameraInfo, combined with the live device angle in
		 * getFlipType.
		 */
		private final int naturalOrientation;
		/**
		 * Device angle in degrees from the orientation listener; stays -1 until the first known
		 * reading arrives.
		 */
		private int previousOrientation = -1; 
		private int orientation = -1;
		
		private boolean isFocusSupported;
		private boolean isFocusRegionSupported;
		
		private volatile boolean isCapturing = false;
		/**
		 * Identifies the session that started capture; every state-changing call compares its own
		 * pParam against this one.
		 */
		private Pointer pParam = null;
		private NDMInterfaceV1.CaptureDeviceIsCapturingChanged capturingChangedCallback = null;
		private NDMInterfaceV1.CameraStillCaptured stillCapturedCallback = null;
		
		/**
		 * Pool of buffers owned by this side: index 0 holds the newest filled frame, and
		 * previewOrientations holds the device angle for each entry at the same index.
		 */
		private volatile List<byte[]> previewBuffers = null;
		private volatile List<Integer> previewOrientations = null;
		/**
		 * Buffer currently handed out by getCameraFrame; it is swapped with the newest pooled
		 * buffer on each retrieval.
		 */
		private volatile byte[] previewBuffer = null;
		private volatile byte[] pictureBuffer = null;
		
		private volatile NVideoFormat previewFormat = null;
		private volatile NVideoFormat pictureFormat = null;
		private List<NVideoFormat> previewFormats = new ArrayList<NVideoFormat>();
		private List<NVideoFormat> pictureFormats = new ArrayList<NVideoFormat>();
		private final ReentrantLock previewBufferLock = new ReentrantLock();
		
		private volatile boolean focusResult = false;
		/**
		 * Monitors used only for wait/notify between caller threads and camera callbacks;
		 * getFrameLock also keeps frame swaps, format changes and still captures from
		 * interleaving.
		 */
		private final Object startPreviewEvt = new Object();
		private final Object getFrameLock = new Object();
		private final Object pictureTakenEvt = new Object();
		private final Object focusEvt = new Object();
		private HandlerThread captureThread = null;
		private NDMAndroidCameraDeviceThreadHandler threadHandler = null;
		
		/**
		 * frameTime is stamped on each preview frame and captureTime on each retrieval;
		 * getCameraFrame returns a frame only when frameTime is later than captureTime.
		 */
		private long frameTime = 0L;
		private long captureTime = 0L;
		
		/**
		 * ORIENTATION_UNKNOWN, reported for example when the device lies flat, keeps the last
		 * known angle instead of storing the unknown value.
		 */
		private OrientationEventListener orientationListener = new OrientationEventListener(NCore.getContext(), SensorManager.SENSOR_DELAY_NORMAL) {
			
			@Override
			public void onOrientationChanged(int orientation) {
				if (orientation == ORIENTATION_UNKNOWN) {
					NDMAndroidCameraDevice.this.orientation = previousOrientation;
				} else {
					NDMAndroidCameraDevice.this.orientation = orientation;
					previousOrientation = orientation;
				}
			}
		};
		
		/**
		 * Moves the filled buffer to the front of the pool with the current angle, then returns
		 * the oldest pooled buffer to the camera. Example: the pool is [A] with B queued; B fills,
		 * so the pool becomes [B, A] and A is queued; the camera keeps exactly one buffer queued.
		 */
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
		
		/**
		 * Runs on the capture thread; it needs focusEvt, so it blocks until focusCamera is already
		 * waiting, and the reset of focusResult before the wait can't overwrite this value.
		 */
		private final AutoFocusCallback focusCallback = new AutoFocusCallback() {
			
			@Override
			public void onAutoFocus(boolean success, Camera camera) {
				synchronized (focusEvt) {
					focusResult = success;
					focusEvt.notify();
				}	
			}
		};
		
		/**
		 * Stores the picture bytes for captureCameraStill, which waits on the same monitor and
		 * clears the field after reading it.
		 */
		private final PictureCallback pictureCallback = new PictureCallback() {
			
			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
				synchronized (pictureTakenEvt) {
					pictureBuffer = data;
					pictureTakenEvt.notify();
				}
			}
		};
		
		/**
		 * Reads the facing and mounting angle through CameraInfo without opening the camera; the
		 * SurfaceTexture uses the camera index as its texture name.
		 */
		NDMAndroidCameraDevice(int id) {
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			Camera.getCameraInfo(id, cameraInfo);
			this.id = id;
			this.facing = cameraInfo.facing;
			this.naturalOrientation = cameraInfo.orientation;
			surfaceTexture = new SurfaceTexture(id); //non-displayable object, just gonna give some output to camera preview
		}
		
		/**
		 * Opens the camera briefly to record its formats and focus support, then releases it. Each
		 * preview size is paired with each fps range, keeping the range maximum over 1000 as the
		 * frame rate (30000 gives 30000/1000); equal pairs are added once, while picture sizes are
		 * listed without that check.
		 */
		private final void initialize() {
			Camera camera = Camera.open(id);
			Camera.Parameters parameters = camera.getParameters();
			
			for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
				for (int[] fpsRange : parameters.getSupportedPreviewFpsRange()) {
					NVideoFormat format = new NVideoFormat();
					format.setWidth(size.width);
					format.setHeight(size.height);
					format.setMediaSubtype(825382478);
					format.setFrameRate(new NRational(fpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX], 1000));
					if(!previewFormats.contains(format)) {
						previewFormats.add(format);
					}
				}
			}
			int[] fps = new int[2];
			parameters.getPreviewFpsRange(fps);
			previewFormat = new NVideoFormat();
			previewFormat.setWidth(parameters.getPreviewSize().width);
			previewFormat.setHeight(parameters.getPreviewSize().height);
			previewFormat.setMediaSubtype(825382478);
			previewFormat.setFrameRate(new NRational(fps[Camera.Parameters.PREVIEW_FPS_MAX_INDEX], 1000));
			
			for (Camera.Size size : parameters.getSupportedPictureSizes()) {
				NVideoFormat format = new NVideoFormat();
				format.setWidth(size.width);
				format.setHeight(size.height);
				format.setMediaSubtype(825382478);
				pictureFormats.add(format);
			}				
			pictureFormat = new NVideoFormat();
			pictureFormat.setWidth(parameters.getPictureSize().width);
			pictureFormat.setHeight(parameters.getPictureSize().height);
			pictureFormat.setMediaSubtype(825382478);
			
			// getMaxNumFocusAreas exists only from API 14, the first level above HONEYCOMB_MR2.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
				isFocusRegionSupported = (parameters.getMaxNumFocusAreas() > 0);
			} else {
				isFocusRegionSupported = false;
			}
			
			isFocusSupported = true;
			camera.release();
		}
		
		/**
		 * The monitor is held before the message is sent, and wait releases it, so the handler's
		 * notify can't fire before this thread is waiting. The call returns after the notify or
		 * after 10 s, whichever comes first. Opening on this looper thread makes the camera
		 * deliver its callbacks there rather than on the caller's thread.
		 */
		private final void startCameraThread() {
			captureThread = new HandlerThread("Camera: " + id + " thread");
			captureThread.start();
			threadHandler = new NDMAndroidCameraDeviceThreadHandler(captureThread.getLooper());
			
			synchronized (startPreviewEvt) {
				threadHandler.sendEmptyMessage(NDMAndroidCameraDeviceThreadHandler.START_CAPTURE_MSG);
				try {
					startPreviewEvt.wait(startCapturingTimeout);
				} catch(InterruptedException ex) {
					check(ex);
				}
			}
		}
	
		private final class NDMAndroidCameraDeviceThreadHandler extends Handler {
			
			private static final int START_CAPTURE_MSG = 1;
	
			NDMAndroidCameraDeviceThreadHandler(Looper looper) {
				super(looper);
			}
			
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what) {
					
					case START_CAPTURE_MSG:
						
						synchronized (startPreviewEvt) {
							camera = Camera.open(id);
							startPreviewEvt.notify();
						}						
						break; 
						
					default:
						break;
				}
			}
		}
	}
	
	/**
	 * Turns the throwable into the library's last error and passes it to NResult.check, the route
	 * by which failures here are reported.
	 */
	private static void check(Throwable th) {
		NResult.check(NError.setLast(th));
	}
	
	/**
	 * Allocates three buffers of one full-resolution plane plus two quarter planes with sizes
	 * rounded up. For 640x480 that is 307200 + 320*240*2 = 460800 bytes; for 5x3 it is 15 + 3*2*2
	 * = 27. Two buffers go in the pool and one becomes previewBuffer, each orientation starting at
	 * 0.
	 */
	private static void initCameraBuffers(NDMAndroidCameraDevice device) {
		Camera.Parameters parameters = device.camera.getParameters();
		final int width = parameters.getPreviewSize().width;
		final int height = parameters.getPreviewSize().height;
		final int size = width * height + ((int) Math.ceil(width / 2.0) * (int) Math.ceil(height / 2.0)) * 2;
		device.previewBuffers = new ArrayList<byte[]>();
		device.previewOrientations = new ArrayList<Integer>();
		for (int i = 0; i < 2; i++) {
			device.previewBuffers.add(new byte[size]);
			device.previewOrientations.add(new Integer(0));
		}
		device.previewBuffer = new byte[size];
		// No frame has arrived in the new buffers yet (a time left from an earlier session would
		// hand out an empty buffer as a frame).
		device.frameTime = 0L;
	}
	
	/**
	 * Queues the oldest pooled buffer with the camera and drops its orientation entry so the two
	 * lists stay parallel; does nothing when the pool is empty.
	 */
	private static void addCallbackBuffers(NDMAndroidCameraDevice device) {
		int bufferCount = device.previewBuffers.size();
		if (bufferCount > 0) {
			device.camera.addCallbackBuffer(device.previewBuffers.remove(bufferCount - 1));
			device.previewOrientations.remove(bufferCount - 1);
		}
	}
	
	/**
	 * Maps 0..1 onto the -1000..1000 range of Camera.Area, so 0.25 gives ceil(500 - 1000) = -500;
	 * values outside 0..1 throw.
	 */
	private static int focusCoordinateToAndroidCoordinate(float point) throws IllegalStateException {
		if (point > 1.0f || point < 0.0f) {
			throw new IllegalStateException("Invalid focus region");
		}
		return (int)Math.ceil((point * 2000.0f) - 1000.0f);
	}
	
	/**
	 * Inverse of focusCoordinateToAndroidCoordinate: -500 gives -0.25 + 0.5 = 0.25, and 1000 gives
	 * 1.0.
	 */
	private static float androidToFocusRegionCoordinate(int point) {
		return (point / 2000.0f) + 0.5f;
	}
	
	private static NImageRotateFlipType getFlipType(NDMAndroidCameraDevice device, int orientation) {
		// The device angle is snapped to the nearest multiple of 90: 44 gives 0, 45 gives 90 and
		// 315 gives 0. The initial -1 also falls in the 0 bucket because it is below 45.
		int naturalOrientation = device.naturalOrientation;
		boolean mirroredY = device.facing != Camera.CameraInfo.CAMERA_FACING_BACK;
		int yRotation = 0;
		if ((orientation >= 315 || orientation < 45)) {
			yRotation = 0;
		} else if (orientation >= 45 && orientation < 135) {
			yRotation = 90;
		} else if (orientation >= 135 && orientation < 225) {
			yRotation = 180;
		} else if (orientation >= 225 && orientation < 315) {
			yRotation = 270;
		}
		
		// Adds the device angle to the sensor mounting angle, or subtracts it for a non-back camera,
		// which faces the other way, and wraps it: a device angle of 100 (bucket 90) gives 360 % 360
		// = 0 with a back sensor at 270 and 270 - 90 = 180 with a front one. Non-back cameras also
		// get a horizontal flip.
		yRotation = mirroredY ? naturalOrientation - yRotation : naturalOrientation + yRotation;
		yRotation = yRotation < 0 ? yRotation + 360 : yRotation;
		yRotation = yRotation % 360;
		
		NImageRotateFlipType flipType;
		
		// The default case is reached only when the mounting angle is not a multiple of 90 and
		// treats it as no rotation.
		switch (yRotation) {
			case 0: flipType = mirroredY ? NImageRotateFlipType.ROTATE_NONE_FLIP_X : NImageRotateFlipType.ROTATE_NONE_FLIP_NONE;
					break;
			case 90: flipType = mirroredY ? NImageRotateFlipType.ROTATE_90_FLIP_X : NImageRotateFlipType.ROTATE_90_FLIP_NONE;
					 break;
			case 180: flipType = mirroredY ? NImageRotateFlipType.ROTATE_180_FLIP_X : NImageRotateFlipType.ROTATE_180_FLIP_NONE;
					  break;
			case 270: flipType = mirroredY ? NImageRotateFlipType.ROTATE_270_FLIP_X : NImageRotateFlipType.ROTATE_270_FLIP_NONE;
					  break;
			default:
					  flipType = mirroredY ? NImageRotateFlipType.ROTATE_NONE_FLIP_X : NImageRotateFlipType.ROTATE_NONE_FLIP_NONE;
		}
		
		return flipType;
	}
	
	/**
	 * Synchronized so that concurrent first calls create a single instance.
	 */
	public static synchronized NModule moduleOf() {
		if (instance == null) {
			instance = new NDMAndroidCamera();
		}
		return instance.getModule();
	}
	
	/**
	 * Built on the first updateDeviceListInternal call and returned unchanged afterwards.
	 */
	private List<NDMDevice> devices = null;
	
	private NDMAndroidCamera() {}
	
	/**
	 * Acts only for the session that started capture; the isCapturing test comes first, so a null
	 * device.pParam is never dereferenced. isCapturing is cleared before anything is released, and
	 * the capturing-changed callback runs last, so it observes the stopped state. The buffers and
	 * formats are kept for the next start.
	 */
	private void cancel(NDMAndroidCameraDevice device, Pointer pParam) {
		if (device.isCapturing && device.pParam.equals(pParam)) {
			device.isCapturing = false;
			device.camera.stopPreview();
			device.camera.setPreviewCallback(null);
			device.camera.release();
			if (device.captureThread != null) {
				device.captureThread.quit();
				device.captureThread = null;
			}
			device.orientationListener.disable();
			device.camera = null;
			if (device.capturingChangedCallback != null) {
				device.capturingChangedCallback.isCapturingChanged(device, pParam);
			}
		}
	}
	
	@Override
	protected void free(NDMDevice device) {
		// do nothing
	}
	
	/**
	 * Requires a context, API 14 or later and the CAMERA permission before enumerating cameras;
	 * each failure stops plugging.
	 */
	@Override
	protected void plugInternal(String directory) {
		if (NCore.getContext() == null) {
			throw new NullPointerException("Android context is not set. Use NCore.setContext()");
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			throw new UnsupportedOperationException("Android API Level is lower than minimum required API 14");
		}
		NCore.checkPermission(Manifest.permission.CAMERA);
		updateDeviceList();
	}
	
	@Override
	protected void unplugInternal() {
		// do nothing
	}

	@Override
	protected String getModuleName() {
		return MODULE_NAME;
	}

	@Override
	protected String getModuleCopyrightYears() {
		return MODULE_COPYRIGHT_YEARS;
	}

	@Override
	protected int getComponentVersionMajor() {
		return COMPONENT_VERSION_MAJOR;
	}

	@Override
	protected int getComponentVersionMinor() {
		return COMPONENT_VERSION_MINOR;
	}

	@Override
	protected int getModuleVersionBuild() {
		return MODULE_VERSION_BUILD;
	}

	@Override
	protected int getModuleVersionRevision() {
		return MODULE_VERSION_REVISION;
	}

	@Override
	protected String getPluginComponentCategory() {
		return PLUGIN_COMPONENT_CATEGORY;
	}

	@Override
	protected String getPluginName() {
		return PLUGIN_NAME;
	}

	@Override
	public EnumSet<NDeviceType> getSupportedDeviceTypes() {
		return EnumSet.of(NDeviceType.CAMERA);
	}
	
	/**
	 * Enumerates once; later calls return the same list, so cameras that appear afterwards are not
	 * listed. Each device opens and releases its camera once in initialize.
	 */
	@Override
	public List<NDMDevice> updateDeviceListInternal() {
		if(devices == null){
			devices = new ArrayList<NDMDevice>();
			for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
				NDMAndroidCameraDevice device = new NDMAndroidCameraDevice(i);
			
				device.initialize();
				devices.add(device);
			}
		}
		return devices;
	}
	
	@Override
	public EnumSet<NDeviceType> getDeviceType(Pointer pDevice) {
		return EnumSet.of(NDeviceType.CAMERA);
	}

	/**
	 * Display name plus camera index, for example "Android Camera (Rear) #0".
	 */
	@Override
	public String getDeviceId(Pointer pDevice) {
		NDMAndroidCameraDevice device = NDMDevice.fromHandle(pDevice, NDMAndroidCameraDevice.class);
		return getDeviceDisplayName(pDevice) + " #" + device.id;
	}

	@Override
	public String getDeviceDisplayName(Pointer pDevice) {
		NDMAndroidCameraDevice device = NDMDevice.fromHandle(pDevice, NDMAndroidCameraDevice.class);
		String facing = new String();
		// Any facing other than front is labelled Rear.
		if (device.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			facing = "Front";
		} else {
			facing = "Rear";
		}
		return getDeviceMake(pDevice) + " Camera (" + facing + ")";
	}
	
	@Override
	public String getDeviceMake(Pointer pDevice) {
		return NDM_ANDROID_CAMERA_MAKE;
	}

	@Override
	public void cancelBiometricDevice(Pointer pDevice, Pointer pParam) {
		NDMAndroidCameraDevice device = NDMDevice.fromHandle(pDevice, NDMAndroidCameraDevice.class);
		cancel(device, pParam);
	}

	/**
	 * Order matters: the thread opens the camera, then the preview size is set, then the texture
	 * and buffered callback are attached, the session is recorded and one buffer is queued.
	 * Preview starts only after that, because buffered preview drops frames while no buffer is
	 * queued. Listeners see the new session only after isCapturing is true.
	 */
	@Override
	public void startCameraCapturing(Pointer pDevice, NDMInterfaceV1.CaptureDeviceIsCapturingChanged captureDeviceIsCapturingChanged, NDMInterfaceV1.CameraStillCaptured cameraStillCaptured, Pointer pParam) {
		NDMAndroidCameraDevice device = NDMDevice.fromHandle(pDevice, NDMAndroidCameraDevice.class);
		if (device.isCapturing) {
			check(new IllegalStateException("Camera is already capturing"));
		}
		device.startCameraThread();
		
		Camera.Parameters parameters = device.camera.getParameters();
		for(NVideoFormat format : device.previewFormats) {
			// 640x480 is used when the camera lists it; otherwise the camera's current preview
			// size stays.
			if (format.getWidth() == 640 && format.getHeight() == 480) {
				try {
					device.previewFormat = format.clone();
					parameters.setPreviewSize(format.getWidth(), format.getHeight());
					device.camera.setParameters(parameters);
				} catch (Throwable th) {
					// Ignore failures to switch to 640x480
				}
				break;
			}
		}
		
		try {
			device.camera.setPreviewTexture(device.surfaceTexture);
			device.camera.setPreviewCallbackWithBuffer(device.previewCallback);
		} catch (IOException e) {
			// Nothing captures, so the camera and its thread are let go again
			device.camera.release();
			device.camera = null;
			device.captureThread.quit();
			device.captureThread = null;
			check(e);
		}
		device.pParam = pParam;
		device.stillCapturedCallback = cameraStillCaptured;
		device.capturingChangedCallback = captureDeviceIsCapturingChanged;
		initCameraBuffers(device);
		addCallbackBuffers(device);
		device.orientationListener.enable();
		
		device.camera.startPreview();
		device.isCapturing = true;
		
		if (captureDeviceIsCapturingChanged != null) {
			captureDeviceIsCapturingChanged.isCapturingChanged(device, pParam);
		}
	}

	@Override
	public NImage getCameraFrame(Pointer pDevice, Pointer pParam) {
		NImage image = null;
		int orientation = -1;
		NVideoFormat f = null;
		NDMAndroidCameraDevice device = NDMDevice.fromHandle(pDevice, NDMAndroidCameraDevice.class);
		while (device.isCapturing) {
			if (device.frameTime > device.captureTime) {
				synchronized (device.getFrameLock) {
					try {
				        device.previewBufferLock.lock();
				        byte[] b = device.previewBuffer;
						device.previewBuffer = device.previewBuffers.remove(0);
						device.previewBuffers.add(b);
						orientation = device.previewOrientations.remove(0);
						device.previewOrientations.add(new Integer(0));
				    	device.captureTime = System.nanoTime();
				    	f = (NVideoFormat)getCaptureDeviceCurrentFormat(pDevice);
			    	} finally {
			        	device.previewBufferLock.unlock();
			    	}
				}
				image = NImage.fromVideoSample(f, device.previewBuffer);
				image.getInfo().setTransform(getFlipType(device, orientation));
				break;
			}
		}
		return image;
	}

	@Override
	public void stopCaptureDeviceCapturing(Pointer pDevice, Pointer pParam) {
		NDMAndroidCameraDevice device = NDMDevice.fromHandle(pDevice, NDMAndroidCameraDevice.class);
		cancel(device, pParam);
	}

	/**
	 * Reports false for any pParam other than the one that started the session.
	 */
	@Override
	public boolean isCaptureDeviceCapturing(Pointer pDevice, Pointer pParam) {
		NDMAndroidCameraDevice device = NDMDevice.fromHandle(pDevice, NDMAndroidCameraDevice.class);
		if (device.pParam != null && device.pParam.equals(pParam)) {
			return device.isCapturing;
		}
		return false;
	}
	
	@Override
	public NMediaType getCaptureDeviceMediaType(Pointer pDevice) {
		return NMediaType.VIDEO;
	}

	/**
	 * Returns copies so callers can't change the stored list; returns null when the camera
	 * reported no preview formats.
	 */
	@Override
	public NMediaFormat[] getCaptureDeviceFormats(Pointer pDevice) {
		NDMAndroidCameraDevice device = NDMDevice.fromHandle(pDevice, NDMAndroidCameraDevice.class);
		if (device.previewFormats != null && device.previewFormats.size() > 0) {
			NMediaFormat[] mediaFormats = new NMediaFormat[device.previewFormats.size()];
			for (int i = 0; i < device.previewFormats.size(); i++) {
				try {
					mediaFormats[i] = device.previewFormats.get(i).clone();
				} catch (CloneNotSupportedException ex) {
					check(ex);
				}
			}
			return mediaFormats;
		}
		return null;
	}

	@Override
	public NMediaFormat getCaptureDeviceCurrentFormat(Pointer pDevice) {
		NMediaFormat mediaFormat = null;
		NDMAndroidCameraDevice device = NDMDevice.fromHandle(pDevice, NDMAndroidCameraDevice.class);
		try {
			mediaFormat = device.previewFormat.clone();
		} catch (CloneNotSupportedException e) {
			check(e);
		}
		return mediaFormat;
	}

	/**
	 * Applies a new preview size by tearing down and reopening the camera on a new thread, all
	 * under getFrameLock so no frame swap runs meanwhile. The fps range chosen is the first whose
	 * maximum equals the format's numerator, which initialize set to that maximum; if none
	 * matches, the camera's current range stays. Buffers are reallocated for the new size after
	 * preview starts, and the session, listener and isCapturing flag are left as they were.
	 */
	@Override
	public void setCaptureDeviceCurrentFormat(Pointer pDevice, NMediaFormat format, Pointer pParam) {
		NDMAndroidCameraDevice device = NDMDevice.fromHandle(pDevice, NDMAndroidCameraDevice.class);
		if (device.isCapturing && device.pParam.equals(pParam)) {
			if(!device.previewFormats.contains(format)) {
				check(new UnsupportedOperationException("Format is not supported"));
			}
			synchronized (device.getFrameLock) {
		    	device.camera.stopPreview();
		    	device.camera.setPreviewCallbackWithBuffer(null);
		    	device.surfaceTexture.release();
		    	if (device.camera != null) {
		    		device.camera.release();
		    	}
		    	device.camera = null;
		    	if (device.captureThread != null) {
		    		device.captureThread.quit();
		    	}
		    	device.captureThread = null;
		    	device.startCameraThread();
		    	NVideoFormat vFormat = (NVideoFormat)format;
		        Camera.Parameters parameters = device.camera.getParameters();
		        parameters.setPreviewSize(vFormat.getWidth(), vFormat.getHeight());
		        parameters.setPreviewFormat(ImageFormat.NV21);
		        for (int[] fps : parameters.getSupportedPreviewFpsRange()) {
		        	if (fps[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] == vFormat.getFrameRate().numerator) {
		        		parameters.setPreviewFpsRange(fps[Camera.Parameters.PREVIEW_FPS_MIN_INDEX], fps[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
		        		break;
		        	}
		        }
		        device.previewFormat = vFormat;
			    device.camera.setParameters(parameters);
			    device.surfaceTexture = new SurfaceTexture(device.id);
			    try {
					device.camera.setPreviewTexture(device.surfaceTexture);
				} catch (Throwable th) {
					check(th);
				}
			    device.camera.setPreviewCallbackWithBuffer(device.previewCallback);
			    device.camera.startPreview();
				initCameraBuffers(device);
				addCallbackBuffers(device);
			}
		}
	}

	@Override
	public boolean isCameraFocusSupported(Pointer pDevice) {
		NDMAndroidCameraDevice device = NDMDevice.fromHandle(pDevice, NDMAndroidCameraDevice.class);
		
		return device.isFocusSupported;
	}

	@Override
	public boolean isCameraFocusRegionSupported(Pointer pDevice) {
		NDMAndroidCameraDevice device = NDMDevice.fromHandle(pDevice, NDMAndroidCameraDevice.class);
		
		return device.isFocusRegionSupported;
	}

	/**
	 * Converts the camera's first focus area back to 0..1 coordinates; returns null when regions
	 * are unsupported, nothing is capturing, or no area is set.
	 */
	@Override
	public RectF getCameraFocusRegion(Pointer pDevice) {
		NDMAndroidCameraDevice device = NDMDevice.fromHandle(pDevice, NDMAndroidCameraDevice.class);
		
		if (!device.isFocusRegionSupported || !device.isCapturing) {
			return null;
		}
		
		RectF area = null;
		
		Camera.Parameters parameters = device.camera.getParameters();
		List<Camera.Area> focusAreas = parameters.getFocusAreas();
		if (focusAreas != null && focusAreas.size() > 0) {
			Camera.Area focusArea = focusAreas.get(0);
			float left = androidToFocusRegionCoordinate(focusArea.rect.left);
			float top = androidToFocusRegionCoordinate(focusArea.rect.top);
			float right = androidToFocusRegionCoordinate(focusArea.rect.right);
			float bottom = androidToFocusRegionCoordinate(focusArea.rect.bottom);
			area = new RectF(left, top, right, bottom);
		}
		
		return area;
	}

	/**
	 * Sets a single focus area at weight 1000; the call has no effect when not capturing, when
	 * regions are unsupported, or when pParam belongs to another session.
	 */
	@Override
	public void setCameraFocusRegion(Pointer pDevice, RectF value, Pointer pParam) {
		NDMAndroidCameraDevice device = NDMDevice.fromHandle(pDevice, NDMAndroidCameraDevice.class);
		if (device.isCapturing && device.isFocusRegionSupported && device.pParam.equals(pParam)) {
			int left = 0, top = 0, right = 0, bottom = 0;
			try {
				left = focusCoordinateToAndroidCoordinate(value.left);
				top = focusCoordinateToAndroidCoordinate(value.top);
				right = focusCoordinateToAndroidCoordinate(value.right);
				bottom = focusCoordinateToAndroidCoordinate(value.bottom);
			} catch(IllegalStateException ex) {
				check(ex);
			}
			Rect focusRect = new Rect(left, top, right, bottom);
			ArrayList<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
			focusAreas.add(new Camera.Area(focusRect, 1000));
			Camera.Parameters parameters = device.camera.getParameters();
			parameters.setFocusAreas(focusAreas);
			device.camera.setParameters(parameters);
		}
	}

	/**
	 * Clearing the areas with null returns focus-area choice to the camera, and cancelAutoFocus
	 * stops any focus run still in progress.
	 */
	@Override
	public void resetCameraFocus(Pointer pDevice, Pointer pParam) {
		NDMAndroidCameraDevice device = NDMDevice.fromHandle(pDevice, NDMAndroidCameraDevice.class);
		if (device.isCapturing && device.pParam.equals(pParam)) {
			if(!device.isFocusSupported) {
				check(new UnsupportedOperationException("Camera focus is not supported"));
			}
			if (device.isFocusRegionSupported) {
				Camera.Parameters parameters = device.camera.getParameters();
				parameters.setFocusAreas(null);
				device.camera.setParameters(parameters);
			}
			device.camera.cancelAutoFocus();
		}
	}

	/**
	 * synchronized(this) allows one focus run at a time across every camera of the module.
	 * autoFocus is started while holding focusEvt, so the result can't arrive before the wait. A
	 * timeout leaves focusResult false and yields AUTO_FOCUS_FAILURE, the same status returned
	 * when not capturing or for another session.
	 */
	@Override
	public NCameraStatus focusCamera(Pointer pDevice, Pointer pParam) {
		NDMAndroidCameraDevice device = NDMDevice.fromHandle(pDevice, NDMAndroidCameraDevice.class);
		if (device.isCapturing && device.pParam.equals(pParam)) {
			if (!device.isFocusSupported) {
				check(new UnsupportedOperationException("Camera focus is not supported"));
			}
			boolean result = false;
			synchronized (this) {
				synchronized (device.focusEvt) {
					device.camera.cancelAutoFocus();
					device.camera.autoFocus(device.focusCallback);
					try {
						device.focusResult = false;
						device.focusEvt.wait(focusTimeout);
						result = device.focusResult;
					} catch (InterruptedException ex) {
						check(ex);
					}
				} 
				if (result) {
					return NCameraStatus.OK;
				}
			}
		}
		return NCameraStatus.AUTO_FOCUS_FAILURE;
	}

	@Override
	public boolean isCameraStillCaptureSupported(Pointer pDevice) {
		return true;
	}

	/**
	 * Returns copies of the picture sizes recorded in initialize, or null when there are none.
	 */
	@Override
	public NVideoFormat[] getCameraStillFormats(Pointer pDevice) {
		NDMAndroidCameraDevice device = NDMDevice.fromHandle(pDevice, NDMAndroidCameraDevice.class);
		if (device.pictureFormats != null && device.pictureFormats.size() > 0) {
			NVideoFormat[] videoFormats = new NVideoFormat[device.pictureFormats.size()];
			for (int i = 0; i < device.pictureFormats.size(); i++) {
				try {
					videoFormats[i] = device.pictureFormats.get(i).clone();
				} catch (CloneNotSupportedException ex) {
					check(ex);
				}
			}
			return videoFormats;
		}
		return null;
	}

	@Override
	public NVideoFormat getCameraCurrentStillFormat(Pointer pDevice) {
		NVideoFormat videoFormat = null;
		NDMAndroidCameraDevice device = NDMDevice.fromHandle(pDevice, NDMAndroidCameraDevice.class);
		try {
			videoFormat = device.pictureFormat.clone();
		} catch (CloneNotSupportedException e) {
			check(e);
		}
		return videoFormat;
	}

	/**
	 * Sets the picture size and JPEG output under getFrameLock, so the change can't interleave
	 * with a still capture that is in progress.
	 */
	@Override
	public void setCameraCurrentStillFormat(Pointer pDevice, NVideoFormat format, Pointer pParam) {
		NDMAndroidCameraDevice device = NDMDevice.fromHandle(pDevice, NDMAndroidCameraDevice.class);
		if (device.isCapturing && device.pParam.equals(pParam)) {
			if(!device.pictureFormats.contains(format)) {
				check(new IllegalArgumentException("Format is not supported"));
			}
			synchronized (device.getFrameLock) {
				Camera.Parameters parameters = device.camera.getParameters();
				parameters.setPictureSize(format.getWidth(), format.getHeight());
				parameters.setPictureFormat(ImageFormat.JPEG);
				device.camera.setParameters(parameters);
				device.pictureFormat = format;
			}
		}
	}

	/**
	 * Holds getFrameLock so no frame swap or format change runs during the picture. The angle is
	 * sampled before takePicture, and preview is restarted in finally because taking a picture
	 * stops it. The buffer is cleared after reading so a later capture can't see this one's bytes.
	 * After a timeout the stream is null, yet the callback still runs and OK is returned; NONE is
	 * returned only when no callback is set or the session doesn't match.
	 */
	@Override
	public NCameraStatus captureCameraStill(Pointer pDevice, Pointer pParam) {
		NDMAndroidCameraDevice device = NDMDevice.fromHandle(pDevice, NDMAndroidCameraDevice.class);
		NMemoryStream stream = null;
		byte[] pictureBuffer = null;
		int orientation = -1;
		if (device.isCapturing && device.pParam.equals(pParam)) {
			synchronized (device.getFrameLock) {
				synchronized (device.pictureTakenEvt) {
					try {
						orientation = device.orientation;
						device.camera.takePicture(null, null, null, device.pictureCallback);
						device.pictureTakenEvt.wait(stillCaptureTimeout);
					} catch (InterruptedException ex) {
						check(ex);
					} finally {
						device.camera.startPreview();
					}
					pictureBuffer = device.pictureBuffer;
					device.pictureBuffer = null;
				}
				if (pictureBuffer != null) {
					stream = new NMemoryStream(pictureBuffer);
				}
			}
			if (device.stillCapturedCallback != null) {
				NPropertyBag imageProperties = new NPropertyBag();
				// The transform is passed as the enum's value under the key "Transform", computed
				// from the angle sampled when the picture was requested.
				imageProperties.add("Transform", getFlipType(device, orientation).getValue());
				device.stillCapturedCallback.stillCaptured(device, stream, null, imageProperties, device.pParam);
				return NCameraStatus.OK;
			}
		}
		return NCameraStatus.NONE;
	}
}
