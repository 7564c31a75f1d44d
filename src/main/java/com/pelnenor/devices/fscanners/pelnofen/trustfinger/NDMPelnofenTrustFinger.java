/*
 * Connects fingerprint scanners reached through the TrustFinger SDK to the device manager
 * framework as a single shared module. Plugging the module gets the SDK instance, registers a
 * listener that refreshes the device list on attach or detach, and does a first refresh. Each
 * refresh initializes the SDK, reads its device id strings, releases it, and keeps existing device
 * objects whose id still appears. A capture opens one device, polls raw grayscale frames into a
 * preview callback until it returns a final status, then closes the device and releases the SDK.
 * The module-wide isCapturing flag keeps refreshes away from the SDK during a capture, and each
 * device's captureEvent lock with its cancelCapturing flag lets cancel wait until the capture loop
 * has stopped.
 */
package com.pelnenor.devices.fscanners.pelnofen.trustfinger;

import android.os.Build;
import android.util.Log;

import com.pelnofen.trustfinger.sdk.DeviceListener;
import com.pelnofen.trustfinger.sdk.DeviceOpenListener;
import com.pelnofen.trustfinger.sdk.TrustFinger;
import com.pelnofen.trustfinger.sdk.TrustFingerDevice;
import com.pelnofen.trustfinger.sdk.TrustFingerException;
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

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

/**
 * Fingerprint device module based on Pelnofen TrustFinger SDK.
 */
public final class NDMPelnofenTrustFinger extends NDMModuleV1Impl {
	
	/**
	 * When true, the attach and detach listener logs every device id the SDK reports.
	 */
	private static final boolean DEBUG = false;

	/**
	 * Per-scanner state: model and serial come from the SDK id, trustFingerDevice is set only
	 * while a capture holds the device open, and pCaptureParam records which capture request a
	 * cancel call must match.
	 */
	private final class NDMPelnofenTrustFingerDevice extends NDMDevice {
		private String serialNumber;
		private String model;
		private String deviceId;
		private TrustFingerDevice trustFingerDevice;
		private Pointer pCaptureParam;
        /**
         * Held by captureFScanner for the whole capture, including cleanup, so cancel can block on
         * it until the loop has finished.
         */
        private Object captureEvent;
        /**
         * Volatile because cancel sets it from another thread while the capture loop reads it on
         * every pass.
         */
        private volatile boolean cancelCapturing;

		NDMPelnofenTrustFingerDevice(String deviceId) {
			// The id is split on '-': "A600-123" gives model "A600" and serial "123". An id with
			// no '-' throws ArrayIndexOutOfBoundsException on the next two lines, and parts after
			// the second are ignored.
			String[] idParts = deviceId.split("-");
            this.model = idParts[0];
            this.serialNumber = idParts[1];
			this.deviceId = deviceId;
			captureEvent = new Object();
		}
	}

	private static final String TAG = NDMPelnofenTrustFinger.class.getSimpleName();
	private static final String MODULE_NAME = "NdmPelnofenTrustFinger";
	private static final String MODULE_COPYRIGHT_YEARS = "2020-2022";
	private static final int COMPONENT_VERSION_MAJOR = 12;
	private static final int COMPONENT_VERSION_MINOR = 3;
	private static final int MODULE_VERSION_BUILD = 0;
	private static final int MODULE_VERSION_REVISION = 0;
	private static final String PLUGIN_NAME = "PelnofenTrustFinger";
	private static final String PLUGIN_COMPONENT_CATEGORY = "Fingerprint Scanner";

	private static final String NDM_PELNOFEN_MAKE = "Pelnofen";

	/**
	 * Created lazily by moduleOf and then reused.
	 */
	private static NDMPelnofenTrustFinger instance;
	/**
	 * Shared by all devices of this module, so only one capture can run at a time; set by
	 * captureFScanner and cleared by finishCapture.
	 */
	private volatile boolean isCapturing = false;
	/**
	 * Assigned in plugInternal; each list refresh and each capture pairs initialize with release
	 * on it.
	 */
	private TrustFinger trustFinger;

