/*
 * Adapts DigitalPersona U.are.U fingerprint readers to the NDM module interface. A lazily created
 * singleton module lists readers through UareUGlobal and wraps each in a private device object
 * matched by serial number. Per-device queries resolve a Pointer handle back to that wrapper. A
 * capture opens the reader exclusively on first use, streams frames as grayscale NImages, maps
 * each frame's quality to an NBiometricStatus and lets the preview callback decide when to stop. A
 * module-wide isCapturing flag blocks a second capture and freezes the device list, while each
 * device's captureEvent monitor lets cancel and free wait for a running capture to end.
 */
package com.pelnenor.devices.fscanners.digitalpersona.uareu;

import android.hardware.Camera;
import android.os.Build;
import android.util.Log;

import com.digitalpersona.uareu.Fid;
import com.digitalpersona.uareu.Reader;
import com.digitalpersona.uareu.ReaderCollection;
import com.digitalpersona.uareu.UareUException;
import com.digitalpersona.uareu.UareUGlobal;
import com.pelnenor.biometrics.NBiometricStatus;
import com.pelnenor.biometrics.NBiometricType;
import com.pelnenor.biometrics.NFAttributes;
import com.pelnenor.biometrics.NFImpressionType;
import com.pelnenor.biometrics.NFPosition;
import com.pelnenor.devices.NDeviceType;
import com.pelnenor.devices.impl.NDMDevice;
import com.pelnenor.devices.impl.NDMInterfaceV1;
import com.pelnenor.devices.impl.NDMModuleV1Impl;
import com.pelnenor.images.NImage;
import com.pelnenor.images.NPixelFormat;
import com.pelnenor.lang.ExternalException;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NError;
import com.pelnenor.lang.NModule;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.sun.jna.Pointer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

public final class NDMDigitalPersonaUareU extends NDMModuleV1Impl {

	/**
	 * Per-reader state. Identity fields are read once from the reader description, while the open
	 * state, resolution and capture fields change during init, capture, cancel and free.
	 */
	private final class NDMDigitalPersonaUareUDevice extends NDMDevice {

		// ===========================================================
		// Private fields
		// ===========================================================

		private final Reader reader;
		private final String serialNumber;
		private final String model;
		private final int vendorId;
		private final int productId;
		/**
		 * Zero until init picks the highest resolution the reader reports. It is passed, truncated
		 * to int, to every GetStreamImage call and stamped on each image.
		 */
		private float imageResolution;
		/**
		 * Guards the exclusive Open in init and the Close in free, so each happens at most once
		 * per open cycle.
		 */
		private boolean initialized;
		private final NFPosition[] supportedPositions;
		/**
		 * Volatile because cancel sets it from another thread while the capture loop polls it at
		 * the top of every iteration.
		 */
		private volatile boolean cancelCapturing;
		/**
		 * The pParam of the running or last capture. cancel only raises the cancel flag when its
		 * own pParam equals this value.
		 */
		private Pointer pCaptureParam;
		/**
		 * Monitor held by captureFScanner for the whole streaming loop. cancel synchronizes on it
		 * to block until that loop has exited.
		 */
		private Object captureEvent;

        NDMDigitalPersonaUareUDevice(Reader reader) {
			this.reader = reader;
			this.serialNumber = reader.GetDescription().serial_number;
			this.model = reader.GetDescription().id.product_name;
			this.vendorId = reader.GetDescription().id.vendor_id;
			this.productId = reader.GetDescription().id.product_id;

			// UNKNOWN plus the ten finger positions, eleven entries. The same array is returned on
			// every query.
			supportedPositions = new NFPosition[] { NFPosition.UNKNOWN, NFPosition.RIGHT_THUMB,
					NFPosition.RIGHT_INDEX_FINGER, NFPosition.RIGHT_MIDDLE_FINGER,
					NFPosition.RIGHT_RING_FINGER, NFPosition.RIGHT_LITTLE_FINGER, NFPosition.LEFT_THUMB,
					NFPosition.LEFT_INDEX_FINGER, NFPosition.LEFT_MIDDLE_FINGER,
					NFPosition.LEFT_RING_FINGER, NFPosition.LEFT_LITTLE_FINGER };

			captureEvent = new Object();
		}
	}

	// ===========================================================
	// Final fields
	// ===========================================================

	private static final String TAG = NDMDigitalPersonaUareU.class.getSimpleName();

