/*
 * Wraps one Android camera, through the legacy Camera API, as a video media device that provides
 * rotated preview frames, still pictures and focus control. initialize must run first: it opens
 * the camera briefly to collect preview and picture formats and to pick defaults. startCapturing
 * then reopens the camera on a dedicated handler thread and applies those formats along with the
 * stored flash and focus preferences. It starts an NV21 preview whose callback converts each frame
 * to an NImage, rotates it by the device orientation and queues it. getCameraFrame takes frames
 * from that queue under captureLock, while focusCamera and captureCameraStill block on their own
 * monitors until the matching camera callback signals or a timeout passes.
 */
package com.pelnenor.devices.media;

import android.content.SharedPreferences;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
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
import java.util.Iterator;
import java.util.List;

/**
 * Each camera callback hands its result to a waiting caller through its own monitor:
 * previewCallback through captureLock, focusCallback through focusEvt, pictureCallback through
 * pictureTakenEvt, and the camera opening through startPreviewEvt.
 */
final class NDMAndroidCameraDevice extends NDMMediaDevice {
	
	private static final boolean DEBUG = false;
	private static final String TAG = NDMAndroidCameraDevice.class.getSimpleName();
	private static final String FLASH_MODE = "flash_mode";
	private static final String FOCUS_MODE = "focus_mode";
	private static final String DEFAULT_FOCUS_MODE = null;
	
	private static final int DEFAULT_MAX_FPS = 24000;
	
	/**
	 * Camera index passed to Camera.open and Camera.getCameraInfo, and also used as the
	 * SurfaceTexture texture name.
	 */
	private final int id;	
	/**
	 * CameraInfo facing value; it decides the rotation direction in getFlipType and the mirroring
	 * in getViewFlipType.
	 */
	private final int facing;
	/**
	 * Timeouts are in milliseconds, as Object.wait takes them: 10 s to open the camera, 30 s for a
	 * still and 20 s for autofocus.
	 */
	private static final int startCapturingTimeout = 10000;
	private static final int stillCaptureTimeout = 30000;
	private static final int focusTimeout = 20000;
	
	/**
	 * Sensor mounting angle in degrees from CameraInfo.orientation, added to the snapped device
	 * rotation in getFlipType.
	 */
	private final int naturalOrientation;
	
	/**
	 * Both fields stay -1 until the orientation listener reports, and getFlipType treats -1 as 0
	 * degrees because it falls in no range. previousOrientation supplies the last known angle when
	 * the sensor reports ORIENTATION_UNKNOWN.
	 */
	private int previousOrientation = -1;
	private int orientation = -1;
	
	private boolean isFocusSupported;
	private boolean isFocusRegionSupported;

	/**
	 * Written on the handler thread by Camera.open and read by callers, hence volatile; it is null
	 * before startCapturing and after stopCapturingInternal.
	 */
	private volatile Camera camera = null;
	private SurfaceTexture surfaceTexture = null;
	
	/**
	 * Filled by pictureCallback and consumed once by captureCameraStill under pictureTakenEvt.
	 */
	private volatile byte[] pictureBuffer = null;
	/**
	 * Guards mImageQueue and is the monitor that getCameraFrame waits on for new frames.
	 */
	private final Object captureLock = new Object();

	/**
	 * Sizes the buffers from the preview size already set on the camera, so it must run after
	 * setParameters in startCapturing. Example for 640x480: 307200 + 320*240*2 = 460800 bytes. Odd
	 * sizes round up, so 641x481 adds 321*241*2.
	 */
	private void initCameraBuffers(final NDMAndroidCameraDevice device) {
		Parameters cameraParams = device.camera.getParameters();
		int previewWidth  = cameraParams.getPreviewSize().width;
	    int previewHeight = cameraParams.getPreviewSize().height;
	    
	    /* NV21 buffer size: full resolution Y plane plus interleaved half resolution VU plane */
	    int defaultBufferSize = previewWidth * previewHeight 
	    						+ (int)Math.ceil(previewWidth / 2.0) * (int)Math.ceil(previewHeight / 2.0) * 2; 	    
	    // Three buffers circulate: the camera fills one while the others wait, and previewCallback
	    // hands each one back after use. With no buffer queued, a camera using
	    // setPreviewCallbackWithBuffer drops the frame.
	    for (int i = 0; i < 3; i++) {
	    	byte bufferBytes[] = new byte[defaultBufferSize];
	    	device.camera.addCallbackBuffer(bufferBytes);
	    }
	}