	/**
	 * SUCCESS is ignored; any other type goes through setError.
	 */
	private static void check(TrustFingerException e) {
		if (e.getType() != TrustFingerException.Type.SUCCESS) {
			setError(e);
		}
	}

	/**
	 * Maps the SDK error type to a Java exception class, records it with NError.setLast, and
	 * passes that call's result to NResult.check.
	 */
	private static void setError(TrustFingerException exception) {
		Throwable ex = null;
		String message = exception.toString();
		switch (exception.getType()) {
			case INVALID_DEVICE_INDEX:
			case INVALID_PARAM_VALUE:
				ex = new IllegalArgumentException(message);
				break;
			case NOT_ENOUGH_MEMORY:
				ex = new OutOfMemoryError(message);
				break;
			case DEVICE_NO_USB_HOST_FEATURE:
			case DEVICE_NOT_ACCESSIBLE:
			case TRANSFER_CONTROL_ERROR:
			case TRANSFER_READ_ERROR:
			case TRANSFER_WRITE_ERROR:
			case TRANSFER_PACKET_ERROR:
				ex = new IOException(message);
				break;
			case API_NOT_SUPPORTED:
				ex = new UnsupportedOperationException(message);
				break;
			case DEVICE_NOT_FOUND:
			case DEVICE_NOT_AUTHORILIZED:
			case DEVICE_NOT_CONNECTED:
			case DEVICE_NOT_INITIALIZED:
			case DEVICE_NOT_OPENED:
			case DEVICE_ALREADY_OPENED:
			case DEVICE_ALREADY_CLOSED:
				ex = new IllegalStateException(message);
				break;
			case CAPTURE_FAIL:
			case CAPTURE_ERROR:
			case FAIL:
            case DEVICE_GET_INTERFACE_FAIL:
            case DEVICE_GET_ENDPOINT_FAIL:
            case DEVICE_GET_CONNECTION_FAIL:
            case FAKE_FINGER:
            case INIT_ALGORITHM_ERROR:
            case FP_FEATURE_CONVERT_ERROR:
            case FP_BAD_IMAGE:
            case FP_INVALID_DATA:
            case GENERALIZE_TEMPLATE_FAIL_NOT_SAME_FINGER:
            case UNKNOW_TYPE:
                ex = new Exception(message);
				break;
			default:
				// Types not listed above keep the original SDK exception as the cause of an
				// ExternalException.
				ex = new ExternalException(NError.N_E_EXTERNAL_ERROR, 0, message, exception);
				break;
		}
		NResult.check(NError.setLast(ex));
	}

	/**
	 * Synchronized so that concurrent first calls still create exactly one instance.
	 */
	public static synchronized NModule moduleOf() {
		if (NDMPelnofenTrustFinger.instance == null) {
			NDMPelnofenTrustFinger.instance = new NDMPelnofenTrustFinger();
		}
		return NDMPelnofenTrustFinger.instance.getModule();
	}

	private NDMPelnofenTrustFinger() {
		
	}

	/**
	 * Acts only while a capture is running and pParam equals the one that capture stored;
	 * Objects.equals makes two nulls match. The flag is set first, then the lock blocks until the
	 * capture loop exits and its cleanup finishes.
	 */
	private void cancel(final NDMPelnofenTrustFingerDevice device, Pointer pParam) {
        if (isCapturing && Objects.equals(pParam, device.pCaptureParam)) {
            device.cancelCapturing = true;
            // wait for capturing to be canceled
            synchronized (device.captureEvent) {
                // Getting the lock means the capture is over, so the flag is cleared here and the
                // next capture does not start out canceled.
                device.cancelCapturing = false;
            }
        }
    }

