/*
 * Wraps one camera2 camera as a video media device. The constructor builds the format list from
 * the camera's characteristics. startCapturingInternal opens the camera and a preview session on a
 * private handler thread, and the reader's listener converts each image and queues it in frames
 * for getCameraFrame. Opening is made to block by having the camera callbacks post results or
 * errors to a queue that await polls. The public start, stop and setFormat methods synchronize on
 * the device, while frames has its own monitor shared by the handler thread and frame readers.
 */
package com.pelnenor.devices.media;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Range;
import android.util.Size;

import com.pelnenor.images.NImage;
import com.pelnenor.lang.NRational;
import com.pelnenor.media.NMediaFormat;
import com.pelnenor.media.NMediaType;
import com.pelnenor.media.NVideoFormat;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A camera driven through android.hardware.camera2: preview frames come as YUV_420_888 images of an
 * ImageReader and are handed out as NV21 NImages. Unlike the other media devices it sends its own
 * capturing-changed notices, since NDMMedia skips them in camera2 mode.
 */
final class NDMAndroid21ApiCameraDevice extends NDMMediaDevice {

	/**
	 * Media subtype put on every listed format, matching the NV21 layout that toNV21 produces.
	 */
	private static final int NV21_MEDIA_SUBTYPE = 0x3132564E;
	/**
	 * Compared with the frame-rate numerator, which here is whole fps because formats use a
	 * denominator of 1.
	 */
	private static final int DEFAULT_MAX_FPS = 24;
	/**
	 * Milliseconds that await waits for each camera callback.
	 */
	private static final int openTimeout = 10000;

	private final String id;
	private final int facing;
	private final List<NVideoFormat> formats = new ArrayList<NVideoFormat>();
	/**
	 * Volatile because the image listener reads it on the handler thread while setFormat may
	 * replace it.
	 */
	private volatile NVideoFormat currentFormat = null;

	private HandlerThread thread = null;
	private CameraDevice camera = null;
	private CameraCaptureSession session = null;
	private ImageReader reader = null;
	/**
	 * Filled by imageListener, drained by getCameraFrame and cleared on stop, always under its own
	 * monitor.
	 */
	private final List<NImage> frames = new ArrayList<NImage>();

	/**
	 * Lists the YUV output sizes at the upper bound of each target fps range. The default is the
	 * 640x480 format with the highest rate not above 24 fps, else the first format.
	 */
	NDMAndroid21ApiCameraDevice(String id) {
		super(NMediaType.VIDEO);
		this.id = id;
		CameraCharacteristics characteristics = null;
		try {
			characteristics = NDMAndroid21ApiCameraManager.getManager().getCameraCharacteristics(id);
		} catch (CameraAccessException e) {
			check(e);
		}
		Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
		// A camera that reports no facing is treated as rear.
		facing = lensFacing == null ? CameraCharacteristics.LENS_FACING_BACK : lensFacing;
		StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
		Range<Integer>[] ranges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
		// One format per output size and fps upper bound. Ranges [15,30] and [30,30] both give
		// 30/1, so contains, using NVideoFormat equality, keeps only one.
		for (Size size : map.getOutputSizes(ImageFormat.YUV_420_888)) {
			for (Range<Integer> range : ranges) {
				NVideoFormat format = new NVideoFormat();
				format.setWidth(size.getWidth());
				format.setHeight(size.getHeight());
				format.setMediaSubtype(NV21_MEDIA_SUBTYPE);
				format.setFrameRate(new NRational(range.getUpper(), 1));
				if (!formats.contains(format)) {
					formats.add(format);
				}
			}
		}
		// Picks the highest 640x480 rate not above 24. Example: rates 15, 30, 24 give 15, then 30
		// is skipped, then 24 replaces 15.
		for (NVideoFormat format : formats) {
			if (format.getWidth() == 640 && format.getHeight() == 480 && format.getFrameRate().numerator <= DEFAULT_MAX_FPS
					&& (currentFormat == null || currentFormat.getFrameRate().numerator < format.getFrameRate().numerator)) {
				currentFormat = format;
			}
		}
		// With no fitting 640x480 format, the first listed one is used. An empty list leaves
		// currentFormat null.
		if (currentFormat == null && !formats.isEmpty()) {
			currentFormat = formats.get(0);
		}
	}