	/**
	 * previewFormat is replaced by setFormat and read on every preview frame, hence volatile.
	 */
	private volatile NVideoFormat previewFormat = null;
	private volatile NVideoFormat pictureFormat = null;
	
	/**
	 * Filled once by initialize and only read after that; setFormat and
	 * setCameraCurrentStillFormat accept only members of these lists.
	 */
	private List<NVideoFormat> previewFormats = new ArrayList<NVideoFormat>();
	private List<NVideoFormat> pictureFormats = new ArrayList<NVideoFormat>();

	/**
	 * Maps a normalized 0..1 coordinate to the camera's -1000..1000 focus-area space. For example,
	 * 0.25 gives ceil(500 - 1000) = -500 and 0.5 gives 0. Values outside 0..1 throw, and
	 * setFocusRegion passes the exception to check.
	 */
	private static int focusCoordinateToAndroidCoordinate(float point) throws IllegalStateException {
        if(point > 1 || point < 0) {
            throw new IllegalStateException("Invalid focus region");
        }
        return (int)Math.ceil(point * 2000 - 1000);
    }

    /**
     * Inverse of focusCoordinateToAndroidCoordinate: -500 gives -0.25 + 0.5 = 0.25, and 1000 gives
     * 1.
     */
    private static float androidToFocusRegionCoordinate(int point) {
        return (point / 2000F) + 0.5f;
    }

	/**
	 * Set by focusCallback and read by focusCamera after its wait. It is reset to false before
	 * each wait so that a timeout reads as failure.
	 */
	private volatile boolean focusResult = false;
	private final Object startPreviewEvt = new Object();
	private final Object getFrameLock = new Object();
	private final Object pictureTakenEvt = new Object();
	private final Object focusEvt = new Object();

	/**
	 * Runs the looper that opens the camera. Android delivers camera callbacks on the looper of
	 * the thread that called Camera.open, so the preview, focus and picture callbacks run there
	 * rather than on the caller's thread.
	 */
	private HandlerThread captureThread = null;
	private NDMAndroidCameraDeviceThreadHandler threadHandler = null;
	
	private final class NDMAndroidCameraDeviceThreadHandler extends Handler {
		
		private static final int START_CAPTURE_MSG = 1;