	/**
	 * Closes and drops the open device, then releases the SDK that captureFScanner initialized.
	 * The finally clears isCapturing even when close fails, so list refreshes go back to querying
	 * the SDK.
	 */
	private void finishCapture(final NDMPelnofenTrustFingerDevice device) {
		if (device == null) {
			throw new NullPointerException("device");
		}
		try {
		    if (device.trustFingerDevice != null) {
		        device.trustFingerDevice.close();
		        device.trustFingerDevice = null;
            }
            if (trustFinger != null) {
                trustFinger.release();
            }
		} catch (TrustFingerException e) {
			check(e);
		} finally {
            isCapturing = false;
        }
	}

	@Override
	protected void free(NDMDevice device) {
		if (device == null) {
			throw new NullPointerException("value");
		}
		NDMPelnofenTrustFingerDevice pelnofenDevice = ((NDMPelnofenTrustFingerDevice) device);
		cancel(pelnofenDevice, pelnofenDevice.pCaptureParam);
	}

	@Override
	protected void plugInternal(String directory) {
        // The SDK instance is built from the Android context, so a missing context stops plugging
        // before any SDK call.
        if (NCore.getContext() == null) {
            throw new NullPointerException("Android context is not set. Use NCore.setContext()");
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            final String message = String.format("Android API Level is lower than minimum required API %d", Build.VERSION_CODES.KITKAT);
            throw new UnsupportedOperationException(message);
        }

        try {
            // Both listener methods ignore the list contents beyond logging and rebuild the whole
            // device list.
            trustFinger = TrustFinger.getInstance(NCore.getContext());

            trustFinger.setDeviceListener(new DeviceListener() {
                @Override
                public void deviceAttached(List<String> deviceList) {
                    if (DEBUG) {
                        for (String e : deviceList) {
                            Log.d(TAG, "attached: " + e);
                        }
                    }
                    updateDeviceList();
                }

                @Override
                public void deviceDetached(List<String> deviceList) {
                    if (DEBUG) {
                        for (String e : deviceList) {
                            Log.d(TAG, "detached: " + e);
                        }
                    }
                    updateDeviceList();
                }
            });
        } catch (TrustFingerException e) {
            check(e);
        }
        // First refresh, so scanners that are already connected appear without an attach event.
        updateDeviceList();
	}

	@Override
	protected void unplugInternal() {
        if (trustFinger != null) trustFinger.release();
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
		List<NDMDevice> deviceList = new ArrayList<>();
        if (isCapturing) {
            deviceList = getDevices();
		} else {
	        // Initialize Trust Finger library
            try {
                trustFinger.initialize();
            } catch (TrustFingerException e) {
                // DEVICE_NOT_FOUND just means no scanner is connected, and the refresh goes on
                // with whatever the SDK lists.
                if (e.getType() == TrustFingerException.Type.DEVICE_NOT_FOUND) {
                    // no device attached is not an error
                } else {
                    check(e);
                }
            }
		}

        if (!isCapturing) {
            // Get attached device list
			List<String> devList = trustFinger.getDeviceList();

			// Release Trust Finger library
            trustFinger.release();

			// Existing device objects are reused by id, and new ids get new objects. Known ids
			// that the SDK no longer reports are left out, so they drop from the list. For
			// example, with "A600-1" known and SDK ids "A600-1" and "A600-2", the first object is
			// reused and one new device is created.
			for (String devId : devList) {
				boolean deviceAttached = false;
				for (NDMDevice deviceToCheck : getDevices()) {
					if (deviceToCheck instanceof NDMPelnofenTrustFingerDevice && ((NDMPelnofenTrustFingerDevice) deviceToCheck).deviceId.equals(devId)) {
						deviceList.add(deviceToCheck);
						deviceAttached = true;
						break;
					}
				}
				if (!deviceAttached) {
					NDMPelnofenTrustFingerDevice newDevice = new NDMPelnofenTrustFingerDevice(devId);
					deviceList.add(newDevice);
				}
			}
		}

		return deviceList;
	}