	private final ImageReader.OnImageAvailableListener imageListener = new ImageReader.OnImageAvailableListener() {
		@Override
		public void onImageAvailable(ImageReader imageReader) {
			// acquireLatestImage drops older queued images, so the reader's two slots do not stay
			// full.
			Image image = imageReader.acquireLatestImage();
			if (image == null) {
				return;
			}
			NImage frame;
			try {
				// The bytes follow the image's own size, and the frame is tagged with the current
				// format.
				frame = NImage.fromVideoSample(currentFormat, toNV21(image));
			} finally {
				// Closing the image even when conversion throws frees its slot in the reader.
				image.close();
			}
			// Keeps the two latest frames, as the old-API camera does.
			synchronized (frames) {
				if (frames.size() > 1) {
					// Disposes the oldest frame instead of leaving it to the reader.
					frames.remove(0).dispose();
				}
				frames.add(frame);
				frames.notifyAll();
			}
		}
	};

	/**
	 * Copies the Y plane, then interleaves V and U at half resolution, honouring each plane's
	 * row and pixel strides.
	 */
	private static byte[] toNV21(Image image) {
		int width = image.getWidth();
		int height = image.getHeight();
		// Rounds up, so an odd width of 641 gives 321 chroma columns.
		int chromaWidth = (width + 1) / 2;
		int chromaHeight = (height + 1) / 2;
		// For 640x480: 307200 + 320*240*2 = 460800 bytes.
		byte[] nv21 = new byte[width * height + chromaWidth * chromaHeight * 2];
		Image.Plane[] planes = image.getPlanes();
		ByteBuffer y = planes[0].getBuffer();
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				nv21[row * width + col] = y.get(row * planes[0].getRowStride() + col * planes[0].getPixelStride());
			}
		}
		ByteBuffer u = planes[1].getBuffer();
		ByteBuffer v = planes[2].getBuffer();
		int i = width * height;
		for (int row = 0; row < chromaHeight; row++) {
			for (int col = 0; col < chromaWidth; col++) {
				// NV21 puts V before U in each pair.
				nv21[i++] = v.get(row * planes[2].getRowStride() + col * planes[2].getPixelStride());
				nv21[i++] = u.get(row * planes[1].getRowStride() + col * planes[1].getPixelStride());
			}
		}
		return nv21;
	}

	/**
	 * Returns the next callback result. A posted Throwable, or nothing within openTimeout, is
	 * passed to check.
	 */
	private static Object await(BlockingQueue<Object> events) {
		Object event = null;
		try {
			event = events.poll(openTimeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			check(e);
		}
		if (event instanceof Throwable) {
			check((Throwable) event);
		} else if (event == null) {
			check(new IllegalStateException("Camera did not answer"));
		}
		return event;
	}

	private void startCapturingInternal() {
		// Shared by the open and session steps, with each await taking exactly one event in turn.
		final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
		thread = new HandlerThread("Camera2: " + id + " thread");
		thread.start();
		Handler handler = new Handler(thread.getLooper());
		// Two images at most, the same depth as the frames queue.
		reader = ImageReader.newInstance(currentFormat.getWidth(), currentFormat.getHeight(), ImageFormat.YUV_420_888, 2);
		reader.setOnImageAvailableListener(imageListener, handler);
		try {
			NDMAndroid21ApiCameraManager.getManager().openCamera(id, new CameraDevice.StateCallback() {
				@Override
				public void onOpened(CameraDevice cameraDevice) {
					events.add(cameraDevice);
				}

				@Override
				public void onDisconnected(CameraDevice cameraDevice) {
					// Posts nothing, so a disconnect before opening leaves await to run out its
					// timeout.
					cameraDevice.close();
				}

				@Override
				public void onError(CameraDevice cameraDevice, int error) {
					cameraDevice.close();
					events.add(new IllegalStateException("Camera error " + error));
				}
			}, handler);
			camera = (CameraDevice) await(events);
			camera.createCaptureSession(Collections.singletonList(reader.getSurface()), new CameraCaptureSession.StateCallback() {
				@Override
				public void onConfigured(CameraCaptureSession cameraCaptureSession) {
					events.add(cameraCaptureSession);
				}

				@Override
				public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
					events.add(new IllegalStateException("Camera session could not be configured"));
				}
			}, handler);
			session = (CameraCaptureSession) await(events);
			CaptureRequest.Builder request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
			request.addTarget(reader.getSurface());
			// Integer division: 30/1 gives 30, and the range [30,30] fixes auto-exposure at that
			// rate.
			int fps = currentFormat.getFrameRate().numerator / currentFormat.getFrameRate().denominator;
			request.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, new Range<Integer>(fps, fps));
			session.setRepeatingRequest(request.build(), null, handler);
		} catch (CameraAccessException e) {
			check(e);
		}
		// Marked as capturing only after the repeating request has started.
		setCapturing(true);
	}

	private void stopCapturingInternal() {
		if (session != null) {
			session.close();
			session = null;
		}
		if (camera != null) {
			camera.close();
			camera = null;
		}
		// The looper ends before the reader closes, so no image callback finds it closed.
		if (thread != null) {
			thread.quitSafely();
			try {
				thread.join();
			} catch (InterruptedException e) {
				check(e);
			}
			thread = null;
		}
		if (reader != null) {
			reader.close();
			reader = null;
		}
		synchronized (frames) {
			for (NImage frame : frames) {
				frame.dispose();
			}
			frames.clear();
			setCapturing(false);
			frames.notifyAll();
		}
	}

	@Override
	public String getId() {
		// The display name plus the camera2 id string.
		return getDisplayName() + " #" + id;
	}

	@Override
	public String getDisplayName() {
		return getMake() + " Camera (" + (facing == CameraCharacteristics.LENS_FACING_FRONT ? "Front" : "Rear") + ")";
	}

	@Override
	public synchronized void startCapturing() {
		startCapturingInternal();
		// Sent here because, as the class comment says, NDMMedia skips these notices in camera2
		// mode.
		capturingChanged();
	}

	@Override
	public synchronized void stopCapturing() {
		// Only a running camera is stopped, so repeated calls send no extra notice.
		if (isCapturing()) {
			stopCapturingInternal();
			capturingChanged();
		}
	}

	/**
	 * Waits for the next frame; null once capturing stops.
	 */
	@Override
	public NImage getCameraFrame() {
		synchronized (frames) {
			while (isCapturing()) {
				if (!frames.isEmpty()) {
					// Hands out the oldest of at most two queued frames.
					return frames.remove(0);
				}
				try {
					frames.wait();
				} catch (InterruptedException e) {
					check(e);
				}
			}
			return null;
		}
	}

	@Override
	public NMediaFormat[] getFormats() {
		// Returns clones, so callers cannot change the listed formats.
		NMediaFormat[] result = new NMediaFormat[formats.size()];
		for (int i = 0; i < result.length; i++) {
			try {
				result[i] = (NMediaFormat) formats.get(i).clone();
			} catch (CloneNotSupportedException e) {
				check(e);
			}
		}
		return result;
	}

	@Override
	public NMediaFormat getCurrentFormat() {
		try {
			return (NMediaFormat) currentFormat.clone();
		} catch (CloneNotSupportedException e) {
			check(e);
			return null;
		}
	}

	/**
	 * Takes only a listed format; a capturing camera restarts with it, without capturing notices.
	 */
	@Override
	public synchronized void setFormat(NMediaFormat format) {
		// contains relies on NVideoFormat equality, so an equal copy of a listed format is
		// accepted.
		if (!formats.contains(format)) {
			check(new IllegalArgumentException("Format is not supported"));
		}
		// Read before stopping, since stopCapturingInternal clears the capturing flag.
		boolean restart = isCapturing();
		if (restart) {
			stopCapturingInternal();
		}
		try {
			// A clone, so later changes to the caller's object do not reach the running capture.
			currentFormat = (NVideoFormat) format.clone();
		} catch (CloneNotSupportedException e) {
			check(e);
		}
		if (restart) {
			startCapturingInternal();
		}
	}
}