	private static final String MODULE_NAME = "NdmDigitalPersonaUareU";
	private static final String MODULE_COPYRIGHT_YEARS = "2013-2017";
	private static final int COMPONENT_VERSION_MAJOR = 9;
	private static final int COMPONENT_VERSION_MINOR = 0;
	private static final int MODULE_VERSION_BUILD = 0;
	private static final int MODULE_VERSION_REVISION = 0;

	private static final String PLUGIN_NAME = "DigitalPersonaUareU";
	private static final String PLUGIN_COMPONENT_CATEGORY = "Fingerprint Scanner";
	private static final String NDM_DIGITALPERSONA_UAREU_MAKE = "Digital Persona U.are.U";

	private static final int MIN_FRAME_COUNT = 10;

	// ===========================================================
	// Static fields
	// ===========================================================

	private static NDMDigitalPersonaUareU instance;

	// ===========================================================
	// Private fields
	// ===========================================================

	private volatile boolean isCapturing = false;

	/**
	 * Held open while at least one reader is present and released when none is found (see
	 * updateDeviceListInternal).
	 */
	private Camera mCamera;

	/**
	 * Releases the held camera, if any, and clears the field so the next call to disableCamera
	 * opens one again. Failures are only logged.
	 */
	private synchronized void enableCamera() {
		try {
			if (mCamera != null) {
				mCamera.release();
				mCamera = null;
			}
		} catch (Exception ex) {
			Log.e(TAG, "CameraException", ex);
		}
	}

	/**
	 * Opens a camera only when none is held yet. It prefers the first front-facing one and
	 * otherwise falls back to Camera.open(), which opens the first back-facing camera. Failures
	 * are only logged and leave mCamera null.
	 */
	private synchronized void disableCamera() {
		try {
			if (mCamera == null) {
				for (int camNo = 0; camNo < Camera.getNumberOfCameras(); camNo++) {
					Camera.CameraInfo camInfo = new Camera.CameraInfo();

					Camera.getCameraInfo(camNo, camInfo);

					if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
						mCamera = Camera.open(camNo);
						break;
					}
				}

				if (mCamera == null) {
					mCamera = Camera.open();
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, "CameraException", ex);
		}
	}

	/**
	 * Lazily opens the reader with exclusive priority and records its best resolution. Later calls
	 * do nothing until free clears initialized.
	 */
	private void init(NDMDigitalPersonaUareUDevice device) throws UareUException {
		if (device == null)
			throw new NullPointerException("device");

		if (!device.initialized) {
			device.reader.Open(Reader.Priority.EXCLUSIVE);

			// Keeps the maximum. For example, resolutions {500, 1000} leave imageResolution at
			// 1000, and an empty list leaves it at 0.
			for (int resolution : device.reader.GetCapabilities().resolutions) {
				if (resolution > device.imageResolution)
					device.imageResolution = resolution;
			}

			device.initialized = true;
		}
	}

	private void cancel(NDMDigitalPersonaUareUDevice device, Pointer pParam) {
		// A mismatched pParam leaves the running capture alone, but the call still waits on the
		// monitor below.
		if (isCapturing && Objects.equals(pParam, device.pCaptureParam)) {
			device.cancelCapturing = true;
		}

		// Waits until the running capture releases the device
		synchronized (device.captureEvent) {
			// Cleared once the loop has exited, so the next capture does not start out canceled.
			device.cancelCapturing = false;
		}
	}

	/**
	 * Stops streaming even if that fails (the failure is only logged), then clears isCapturing so
	 * a new capture and device-list refreshes are allowed again.
	 */
	private void finishCapture(NDMDigitalPersonaUareUDevice device, boolean closeDevice) {
		if (device == null)
			throw new NullPointerException("device");

		try {
			device.reader.StopStreaming();
		} catch (UareUException ex) {
			Log.e(TAG, "UareUException", ex);
		}

		isCapturing = false;
	}

	// ===========================================================
	// Getter & Setter section
	// ===========================================================

	public static synchronized NModule moduleOf() {
		// Lazy singleton. The class lock makes concurrent first calls share one instance.
		if (instance == null) {
			instance = new NDMDigitalPersonaUareU();
		}
		return instance.getModule();
	}

	// ===========================================================
	// Method section
	// ===========================================================

    private NDMDigitalPersonaUareU() {
	}