	@Override
	public EnumSet<NDeviceType> getDeviceType(Pointer pDevice) {
		return EnumSet.of(NDeviceType.FINGER_SCANNER);
	}

	@Override
	public String getDeviceId(Pointer pDevice) {
	    NDMPelnofenTrustFingerDevice device = NDMDevice.fromHandle(pDevice, NDMPelnofenTrustFingerDevice.class);
		// For example, model "A600" and serial "123" give "Pelnofen A600 123".
		return String.format("%s %s %s", NDM_PELNOFEN_MAKE, device.model, device.serialNumber);
	}

	@Override
	public String getDeviceSerialNumber(Pointer pDevice) {
		NDMPelnofenTrustFingerDevice device = NDMDevice.fromHandle(pDevice, NDMPelnofenTrustFingerDevice.class);
		return device.serialNumber;
	}

	@Override
	public String getDeviceDisplayName(Pointer pDevice) {
		NDMPelnofenTrustFingerDevice device = NDMDevice.fromHandle(pDevice, NDMPelnofenTrustFingerDevice.class);
		// For model "A600" this gives "Pelnofen A600".
		return String.format("%s %s", NDM_PELNOFEN_MAKE, device.model);
	}

	@Override
	public String getDeviceMake(Pointer pDevice) {
		return NDM_PELNOFEN_MAKE;
	}

	@Override
	public String getDeviceModel(Pointer pDevice) {
		NDMPelnofenTrustFingerDevice device = NDMDevice.fromHandle(pDevice, NDMPelnofenTrustFingerDevice.class);
		return device.model;
	}

	@Override
	public void cancelBiometricDevice(Pointer pDevice, Pointer pParam) {
        NDMPelnofenTrustFingerDevice device = NDMDevice.fromHandle(pDevice, NDMPelnofenTrustFingerDevice.class);
        // Does nothing unless pParam matches the parameter of the capture that is running on this
        // device.
        cancel(device, pParam);
	}

	@Override
	public EnumSet<NBiometricType> getBiometricDeviceBiometricType(Pointer pDevice) {
		return EnumSet.of(NBiometricType.FINGER);
	}