		NDMAndroidCameraDeviceThreadHandler(Looper looper) {
			super(looper);
		}
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case START_CAPTURE_MSG:{
					// Notifying under startPreviewEvt pairs with startCameraThread, which holds
					// that monitor from before sending the message until it waits, so the notify
					// cannot be lost.
					synchronized (startPreviewEvt) {
						camera = Camera.open(id);
						startPreviewEvt.notify();
					}
					break;
				}
			}
		}
	}
	
	private long mGlobalTime = 0;
	private long timeStamp  = 0;
	private List<NImage> mImageQueue = null;

	/**
	 * Snaps the device angle to the nearest quarter turn, reverses it for a front lens, adds the
	 * sensor angle and reduces the sum mod 360. Example: a device angle of 100 gives 90, a front
	 * lens turns that into 270, and with a sensor angle of 270 the sum 540 becomes 180, so
	 * ROTATE_180_FLIP_NONE is returned. Angles of 315 and above, angles below 45, and -1 all count
	 * as 0.
	 */
	private static NImageRotateFlipType getFlipType(final NDMAndroidCameraDevice device, final int orientation) {
		
		int rotation = 0;
		int naturalOrientation = device.naturalOrientation;
		boolean isBackLens = device.facing == Camera.CameraInfo.CAMERA_FACING_BACK;
		// Snap the device orientation to the nearest multiple of 90 degrees
		if (orientation >= 45 && orientation < 135) {
			rotation = 90;
		} else if (orientation >= 135 && orientation < 225) {
			rotation = 180;
		} else if (orientation >= 225 && orientation < 315) {
			rotation = 270;
		}
		if (DEBUG)
			Log.d(TAG, "Orientation [" + device.getId() +"] : " + orientation);		
		if (!isBackLens)
			rotation = 360 - rotation;		
		rotation += naturalOrientation;
		rotation %= 360;
		if (DEBUG)
			Log.d(TAG, "Calculated Rotation [" + device.getId() +"] : " + rotation);
		switch (rotation) {
			case 0:
				return NImageRotateFlipType.ROTATE_NONE_FLIP_NONE;
			case 90:
				return NImageRotateFlipType.ROTATE_90_FLIP_NONE;
			case 180:
				return NImageRotateFlipType.ROTATE_180_FLIP_NONE;
			case 270:
				return NImageRotateFlipType.ROTATE_270_FLIP_NONE;
		}
		// Reached only when the rotation is not a multiple of 90, which can happen only if the
		// sensor angle is not one.
		return NImageRotateFlipType.ROTATE_NONE_FLIP_NONE;
	}

	/**
	 * Front lenses get a horizontal mirror for display; no rotation is applied here.
	 */
	private static NImageRotateFlipType getViewFlipType(final NDMAndroidCameraDevice device) {
		boolean isBackLens = device.facing == Camera.CameraInfo.CAMERA_FACING_BACK;
		return isBackLens ? NImageRotateFlipType.ROTATE_NONE_FLIP_NONE
				: NImageRotateFlipType.ROTATE_NONE_FLIP_X;
	}
	
	/**
	 * Enabled in startCapturing and disabled in stopCapturingInternal; it only writes the
	 * orientation fields that getFlipType reads.
	 */
	private OrientationEventListener orientationListener = new OrientationEventListener(NCore.getContext(), SensorManager.SENSOR_DELAY_NORMAL) {
		@Override
		public void onOrientationChanged(int orientation) {
			if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
				NDMAndroidCameraDevice.this.orientation = previousOrientation;
			} else {
				NDMAndroidCameraDevice.this.orientation = orientation;
				previousOrientation = orientation;
			}
		}
	};
	
	/**
	 * Runs on the handler thread for every preview frame.
	 */
	private final PreviewCallback previewCallback = new PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			NImage img = null;
			previewFormat = (NVideoFormat) getCurrentFormat();
			img = NImage.fromVideoSample(previewFormat, data);
			// The buffer goes back to the camera as soon as the image is built, so that one of the
			// three buffers is free for the next frame.
			camera.addCallbackBuffer(data);
			
			NImageRotateFlipType rotateType = getFlipType(NDMAndroidCameraDevice.this, orientation);
			// The unrotated image is disposed once its rotated copy exists; with no rotation, the
			// original is queued as it is.
			if (rotateType != NImageRotateFlipType.ROTATE_NONE_FLIP_NONE){
				NImage tmp = img;
				img = img.rotateFlip(rotateType);
				tmp.dispose();
			}
			synchronized(captureLock){
				// Holds at most two frames. When two are queued, the oldest is closed and dropped
				// before the new one is added, so a slow reader gets recent frames. notify wakes
				// one reader blocked in getCameraFrame.
				if(mImageQueue.size() > 1){
					NImage image = mImageQueue.remove(0);
					if(image != null){
						image.close();
					}
				}				
				mImageQueue.add(img);
				captureLock.notify();
			}
		}		
	};
	
	private final AutoFocusCallback focusCallback = new AutoFocusCallback() {
		
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			// Taking focusEvt means this cannot finish until focusCamera is waiting, because
			// focusCamera holds that monitor from before autoFocus.
			synchronized(focusEvt) {
				focusResult = success;
				focusEvt.notify();
			}			
		}
	};
	
	private final PictureCallback pictureCallback = new PictureCallback() {						
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			// Same handshake as for focus: captureCameraStill holds pictureTakenEvt across
			// takePicture, so the data is stored only after it has started waiting.
			synchronized(pictureTakenEvt){
				pictureBuffer = data;
				pictureTakenEvt.notify();
			}
		}
	};
	
	/**
	 * Reads the facing and sensor angle once; the camera itself is not opened until initialize or
	 * startCapturing.
	 */
	NDMAndroidCameraDevice(int id) {
		super(NMediaType.VIDEO);
		CameraInfo cameraInfo = new CameraInfo();
		Camera.getCameraInfo(id, cameraInfo);
		this.id = id;
		this.facing = cameraInfo.facing;
		this.naturalOrientation = cameraInfo.orientation;
		surfaceTexture = new SurfaceTexture(id);
	}
	
	/**
	 * Blocks the caller until the handler thread has run Camera.open or startCapturingTimeout
	 * passes; startCapturing uses camera immediately afterwards.
	 */
	private final void startCameraThread(){
		captureThread = new HandlerThread("Camera: "+id+" thread");
		captureThread.start();
		threadHandler = new NDMAndroidCameraDeviceThreadHandler(captureThread.getLooper());
		// The monitor is taken before the message is sent, and wait releases it so the handler can
		// enter and notify.
		synchronized(startPreviewEvt){
			threadHandler.sendEmptyMessage(NDMAndroidCameraDeviceThreadHandler.START_CAPTURE_MSG);
			try{
				startPreviewEvt.wait(startCapturingTimeout);
			}catch(InterruptedException ex){
				NResult.check(NError.setLast(ex));
			}
		}		
	}	
	
	/**
	 * With changeState false, the capturing flag stays true, so a format change can restart
	 * without reporting a stop. Callbacks are detached before release, a reader waiting in
	 * getCameraFrame is woken, and queued frames are closed under captureLock.
	 */
	private void stopCapturingInternal(boolean changeState){
		// The preview is stopped and the callbacks cleared before release, so no frame callback
		// runs against a released camera.
		camera.stopPreview();		
		camera.setPreviewCallbackWithBuffer(null);		
		camera.setPreviewCallback(null);
		surfaceTexture.release();
		camera.release();		
		camera = null;
		// Quitting the looper after release ends the thread that received the camera callbacks.
		if(captureThread != null){
			captureThread.quit();
			captureThread = null;
		}
		orientationListener.disable();
		setCapturing(!changeState);
		synchronized(captureLock) {
			captureLock.notifyAll();
			// mImageQueue is null if startCapturing has never run.
			if (mImageQueue == null || mImageQueue.isEmpty())
				return;
			for(final Iterator<NImage> iterator = mImageQueue.iterator(); iterator
					.hasNext();) {
				try(NImage image = iterator.next()) {				
					iterator.remove();
				}
			}
		}
	}
	
	/**
	 * Reads the "flash_mode" preference, which defaults to "off", and sets it on the parameters
	 * only if the camera lists it; the caller applies them with setParameters. A camera without
	 * flash modes, an unknown mode or any exception is only logged.
	 */
	private void setFlashMode(final Parameters parameters) {
		try {
			final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(NCore.getContext());
			final String flashMode = p.getString(FLASH_MODE, "off");
			List<String> flashModes = parameters.getSupportedFlashModes();
			if (flashModes == null) {
				Log.e(TAG, "Camera does not support flash");
				return;
			}
			boolean modeFound = false;
			for (String mode : flashModes) {
				if (flashMode.equals(mode)) {
					parameters.setFlashMode(flashMode);
					modeFound = true;
				}
			}
			if (!modeFound) {
				Log.e(TAG, "Unsupported flash mode for selected camera");
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}
	
	@Override
	protected void dispose(boolean disposing) {
		super.dispose(disposing);
	}
	
	/**
	 * Opens the camera briefly to list formats, then releases it. One preview format is built per
	 * size and per upper fps bound, and duplicates are skipped. The bound is in fps times 1000, so
	 * 15000 becomes 15000/1000, i.e. 15 fps.
	 */
	public final void initialize() {
		final Camera camera = Camera.open(id);
		final Parameters params = camera.getParameters();
		
		for (final Size size : params.getSupportedPreviewSizes()) {
			for (final int[] range : params.getSupportedPreviewFpsRange()) {
				NVideoFormat vf = new NVideoFormat();
				vf.setWidth(size.width);
				vf.setHeight(size.height);
				vf.setMediaSubtype(0x3132564E);
				vf.setFrameRate(new NRational(range[Parameters.PREVIEW_FPS_MAX_INDEX], 1000));
				if (!previewFormats.contains(vf)) {
					previewFormats.add(vf);
				}
			}
		}
		
		// Looking for prefered preview format:
		// Looking for format with frame size = 640x480 and max frame rate not greater than 24 FPS
		// If none is found then using the first 640x480 format
		NVideoFormat maxFPSformat = null;
		// The first 640x480 format is taken, then replaced by any later one whose rate is at most
		// 24000 and either faster than the current pick or the current pick exceeds 24000. Example
		// with rates 15000, 30000 and 24000 in that order: 15000 is taken, 30000 is skipped and
		// 24000 replaces 15000. If only 30000 exists, it stays.
		for (NVideoFormat vf : previewFormats) {
			if ((vf.getWidth() == 640) && (vf.getHeight() == 480)) {
				if (maxFPSformat == null) {
					maxFPSformat = vf;
					continue;
				}
				if ((vf.getFrameRate().numerator <= DEFAULT_MAX_FPS) && 
						((maxFPSformat.getFrameRate().numerator > DEFAULT_MAX_FPS) || (maxFPSformat.getFrameRate().numerator < vf.getFrameRate().numerator))) {
					maxFPSformat = vf;
				}
			}
		}
		if (maxFPSformat != null) {
			try {
				// previewFormat holds a clone rather than the list entry itself.
				previewFormat = (NVideoFormat)maxFPSformat.clone();
			} catch (CloneNotSupportedException e) {
				e.printStackTrace();
			}
		}
		// With no 640x480 format, falls back to the camera's current preview size and upper fps
		// bound.
		if (previewFormat == null){
			previewFormat = new NVideoFormat();
			previewFormat.setWidth(params.getPreviewSize().width);
			previewFormat.setHeight(params.getPreviewSize().height);
			previewFormat.setMediaSubtype(0x3132564E);
			int[] previewFps = new int[2];
			params.getPreviewFpsRange(previewFps);
			previewFormat.setFrameRate(new NRational(previewFps[Parameters.PREVIEW_FPS_MAX_INDEX], 1000));
		}
						
		// Available picture formats.
		for (Size size : params.getSupportedPictureSizes()) {
			NVideoFormat vf = new NVideoFormat();
			vf.setWidth(size.width);
			vf.setHeight(size.height);
			vf.setMediaSubtype(0x3132564E);
			pictureFormats.add(vf);			
		}
		
		NVideoFormat maxResPictureFormat = null;
		if (!(pictureFormats == null || pictureFormats.isEmpty())) {
			// Picks the largest area, and on a tie the earlier size wins because the comparison is
			// strict. Example: 4000x3000 (12000000) beats 4608x2592 (11943936).
			for (NVideoFormat vf : pictureFormats) {
				if (maxResPictureFormat == null || (vf.getWidth() * vf.getHeight()) > (maxResPictureFormat
						.getWidth() * maxResPictureFormat.getHeight())) {
					maxResPictureFormat = vf;
				}
			}
		}
		
		if (maxResPictureFormat != null) {
			try {
				pictureFormat = (NVideoFormat)maxResPictureFormat.clone();
			} catch (CloneNotSupportedException e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
		if (pictureFormat == null) {
			pictureFormat = new NVideoFormat();
			pictureFormat.setWidth(params.getPictureSize().width);
			pictureFormat.setHeight(params.getPictureSize().height);
			pictureFormat.setMediaSubtype(0x3132564E);
		}
				
		// getMaxNumFocusAreas exists from API level 14, the first level above HONEYCOMB_MR2, so
		// older devices report no region support.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
			isFocusRegionSupported = params.getMaxNumFocusAreas() > 0;
		} else {
			isFocusRegionSupported = false;
		}
		

		// Focus is reported as supported for every camera. The camera is then released so that
		// startCapturing can open it again on the handler thread.
		isFocusSupported = true;		
		camera.release();
	}
	
	@Override
	public String getId() {		
		// Example: rear camera 0 gives getMake() + " Camera (Rear) #0".
		return getDisplayName() + " #" + id;
	}
	
	@Override
	public String getDisplayName() {
		String facingName = new String();
		// Any facing other than front is named Rear.
		if(facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
			facingName = "Front";
		else 
			facingName = "Rear";
		return getMake() +" Camera ("+ facingName + ")";
	}
	
	@Override
	public void startCapturing() {
		// The queue is kept across stop and restart; on stop, only its contents are closed.
		if(mImageQueue == null) {
			mImageQueue = new ArrayList<NImage>();
		}
		// Requires initialize to have set previewFormat and pictureFormat, which are read next.
		startCameraThread();		
		Parameters params = camera.getParameters();		
		try {
			params.setPreviewSize(previewFormat.getWidth(), previewFormat.getHeight());
			params.setPreviewFormat(ImageFormat.NV21);
			// The upper bound comes from the format. Among supported ranges with that upper bound,
			// the one with the largest lower bound is chosen.
			int[] fpsRange = new int[]{0, previewFormat.getFrameRate().numerator};
			// Example: with an upper bound of 30000 and supported ranges {15000,30000} and
			// {30000,30000}, the second wins. If no range has the upper bound 30000, {0,30000} is
			// passed unchanged.
			for (int[] range : params.getSupportedPreviewFpsRange()) {
				if ((range[1] == fpsRange[1]) && (range[0] >= fpsRange[0])) {
					fpsRange = range;
				}
			}
			params.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
			params.setPictureSize(pictureFormat.getWidth(), pictureFormat.getHeight());
			setFlashMode(params);
			// With no stored "focus_mode" preference, DEFAULT_FOCUS_MODE is null and the camera
			// keeps its own focus mode. An unsupported value is logged together with the supported
			// modes.
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(NCore.getContext());
			String focusMode = pref.getString(FOCUS_MODE, DEFAULT_FOCUS_MODE);
			if (focusMode != null && !focusMode.isEmpty()) {
				List<String> supportedModes = params.getSupportedFocusModes();
				if (supportedModes != null && !supportedModes.isEmpty()
						&& supportedModes.contains(focusMode)) {
					params.setFocusMode(focusMode);
				} else {
					Log.e(TAG, "Camera focus mode: " + focusMode + " not suppored, possible values:");
					if (supportedModes != null) {
						for (String mode : supportedModes) {
							Log.i(TAG, "Focus mode present: " + mode);
						}
					}
				}
			}
			// All the settings reach the camera in this single setParameters call.
			camera.setParameters(params);
		} catch (Throwable e) {
			// A rejected parameter would leave the preview unlike previewFormat: the camera is
			// stopped and the error reported.
			stopCapturingInternal(true);
			check(e);
		}
		// A new texture is needed because stopCapturingInternal released the previous one. The
		// constructor's texture is released here on the first start.
		surfaceTexture.release();
		surfaceTexture = new SurfaceTexture(id);
		try {
			// Frames are read through previewCallback; the texture only gives the preview its
			// required target.
			camera.setPreviewTexture(surfaceTexture);
			camera.setPreviewCallbackWithBuffer(previewCallback);
		} catch (IOException e) {
				check(e);
		}
		// Buffers come after setParameters so that their size matches the preview size just set.
		initCameraBuffers(this);
		orientationListener.enable();
		camera.startPreview();
		// Capturing is marked only after the preview has started; getCameraFrame readers wait for
		// frames from this point on.
		setCapturing(true);
	}
	
	@Override
	public void stopCapturing() {
		// changeState true sets capturing to false, which ends the loop in any waiting
		// getCameraFrame and makes it return null.
		stopCapturingInternal(true);
	}
	
	@Override
	public NMediaFormat[] getFormats() {
		// Returns clones of previewFormats, or null when the list is empty.
		NMediaFormat[] formats = null;
		if (previewFormats != null) {
			if (previewFormats.size() > 0) {
				formats = new NMediaFormat[previewFormats.size()];
				for (int i = 0; i < previewFormats.size(); ++i) {
					try {
						formats[i] = (NMediaFormat) previewFormats.get(i).clone();
					} catch (CloneNotSupportedException e) {
						check(e);
					}
				}
			} 
		}
		return formats;
	}
	
	@Override
	public NMediaFormat getCurrentFormat() {
		// Returns a clone of previewFormat; previewCallback calls this on every frame, so each
		// image is built with the format in force.
		NVideoFormat format = null;
		try {
			format = (NVideoFormat) previewFormat.clone();
		} catch (CloneNotSupportedException e) {
			check(e);
		}
		return format;
	}
	
	@Override
	public void setFormat(NMediaFormat format) {		
		// Support is checked with NVideoFormat equality against the formats found by initialize.
		if (!previewFormats.contains(format)) {
			check(new IllegalArgumentException("Format is not supported"));
		}
		// getFrameLock keeps a still capture or a still-format change from running during the
		// restart.
		synchronized (getFrameLock) {
			if(!isCapturing()){
				try {
					previewFormat = (NVideoFormat)format.clone();
				} catch (CloneNotSupportedException e) {
					Log.e(TAG, e.getMessage(), e);
				}
			} else {
				// With changeState false, capturing stays true. A reader in getCameraFrame, woken
				// by the stop, then finds an empty queue and waits again for frames from the
				// restarted camera instead of returning null.
				stopCapturingInternal(false);
				
				try {
					previewFormat = (NVideoFormat)format.clone();
				} catch (CloneNotSupportedException e) {
					Log.e(TAG, e.getMessage(), e);
				}
				
				startCapturing();
			}			
		}
	}
	
	/**
	 * Blocks until a frame is queued or capturing ends, then returns the oldest queued frame, or
	 * null once capturing is false. Interrupts are swallowed and the wait resumes. The removed
	 * image is no longer in the queue, so a later stop does not close it.
	 */
	@Override
	public NImage getCameraFrame() {
		synchronized (captureLock) {
			NImage image = null;
			while (isCapturing()) {
				if (mImageQueue.size() > 0) {
					image = mImageQueue.remove(0);
					break;
				} else {
					try {
						captureLock.wait();						
					} catch (InterruptedException e) {
						continue;
					}
				}
			}
			return image;
		}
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
	 * Requires an open camera, that is, an active capture. Only the first focus area is reported,
	 * in 0..1 coordinates; the result is null when no area is set or regions are unsupported.
	 */
	@Override
	public RectF getFocusRegion() {
		if (!isFocusRegionSupported()) {
			return null;
		}
		
		RectF focusRect = null;
		
		final Parameters params = camera.getParameters();
		final List<Camera.Area> areas = params.getFocusAreas();
		
		if (areas != null && areas.size() > 0) {
			final Camera.Area area = areas.get(0);
			
			final float left = androidToFocusRegionCoordinate(area.rect.left);
			final float top = androidToFocusRegionCoordinate(area.rect.top);
			final float right = androidToFocusRegionCoordinate(area.rect.right);
			final float bottom = androidToFocusRegionCoordinate(area.rect.bottom);
			
			focusRect = new RectF(left, top, right, bottom);
		}
		
		return focusRect;
	}
	
	/**
	 * Each side of value must lie within 0..1. Example: RectF(0.25, 0.25, 0.75, 0.75) becomes
	 * Rect(-500, -500, 500, 500), passed as a single area with weight 1000, the top of
	 * Camera.Area's 1..1000 weight range. Requires an open camera.
	 */
	@Override
	public void setFocusRegion(RectF value) {
		int left = 0;
		int top = 0;
		int right = 0;
		int bottom = 0;
		try {
			left = focusCoordinateToAndroidCoordinate(value.left);
			top = focusCoordinateToAndroidCoordinate(value.top);			
			right = focusCoordinateToAndroidCoordinate(value.right);
			bottom = focusCoordinateToAndroidCoordinate(value.bottom);
		} catch (IllegalStateException e) {
			check(e);
		}
		
		final Rect rect = new Rect(left, top, right, bottom);
		final ArrayList<Camera.Area> areas = new ArrayList<Camera.Area>();
		areas.add(new Camera.Area(rect, 1000));
		final Parameters params = camera.getParameters();
		params.setFocusAreas(areas);
		camera.setParameters(params);		
	}

	@Override
	public void resetFocus() {
		if (!isFocusSupported()) {
			check(new UnsupportedOperationException("Camera focus is not supported"));
		}
		
		// Clearing the areas with null leaves focus metering to the camera; cancelAutoFocus then
		// stops any focus run in progress.
		if (isFocusRegionSupported()) {			
			final Parameters params = camera.getParameters();
			params.setFocusAreas(null);
			camera.setParameters(params);			
		}
		
		camera.cancelAutoFocus();		
	}	
	
	@Override 
	public NCameraStatus focusCamera() {
		if (!isFocusSupported()) {
			check(new UnsupportedOperationException("Camera focus is not supported"));
		}
		boolean success;
		NCameraStatus res = NCameraStatus.OK;
		// synchronized(this) keeps concurrent focus requests from sharing focusEvt and
		// focusResult, and cancelAutoFocus stops any earlier run before a new one starts.
		synchronized (this) {
			synchronized(focusEvt) {			
				camera.cancelAutoFocus();
				camera.autoFocus(focusCallback);
				try {
					focusResult = false;
					// After 20 s without a callback, focusResult is still false, which gives
					// AUTO_FOCUS_FAILURE.
					focusEvt.wait(focusTimeout);
					success = focusResult;
				} catch (InterruptedException e) {
					check(e);
					success = false; 
				}
			}
			if (!success) {	
				res = NCameraStatus.AUTO_FOCUS_FAILURE;
			}
		}
		return res;
	}
	
	@Override
	public NVideoFormat[] getCameraStillFormats() {
		// Returns clones of pictureFormats, or null when the list is empty.
		NVideoFormat[] formats = null;
		if (pictureFormats != null) {
			if (pictureFormats.size() > 0) {
				formats = new NVideoFormat[pictureFormats.size()];
				for (int i = 0; i < pictureFormats.size(); ++i) {
					try {
						formats[i] = (NVideoFormat) pictureFormats.get(i).clone();
					} catch (CloneNotSupportedException e) {
						check(e);
					}
				}
			} 
		}
		return formats;
	}
	
	@Override
	public NVideoFormat getCameraCurrentStillFormat() {
		NVideoFormat format = null;
		try {
			format = (NVideoFormat) pictureFormat.clone();
		} catch (CloneNotSupportedException e) {
			check(e);
		}
		return format;
	}
	
	@Override
	public void setCameraCurrentStillFormat(NVideoFormat format) {
		if (!pictureFormats.contains(format)) {
			check(new IllegalArgumentException("Format is not supported"));
		}
		// The picture size is applied only in startCapturing, so a change made while capturing
		// restarts the camera, with capturing kept true as in setFormat.
		synchronized (getFrameLock) {
			if(!isCapturing()){
				try {
					pictureFormat = (NVideoFormat)format.clone();
				} catch (CloneNotSupportedException e) {
					Log.e(TAG, e.getMessage(), e);
				}
			} else {
				stopCapturingInternal(false);

				try {
					pictureFormat = (NVideoFormat)format.clone();
				} catch (CloneNotSupportedException e) {
					Log.e(TAG, e.getMessage(), e);
				}

				startCapturing();
			}
		}
	}
	
	@Override
	public NCameraStatus captureCameraStill() {		
		NMemoryStream stream = null;
		// Orientation is sampled at shutter time, so the transform reflects the moment the picture
		// was taken rather than when it arrived.
		int orientation = -1;
		// getFrameLock keeps setFormat and setCameraCurrentStillFormat from restarting the camera
		// in the middle of a capture.
		synchronized(getFrameLock) {
			byte[] imageData = null;
			synchronized(pictureTakenEvt){
				try{
					orientation = this.orientation;
					// A picture that came after an earlier capture timed out is not this one.
					pictureBuffer = null;
					// Only the JPEG callback is given. Android stops the preview for takePicture,
					// so the finally block restarts it, including after a timeout or an interrupt.
					camera.takePicture(null, null, null, pictureCallback);
					pictureTakenEvt.wait(stillCaptureTimeout);					
				}catch(InterruptedException ex){
					check(ex);
				} finally {
					camera.startPreview();
				}									
				// After a 30 s timeout pictureBuffer is still null, so no stream is built.
				imageData = pictureBuffer;
				pictureBuffer = null;
			}
			if(imageData != null) {
				stream = new NMemoryStream(imageData);
			}
		}
		// Without a picture or a listener, nothing is sent and NONE is returned.
		if(stream != null && stillCapturedCallback != null) {
			NPropertyBag bag = new NPropertyBag();
			// Transform carries the rotate type for the capture-time orientation for the receiver
			// to apply; the picture bytes are not rotated here.
			bag.add("Transform", getFlipType(this, orientation).getValue());
			stillCapturedCallback.stillCaptured(this, stream, null, bag, pCaptureParam);			
		} else {
			return NCameraStatus.NONE;
		}
		return NCameraStatus.OK;
	}
}