	@Override
	protected void free(NDMDevice value) {
		if (value == null)
			throw new NullPointerException("value");

		NDMDigitalPersonaUareUDevice device = (NDMDigitalPersonaUareUDevice) value;

		// Passing the device's own capture parameter makes any running capture match, so free
		// cancels it and waits for it to end before closing the reader.
		cancel(device, device.pCaptureParam);

		if (device.initialized) {
			try {
				device.reader.Close();
			} catch (UareUException ex) {
				Log.e(TAG, "UareUException", ex);
			}
			device.initialized = false;
		}

		device = null;
	}

	@Override
	protected void plugInternal(String modulePath) {
		// Native code needs the Android context, so plugging fails early without it.
		if (NCore.getContext() == null) {
			throw new NullPointerException(
					"Android context is not set. Use NCore.setContext()");
		}

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			throw new UnsupportedOperationException(
					"Android API Level is lower than minimum required API 15");
		}

		// The native libraries must be loaded before the device scan below calls into UareUGlobal.
		System.loadLibrary("dpuvc");
		System.loadLibrary("dpfpdd");
		System.loadLibrary("dpfpdd5000");
		System.loadLibrary("dpfj");
		System.loadLibrary("dpuareu_jni");
		updateDeviceList();
	}

	@Override
	protected void unplugInternal() {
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
		return EnumSet.of(NDeviceType.FINGER_SCANNER);
	}

	@Override
	public List<NDMDevice> updateDeviceListInternal() {
		List<NDMDevice> devices = new ArrayList<NDMDevice>();

		ReaderCollection readerCollection = null;
		try {
			// While a capture runs, the current list is returned unchanged, so the reader
			// collection is not queried mid-stream.
			if (isCapturing) {
				devices = getDevices();
			} else {
				readerCollection = UareUGlobal.GetReaderCollection();
				// Refreshes the collection's reader list before its size is checked.
				readerCollection.GetReaders();

				if (readerCollection.size() != 0) {
					disableCamera();

					for (Reader reader : readerCollection) {

						boolean found = false;

						// Reuses the existing wrapper for a known serial number, so its handle,
						// open state and resolution carry over. Readers that are no longer
						// attached are left out of the returned list.
						for (NDMDevice device : getDevices()) {
							if (device instanceof NDMDigitalPersonaUareUDevice) {
								if (((NDMDigitalPersonaUareUDevice) device).serialNumber
										.equals(reader.GetDescription().serial_number)) {
									found = true;
									devices.add(device);
									break;
								}
							}
						}

						if (!found) {
							devices.add(new NDMDigitalPersonaUareUDevice(reader));
						}
					}
				} else {
					// No readers attached, so the camera is released.
					enableCamera();
				}
			}
		} catch (Throwable ex) {
			// Any failure is logged, and the list built so far, possibly empty, is returned.
			Log.e(TAG, ex.toString(), ex);
		}

		return devices;
	}

	@Override
	public EnumSet<NDeviceType> getDeviceType(Pointer pDevice) {
		return EnumSet.of(NDeviceType.FINGER_SCANNER);
	}

	@Override
	public String getDeviceId(Pointer pDevice) {
		NDMDigitalPersonaUareUDevice device = NDMDevice.fromHandle(pDevice, NDMDigitalPersonaUareUDevice.class);
		// For example, "Digital Persona U.are.U <model> (<serial>)".
		return String.format("%s %s (%s)", NDM_DIGITALPERSONA_UAREU_MAKE, device.model, device.serialNumber);
	}

	@Override
	public String getDeviceDisplayName(Pointer pDevice) {
		NDMDigitalPersonaUareUDevice device = NDMDevice.fromHandle(pDevice, NDMDigitalPersonaUareUDevice.class);
		return String.format("%s %s", NDM_DIGITALPERSONA_UAREU_MAKE, device.model);
	}

	@Override
	public String getDeviceMake(Pointer pDevice) {
		return NDM_DIGITALPERSONA_UAREU_MAKE;
	}

	@Override
	public String getDeviceModel(Pointer pDevice) {
		return NDMDevice.fromHandle(pDevice, NDMDigitalPersonaUareUDevice.class).model;
	}

	@Override
	public String getDeviceSerialNumber(Pointer pDevice) {
		return NDMDevice.fromHandle(pDevice, NDMDigitalPersonaUareUDevice.class).serialNumber;
	}

	@Override
	public int getBiometricDeviceVendorId(Pointer pDevice) {
		return NDMDevice.fromHandle(pDevice, NDMDigitalPersonaUareUDevice.class).vendorId;
	}

	@Override
	public int getBiometricDeviceProductId(Pointer pDevice) {
		return NDMDevice.fromHandle(pDevice, NDMDigitalPersonaUareUDevice.class).productId;
	}

	@Override
	public void cancelBiometricDevice(Pointer pDevice, Pointer pParam) {
		NDMDigitalPersonaUareUDevice device = NDMDevice.fromHandle(pDevice, NDMDigitalPersonaUareUDevice.class);
		cancel(device, pParam);
	}

	@Override
	public EnumSet<NBiometricType> getBiometricDeviceBiometricType(Pointer pDevice) {
		return EnumSet.of(NBiometricType.FINGER);
	}

	@Override
	public NFImpressionType[] getFScannerSupportedImpressionTypes(Pointer pDevice) {
		return new NFImpressionType[] { NFImpressionType.LIVE_SCAN_PLAIN };
	}

	@Override
	public NFPosition[] getFScannerSupportedPositions(Pointer pDevice) {
		NDMDigitalPersonaUareUDevice device = NDMDevice.fromHandle(pDevice, NDMDigitalPersonaUareUDevice.class);
		return device.supportedPositions;
	}

    /**
     * Streams frames until the status is final, then hands back one image in arImage[0] only when
     * the final status is OK. Only automatic capture is accepted, and isCapturing allows one
     * capture at a time across all devices of this module.
     */
    @Override
	public NBiometricStatus captureFScanner(Pointer pDevice, final NObject arCaptureInfo,
                                            NFImpressionType impressionType, NFPosition position, NFPosition[] arMissingPositions,
                                            boolean automatic, int timeoutMillis, NFAttributes[] arAttributes,
                                            final NImage[] arImage, final int requiredImageCount, NDMInterfaceV1.FScannerPreview previewCallback,
                                            Pointer pParam) {

		NDMDigitalPersonaUareUDevice device = NDMDevice.fromHandle(pDevice, NDMDigitalPersonaUareUDevice.class);
		NBiometricStatus status = NBiometricStatus.NONE;

        NImage nImage = null;

		if(!automatic)
			throw new UnsupportedOperationException("Module does not support non-automatic capturing");

		if (isCapturing)
			throw new IllegalStateException("Scanner is already capturing");

		// Holding captureEvent for the whole loop is what makes cancel and free block until the
		// capture has finished.
		synchronized (device.captureEvent) {
			boolean performDetection = true;
			Fid.Fiv fivImage = null;
            arCaptureInfo.setProperty("Fingers.PerformDetection", performDetection);
			try {
                // Set inside the monitor, before init, so a failing open still reaches finally,
                // which clears it.
                isCapturing = true;
				device.pCaptureParam = pParam;

				init(device);

                device.reader.StartStreaming();
                do {
                    // The cancel flag is checked once per frame, so a cancel takes effect after
                    // the current GetStreamImage returns.
                    if (device.cancelCapturing) {
                        status = NBiometricStatus.CANCELED;
                    } else {
                        Reader.CaptureResult result = device.reader.GetStreamImage(Fid.Format.ANSI_381_2004, Reader.ImageProcessing.IMG_PROC_DEFAULT, (int) device.imageResolution);

						if (result != null) {
                            if (result.image != null) {
                                // Only the first view is used. It is wrapped as 8-bit grayscale
                                // with row stride equal to width, one byte per pixel.
                                fivImage = result.image.getViews()[0];
                                nImage = NImage.fromData(NPixelFormat.GRAYSCALE_8U, fivImage.getWidth(),
                                        fivImage.getHeight(), fivImage.getWidth(), fivImage.getWidth(),
                                        ByteBuffer.wrap(fivImage.getImageData()));
                                nImage.setHorzResolution(device.imageResolution);
                                nImage.setVertResolution(device.imageResolution);
                            }
							// Set even when no image came back, so the status reflects
							// finger-placement feedback. If result is null, the previous status
							// and image carry over into the callback.
							status = qualityToNBiometricStatus(result.quality);
						}
					}
					// The callback sees every frame and may replace the status. Its returned value
					// alone decides whether the loop ends.
					status = previewCallback.preview(device, arCaptureInfo, nImage, status, pParam);
                } while (!status.isFinal());
            } catch (UareUException ex) {
				// Turns the SDK error code into a Java exception and reports it.
				check(ex);
			} finally {
                // Any non-OK ending, such as canceled, timed out or failed, yields a null image.
                // On OK, an extra reference is taken on the handle before it is handed back to the
                // caller.
                if (status != NBiometricStatus.OK) {
                    nImage = null;
                } else {
                    NObject.ref(nImage.getHandle());
                }
                arImage[0] = nImage;
                // Runs in finally, so streaming stops and isCapturing is cleared on every exit
                // path.
                finishCapture(device, false);
			}
		}


		return status;
	}

    /**
     * Converts the reader's quality verdict to the matching status. Any quality not listed stays
     * NONE.
     */
    private NBiometricStatus qualityToNBiometricStatus(Reader.CaptureQuality quality) {
		NBiometricStatus status = NBiometricStatus.NONE;
		switch (quality) {
			case GOOD:
				status = NBiometricStatus.OK;
				break;
			case NO_FINGER:
				status = NBiometricStatus.OBJECT_NOT_FOUND;
				break;
			case FAKE_FINGER:
				status = NBiometricStatus.SPOOF_DETECTED;
				break;
			case FINGER_TOO_LEFT:
				status = NBiometricStatus.TOO_WEST;
				break;
			case FINGER_TOO_RIGHT:
				status = NBiometricStatus.TOO_EAST;
				break;
			case FINGER_TOO_HIGH:
				status = NBiometricStatus.TOO_NORTH;
				break;
			case FINGER_TOO_LOW:
				status = NBiometricStatus.TOO_SOUTH;
				break;
			case FINGER_OFF_CENTER:
				status = NBiometricStatus.BAD_POSITION;
				break;
			case SCAN_SKEWED:
				status = NBiometricStatus.TOO_SKEWED;
				break;
			case SCAN_TOO_SHORT:
				status = NBiometricStatus.TOO_SHORT;
				break;
			case SCAN_TOO_LONG:
				status = NBiometricStatus.TOO_LONG;
				break;
			case SCAN_TOO_FAST:
				status = NBiometricStatus.TOO_FAST;
				break;
			case SCAN_TOO_SLOW:
				status = NBiometricStatus.TOO_SLOW;
				break;
			case SCAN_WRONG_DIRECTION:
				status = NBiometricStatus.WRONG_DIRECTION;
				break;
			case READER_DIRTY:
				status = NBiometricStatus.CLEANING_NEEDED;
				break;
			case TIMED_OUT:
				status = NBiometricStatus.TIMEOUT;
				break;
			case CANCELED:
				status = NBiometricStatus.CANCELED;
				break;
		}
		return status;
	}

	/**
	 * Maps known U.are.U error codes to Java exception types carrying the text from
	 * getErrorMessage. Any other code is wrapped in ExternalException, keeping the code and the
	 * original exception.
	 */
	private static void check(UareUException ex) {
		final int code = ex.getCode();
		final String message = getErrorMessage(code);
		Throwable exception = null;

		switch (code) {
		case 96075786: // not implemented
			exception = new UnsupportedOperationException(message);
			break;

		case 96075787: // failure
		case 96075788: // no data
		case 96075807: // not responding
			exception = new Exception(message);
			break;

		case 96075796: // bad parameter
		case 96075789: // more data
		case 96075797: // bad handle
			exception = new IllegalArgumentException(message);
			break;

		case 96075806: // bad state
			exception = new IllegalStateException(message);
			break;

		default:
			exception = new ExternalException(NError.N_E_EXTERNAL_ERROR, code, message, ex);
			break;
		}

        // Records the exception as the last error and passes the result on to NResult.check.
        NResult.check(NError.setLast(exception));
    }

	/**
	 * Unlisted codes get a generic message, so check always has some text.
	 */
	private static String getErrorMessage(int code) {
		String message;

		switch (code) {
		case 96075786:
			message = "Requested feature/function not implemented";
			break;
		case 96075787:
			message = "The function failed";
			break;
		case 96075788:
			message = "No data is available";
			break;
		case 96075796:
			message = "Invalid parameter";
			break;
		case 96075797:
			message = "Reader handle is not valid";
			break;
		case 96075789:
			message = "The memory allocated is not big enough for the data which is expected";
			break;
		case 96075806:
			message = "The API call cannot be completed because another call is in progress";
			break;
		case 96075807:
			message = "The reader is not working properly";
			break;
		default:
			message = "Unknown Digital Persona U.are.U error occured";
			break;
		}

		return message;
	}

}