    @Override
    public NBiometricStatus captureFScanner(Pointer pDevice, NObject captureInfo, NFImpressionType impressionType,
            NFPosition position, NFPosition[] arMissingPositions, boolean automatic, int timeoutMilliseconds, NFAttributes[] objects,
            NImage[] images, int imagesLength, NDMInterfaceV1.FScannerPreview preview, Pointer pParam) {
        final NDMPelnofenTrustFingerDevice device = NDMDevice.fromHandle(pDevice, NDMPelnofenTrustFingerDevice.class);
        NBiometricStatus status = NBiometricStatus.OBJECT_NOT_FOUND;
        NImage image = null;

        if (automatic) {
            // isCapturing covers the whole module, so a capture on any device blocks a second one
            // on any other.
            if (isCapturing) {
                throw new IllegalStateException("Scanner is already capturing");
            }
            // Also waits while a cancel call from an earlier capture still holds the lock.
            synchronized (device.captureEvent) { // wait until capturing from previous running task is canceled
                try {
                    isCapturing = true;
                    // Stored so that cancel and free can tell whether their request targets this
                    // capture.
                    device.pCaptureParam = pParam;
                    // On a successful open, an A600 must report firmware whose numeric value times
                    // 1000 is at least 4200: "4.5" gives 4500 and is accepted, "3.9" gives 3900
                    // and is rejected. A version string that is not a number makes Float.valueOf
                    // throw.
                    class PelnofenCallBackClass implements DeviceOpenListener {
                        @Override
                        public void openFail(String exception) {
                            throw new IllegalStateException(exception);
                        }

                        @Override
                        public void openSuccess(TrustFingerDevice dev) {
                            String productModel = dev.getDeviceDescription().getProductModel();

                            if (productModel.equals("A600")) {
                                // A600 requires firmware 4.2 or above
                                int version = (int) (Float.valueOf(dev.getDeviceDescription().getFwVersion()) * 1000);
                                if (version < 4200) {
                                    throw new UnsupportedOperationException("Software only supports version 4.2 or above.");
                                }
                            }
                            device.trustFingerDevice = dev;
                        }
                    }
                    PelnofenCallBackClass cb = new PelnofenCallBackClass();
                    // Paired with the release in finishCapture, which the finally block always
                    // reaches.
                    trustFinger.initialize();
                    // The SDK opens devices by position in its current id list; if the id is no
                    // longer listed, indexOf yields -1 and openDevice receives that.
                    trustFinger.openDevice(trustFinger.getDeviceList().indexOf(device.deviceId), cb);
                    captureInfo.setProperty("Fingers.PerformDetection", true);
                    // Reading the description relies on openSuccess having set trustFingerDevice
                    // by the time openDevice returns.
                    final int width = device.trustFingerDevice.getDeviceDescription().getImageWidth();
                    final int height = device.trustFingerDevice.getDeviceDescription().getImageHeight();
                    final int ppi = device.trustFingerDevice.getDeviceDescription().getResolution();

                    // Polls the scanner about every 20 ms. Each frame goes to the preview
                    // callback, and its returned status is passed back in on the next pass. The
                    // loop ends once that status is final, or when the thread is interrupted.
                    while (true) {
                        // A cancel request replaces the frame capture for this pass, and CANCELED
                        // then goes through the same isFinal check as any preview result.
                        if (device.cancelCapturing) {
                            status = NBiometricStatus.CANCELED;
                        } else {
                            byte[] imageData = device.trustFingerDevice.captureRawData();
                            // Nothing has been placed on the scanner
                            if (imageData == null) {
                                // With no finger present, an all-white frame of width*height bytes
                                // is previewed, one byte per pixel to match GRAYSCALE_8U.
                                imageData = new byte[width * height];
                                Arrays.fill(imageData, (byte) 0xFF);
                            }
                            // Only the latest frame is kept, so the previous image is disposed
                            // before it is replaced.
                            if (image != null) {
                                image.dispose();
                            }
                            // Stride equals width because each 8-bit row is packed with no
                            // padding: a 400-wide frame has 400 bytes per row.
                            image = NImage.fromData(NPixelFormat.GRAYSCALE_8U, width, height, 0, width,
                                    ByteBuffer.wrap(imageData));
                            image.setHorzResolution(ppi);
                            image.setVertResolution(ppi);
                            // The preview gets the previous pass's status, which starts as
                            // OBJECT_NOT_FOUND, and its return value drives the loop.
                            status = preview.preview(device, captureInfo, image, status, pParam);
                        }

                        if (status.isFinal()) {
                            break;
                        }
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                            // Restores the interrupt flag that Thread.sleep cleared, so callers
                            // can still see the interruption.
                            Thread.currentThread().interrupt();
                            status = NBiometricStatus.CANCELED;
                            break;
                        }
                    }
                } catch (TrustFingerException ex) {
                    check(ex);
                } finally {
                    // Anything but OK disposes the last frame and reports null. OK can only come
                    // from the preview branch, so image is set and gets an extra reference before
                    // it is handed to the caller.
                    if (status != NBiometricStatus.OK) {
                        if (image != null) {
                            image.dispose();
                        }
                        image = null;
                    } else {
                        NObject.ref(image.getHandle());
                    }
                    // images needs at least one slot, because the result is always written to
                    // index 0.
                    images[0] = image;
                    // Runs while captureEvent is still held, so a waiting cancel resumes only
                    // after the device is closed and isCapturing is cleared.
                    finishCapture(device);
                }
            }
        } else {
            throw new UnsupportedOperationException("Module does not support non-automatic capturing");
        }
        return status;
    }
}
