/*
 * Lets native code call a Java NDMInterfaceV1 implementation through a JNA structure whose public
 * fields are function pointers, one per device-manager operation. Each private callback object
 * unwraps native arguments (raw device pointers, object handles, caller-owned buffers) and calls
 * the matching method on the shared intrf field. It then writes the Java result back through
 * by-reference out parameters. Most callbacks return 0 on success and turn any Throwable into the
 * code returned by NResult.setLastError. The constructor stores intrf first, then converts the
 * callbacks into pointers and calls write(), while getFieldOrder fixes where each pointer sits in
 * native memory.
 */
package com.pelnenor.devices.impl.jna;

import android.graphics.RectF;

import com.pelnenor.beans.NParameterDescriptor;
import com.pelnenor.beans.NPropertyDescriptor;
import com.pelnenor.biometrics.NBiometricStatus;
import com.pelnenor.biometrics.NEAttributes;
import com.pelnenor.biometrics.NEPosition;
import com.pelnenor.biometrics.NFAttributes;
import com.pelnenor.biometrics.NFImpressionType;
import com.pelnenor.biometrics.NFPosition;
import com.pelnenor.devices.impl.NDMDevice;
import com.pelnenor.devices.impl.NDMInterfaceV1;
import com.pelnenor.geometry.jna.NRectFData;
import com.pelnenor.images.NImage;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NCallback;
import com.pelnenor.jna.NEnumArray;
import com.pelnenor.jna.NObjectArray;
import com.pelnenor.jna.ptr.BooleanByReference;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.jna.ptr.HNStringByReference;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NTypes;
import com.pelnenor.media.NMediaFormat;
import com.pelnenor.media.NVideoFormat;
import com.pelnenor.sound.NSoundBuffer;
import com.pelnenor.util.NPropertyBag;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.List;

/**
 * Only the public Pointer fields listed by getFieldOrder form the native memory block. The private
 * callback objects and intrf stay on the Java side; they are kept in fields of this instance so
 * they remain reachable for as long as the structure itself is.
 */
public final class NDMInterfaceV1Data extends Structure {

	/**
	 * Target of every callback. The constructor assigns it before any callback pointer is created
	 * or written, so callbacks reached through those pointers find it set.
	 */
	private NDMInterfaceV1 intrf;

	/**
	 * Each nested interface fixes the native signature of one slot. The int return is the status
	 * code, and by-reference parameters are the out values the native caller reads afterwards.
	 */
	private interface NDMInterfaceGetSupportedDeviceTypes extends NCallback {
		int invoke(IntByReference rValue);
	}
	/**
	 * The Java result is turned into the int the native caller reads by NTypes.getValue. If either
	 * the interface call or the conversion throws, rValue is never written and only the error code
	 * comes back.
	 */
	private NDMInterfaceGetSupportedDeviceTypes getSupportedDeviceTypesProc = new NDMInterfaceGetSupportedDeviceTypes() {

		@Override
		public int invoke(IntByReference rValue) {
			// Catching Throwable rather than Exception means errors such as OutOfMemoryError are
			// also reported as a status code through NResult.setLastError instead of leaving the
			// callback.
			try {
				rValue.setValue(NTypes.getValue(intrf.getSupportedDeviceTypes()));
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceUpdateDeviceList extends NCallback {
		int invoke();
	}
	/**
	 * Takes no arguments and produces no out value, so the only result the native side sees is 0
	 * or the error code from setLastError.
	 */
	private NDMInterfaceUpdateDeviceList updateDeviceListProc = new NDMInterfaceUpdateDeviceList() {

		@Override
		public int invoke() {
			try {
				intrf.updateDeviceList();
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceCanUse extends NCallback {
		int invoke(Pointer pOtherPlugin, BooleanByReference rValue);
	}
	/**
	 * pOtherPlugin is handed to intrf.canUse as a raw Pointer with no wrapping, and the boolean
	 * answer goes into rValue.
	 */
	private NDMInterfaceCanUse canUseProc = new NDMInterfaceCanUse() {

		@Override
		public int invoke(Pointer pOtherPlugin, BooleanByReference rValue) {
			try {
				rValue.setValue(intrf.canUse(pOtherPlugin));
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceDeviceAdded extends NCallback {
		int invoke(Pointer pDevice, Pointer pPlugin, Pointer pParam);
	}
	/**
	 * Forwards the device, plugin and opaque pParam pointers unchanged. This slot, like the lost
	 * and removed ones below, is only published when the constructor receives
	 * devicesEventsSupported.
	 */
	private NDMInterfaceDeviceAdded deviceAddedProc = new NDMInterfaceDeviceAdded() {

		@Override
		public int invoke(Pointer pDevice, Pointer pPlugin, Pointer pParam) {
			try {
				intrf.deviceAdded(pDevice, pPlugin, pParam);
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceDeviceLost extends NCallback {
		int invoke(Pointer pDevice, Pointer pPlugin, Pointer pParam);
	}
	/**
	 * Same pass-through shape as deviceAddedProc, routed to intrf.deviceLost.
	 */
	private NDMInterfaceDeviceLost deviceLostProc = new NDMInterfaceDeviceLost() {

		@Override
		public int invoke(Pointer pDevice, Pointer pPlugin, Pointer pParam) {
			try {
				intrf.deviceLost(pDevice, pPlugin, pParam);
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceDeviceRemoved extends NCallback {
		int invoke(Pointer pDevice, Pointer pPlugin, Pointer pParam);
	}
	/**
	 * Same pass-through shape as deviceAddedProc, routed to intrf.deviceRemoved.
	 */
	private NDMInterfaceDeviceRemoved deviceRemovedProc = new NDMInterfaceDeviceRemoved() {

		@Override
		public int invoke(Pointer pDevice, Pointer pPlugin, Pointer pParam) {
			try {
				intrf.deviceRemoved(pDevice, pPlugin, pParam);
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceGetDeviceType extends NCallback {
		int invoke(Pointer pDevice, IntByReference rValue);
	}
	/**
	 * Converts the per-device type with NTypes.getValue, in the same way
	 * getSupportedDeviceTypesProc converts its result.
	 */
	private NDMInterfaceGetDeviceType getDeviceTypeProc = new NDMInterfaceGetDeviceType() {

		@Override
		public int invoke(Pointer pDevice, IntByReference rValue) {
			try {
				rValue.setValue(NTypes.getValue(intrf.getDeviceType(pDevice)));
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceGetDeviceParent extends NCallback {
		int invoke(Pointer pDevice, PointerByReference rpParentPlugin, PointerByReference rpParentHandle);
	}
	/**
	 * Fills two out pointers from one SimpleEntry returned by intrf: the key becomes the parent
	 * plugin and the value becomes the parent handle.
	 */
	private NDMInterfaceGetDeviceParent getDeviceParentProc = new NDMInterfaceGetDeviceParent() {

		@Override
		public int invoke(Pointer pDevice, PointerByReference rpParentPlugin, PointerByReference rpParentHandle) {
			try {
				AbstractMap.SimpleEntry<Pointer, Pointer> parent = intrf.getDeviceParent(pDevice);
				// A null entry from intrf means no parent, and both out pointers are then set to
				// null rather than left as they were.
				rpParentPlugin.setValue(parent == null ? null : parent.getKey());
				rpParentHandle.setValue(parent == null ? null : parent.getValue());
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceGetDeviceId extends NCallback {
		int invoke(Pointer pDevice, HNStringByReference rhValue);
	}
	/**
	 * Converts the Java id into a native string and gives it to the caller through rhValue.
	 */
	private NDMInterfaceGetDeviceId getDeviceIdProc = new NDMInterfaceGetDeviceId() {

		@Override
		public int invoke(Pointer pDevice, HNStringByReference rhValue) {
			try {
				HNString hValue = NTypes.toNativeString(intrf.getDeviceId(pDevice));
				try {
					rhValue.setValue(hValue);
					// Clearing the local after a successful store makes the finally block free
					// nothing, so the caller owns the string. If setValue throws, hValue is still
					// set and the finally block frees it, so the string is not left without an
					// owner.
					hValue = null;
					return 0;
				} finally {
					NTypes.free(hValue);
				}
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceGetDeviceDisplayName extends NCallback {
		int invoke(Pointer pDevice, HNStringByReference rhValue);
	}
	/**
	 * Same string hand-off as getDeviceIdProc, using intrf.getDeviceDisplayName.
	 */
	private NDMInterfaceGetDeviceDisplayName getDeviceDisplayNameProc = new NDMInterfaceGetDeviceDisplayName() {

		@Override
		public int invoke(Pointer pDevice, HNStringByReference rhValue) {
			try {
				HNString hValue = NTypes.toNativeString(intrf.getDeviceDisplayName(pDevice));
				try {
					rhValue.setValue(hValue);
					hValue = null;
					return 0;
				} finally {
					NTypes.free(hValue);
				}
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceGetDeviceMake extends NCallback {
		int invoke(Pointer pDevice, HNStringByReference rhValue);
	}
	/**
	 * Same string hand-off as getDeviceIdProc, using intrf.getDeviceMake.
	 */
	private NDMInterfaceGetDeviceMake getDeviceMakeProc = new NDMInterfaceGetDeviceMake() {

		@Override
		public int invoke(Pointer pDevice, HNStringByReference rhValue) {
			try {
				HNString hValue = NTypes.toNativeString(intrf.getDeviceMake(pDevice));
				try {
					rhValue.setValue(hValue);
					hValue = null;
					return 0;
				} finally {
					NTypes.free(hValue);
				}
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceGetDeviceModel extends NCallback {
		int invoke(Pointer pDevice, HNStringByReference rhValue);
	}
	/**
	 * Same string hand-off as getDeviceIdProc, using intrf.getDeviceModel.
	 */
	private NDMInterfaceGetDeviceModel getDeviceModelProc = new NDMInterfaceGetDeviceModel() {

		@Override
		public int invoke(Pointer pDevice, HNStringByReference rhValue) {
			try {
				HNString hValue = NTypes.toNativeString(intrf.getDeviceModel(pDevice));
				try {
					rhValue.setValue(hValue);
					hValue = null;
					return 0;
				} finally {
					NTypes.free(hValue);
				}
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceGetDeviceSerialNumber extends NCallback {
		int invoke(Pointer pDevice, HNStringByReference rhValue);
	}
	/**
	 * Same string hand-off as getDeviceIdProc, using intrf.getDeviceSerialNumber.
	 */
	private NDMInterfaceGetDeviceSerialNumber getDeviceSerialNumberProc = new NDMInterfaceGetDeviceSerialNumber() {

		@Override
		public int invoke(Pointer pDevice, HNStringByReference rhValue) {
			try {
				HNString hValue = NTypes.toNativeString(intrf.getDeviceSerialNumber(pDevice));
				try {
					rhValue.setValue(hValue);
					hValue = null;
					return 0;
				} finally {
					NTypes.free(hValue);
				}
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceStartCaptureDeviceCapturing extends NCallback {
		int invoke(Pointer pDevice, NDMInterfaceV1.NDMIsCaptureDeviceCapturingChangedProc pIsCapturingChanged, Pointer pParam);
	}
	/**
	 * The native change-notification function is wrapped in
	 * NDMInterfaceV1.CaptureDeviceIsCapturingChanged so that intrf can call it as a Java object.
	 * pParam is passed through unchanged.
	 */
	private NDMInterfaceStartCaptureDeviceCapturing startCaptureDeviceCapturingProc = new NDMInterfaceStartCaptureDeviceCapturing() {

		@Override
		public int invoke(Pointer pDevice, NDMInterfaceV1.NDMIsCaptureDeviceCapturingChangedProc pIsCapturingChanged, Pointer pParam) {
			try {
				intrf.startCaptureDeviceCapturing(pDevice, new NDMInterfaceV1.CaptureDeviceIsCapturingChanged(pIsCapturingChanged), pParam);
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceGetCameraFrame extends NCallback {
		int invoke(Pointer pDevice, HNObjectByReference rhImage, Pointer pParam);
	}
	/**
	 * Returns one camera frame as an object handle in rhImage, or a null handle when intrf returns
	 * no image.
	 */
	private NDMInterfaceGetCameraFrame getCameraFrameProc = new NDMInterfaceGetCameraFrame() {

		@Override
		public int invoke(Pointer pDevice, HNObjectByReference rhImage, Pointer pParam) {
			try {
				NImage image = intrf.getCameraFrame(pDevice, pParam);
				try {
					HNObject hImage = image == null ? null : image.getHandle();
					// Takes one extra reference on the handle before storing it, so the caller
					// receives an owned reference independent of the Java wrapper disposed below.
					if (image != null) NObject.ref(hImage);
					try {
					rhImage.setValue(hImage);
					// Clearing the local transfers that reference to the caller. If setValue
					// throws, the finally block unrefs it and the reference count is restored.
					hImage = null;
					} finally {
						NObject.unref(hImage);
					}
				} finally {
					if (image != null) {
						// The Java wrapper is disposed whether or not the hand-off succeeded; the
						// caller relies only on the reference taken above.
						image.dispose();
					}
				}
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceStopCaptureDeviceCapturing extends NCallback {
		int invoke(Pointer pDevice, Pointer pParam);
	}
	private NDMInterfaceStopCaptureDeviceCapturing stopCaptureDeviceCapturingProc = new NDMInterfaceStopCaptureDeviceCapturing() {

		@Override
		public int invoke(Pointer pDevice, Pointer pParam) {
			try {
				intrf.stopCaptureDeviceCapturing(pDevice, pParam);
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceIsCaptureDeviceCapturing extends NCallback {
		int invoke(Pointer pDevice, BooleanByReference rValue, Pointer pParam);
	}
	/**
	 * Reports the capture state for pDevice as a boolean in rValue; pParam goes to intrf
	 * unchanged.
	 */
	private NDMInterfaceIsCaptureDeviceCapturing isCaptureDeviceCapturingProc = new NDMInterfaceIsCaptureDeviceCapturing() {

		@Override
		public int invoke(Pointer pDevice, BooleanByReference rValue, Pointer pParam) {
			try {
				rValue.setValue(intrf.isCaptureDeviceCapturing(pDevice, pParam));
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceGetBiometricDeviceBiometricType extends NCallback {
		int invoke(Pointer pDevice, IntByReference rValue);
	}
	/**
	 * Uses NTypes.getValue to convert the biometric type into the int written to rValue.
	 */
	private NDMInterfaceGetBiometricDeviceBiometricType getBiometricDeviceBiometricTypeProc = new NDMInterfaceGetBiometricDeviceBiometricType() {

		@Override
		public int invoke(Pointer pDevice, IntByReference rValue) {
			try {
				rValue.setValue(NTypes.getValue(intrf.getBiometricDeviceBiometricType(pDevice)));
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceGetBiometricDeviceVendorId extends NCallback {
		int invoke(Pointer pDevice, IntByReference rValue);
	}
	/**
	 * The vendor id is already an int and is stored without conversion.
	 */
	private NDMInterfaceGetBiometricDeviceVendorId getBiometricDeviceVendorIdProc = new NDMInterfaceGetBiometricDeviceVendorId() {

		@Override
		public int invoke(Pointer pDevice, IntByReference rValue) {
			try {
				rValue.setValue(intrf.getBiometricDeviceVendorId(pDevice));
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceGetBiometricDeviceProductId extends NCallback {
		int invoke(Pointer pDevice, IntByReference rValue);
	}
	/**
	 * Stored in the slot named pGetBiometricDeviceDeviceProductIdProc. The field name and the
	 * getFieldOrder string must keep that exact spelling.
	 */
	private NDMInterfaceGetBiometricDeviceProductId getBiometricDeviceDeviceProductIdProc = new NDMInterfaceGetBiometricDeviceProductId() {

		@Override
		public int invoke(Pointer pDevice, IntByReference rValue) {
			try {
				rValue.setValue(intrf.getBiometricDeviceProductId(pDevice));
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceIsBiometricDeviceSpoofDetectionSupported extends NCallback {
		int invoke(Pointer pDevice, BooleanByReference rValue);
	}
	/**
	 * Answers whether spoof detection is available on the device, as a boolean.
	 */
	private NDMInterfaceIsBiometricDeviceSpoofDetectionSupported isBiometricDeviceSpoofDetectionSupportedProc = new NDMInterfaceIsBiometricDeviceSpoofDetectionSupported() {

		@Override
		public int invoke(Pointer pDevice, BooleanByReference rValue) {
			try {
				rValue.setValue(intrf.isBiometricDeviceSpoofDetectionSupported(pDevice));
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceGetBiometricDeviceSpoofDetection extends NCallback {
		int invoke(Pointer pDevice, BooleanByReference rValue);
	}
	/**
	 * Reads the current spoof-detection setting, which is separate from the support check in the
	 * previous callback.
	 */
	private NDMInterfaceGetBiometricDeviceSpoofDetection getBiometricDeviceSpoofDetectionProc = new NDMInterfaceGetBiometricDeviceSpoofDetection() {

		@Override
		public int invoke(Pointer pDevice, BooleanByReference rValue) {
			try {
				rValue.setValue(intrf.getBiometricDeviceSpoofDetection(pDevice));
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceSetBiometricDeviceSpoofDetection extends NCallback {
		int invoke(Pointer pDevice, boolean value, Pointer pParam);
	}
	/**
	 * The native boolean value is passed directly to intrf together with pParam; there is no out
	 * value.
	 */
	private NDMInterfaceSetBiometricDeviceSpoofDetection setBiometricDeviceSpoofDetectionProc = new NDMInterfaceSetBiometricDeviceSpoofDetection() {

		@Override
		public int invoke(Pointer pDevice, boolean value, Pointer pParam) {
			try {
				intrf.setBiometricDeviceSpoofDetection(pDevice, value, pParam);
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceCancelBiometricDevice extends NCallback {
		int invoke(Pointer pDevice, Pointer pParam);
	}
	/**
	 * Forwards a cancel request for pDevice; the outcome is only the status code.
	 */
	private NDMInterfaceCancelBiometricDevice cancelBiometricDeviceProc = new NDMInterfaceCancelBiometricDevice() {

		@Override
		public int invoke(Pointer pDevice, Pointer pParam) {
			try {
				intrf.cancelBiometricDevice(pDevice, pParam);
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceGetFScannerSupportedImpressionTypes extends NCallback {
		int invoke(Pointer pDevice, Pointer pArValue, int valueLength);
	}
	/**
	 * Fills a buffer owned by the caller, pArValue with room for valueLength entries, with the
	 * impression types the scanner supports.
	 */
	private NDMInterfaceGetFScannerSupportedImpressionTypes getFScannerSupportedImpressionTypesProc = new NDMInterfaceGetFScannerSupportedImpressionTypes() {

		@Override
		public int invoke(Pointer pDevice, Pointer pArValue, int valueLength) {
			try {
				// Wraps the caller's memory instead of allocating new memory; the final false is
				// passed to the wrapper, and only the wrapper is disposed afterwards.
				NEnumArray<NFImpressionType> nArImpressionTypes = new NEnumArray<NFImpressionType>(NFImpressionType.class, pArValue, valueLength, false);
				try {
					// The callback returns whatever setObjectArray returns instead of a fixed 0,
					// so this slot's success value is decided by that call.
					return nArImpressionTypes.setObjectArray(intrf.getFScannerSupportedImpressionTypes(pDevice));
				} finally {
					nArImpressionTypes.dispose();
				}
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceGetFScannerSupportedPositions extends NCallback {
		int invoke(Pointer pDevice, Pointer pArValue, int valueLength);
	}
	/**
	 * Same buffer-filling pattern as the impression-type callback, with NFPosition values.
	 */
	private NDMInterfaceGetFScannerSupportedPositions getFScannerSupportedPositionsProc = new NDMInterfaceGetFScannerSupportedPositions() {

		@Override
		public int invoke(Pointer pDevice, Pointer pArValue, int valueLength) {
			try {
				NEnumArray<NFPosition> nArValue = new NEnumArray<NFPosition>(NFPosition.class, pArValue, valueLength, false);
				try {
					return nArValue.setObjectArray(intrf.getFScannerSupportedPositions(pDevice));
				} finally {
					nArValue.dispose();
				}
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	/**
	 * Native arrays arrive as pointer and count pairs: missing positions, attribute objects, and
	 * image slots with imagesLength entries. The outputs are rImageCount and rStatus, plus the
	 * filled image slots.
	 */
	private interface NDMInterfaceCaptureFScanner extends NCallback {
		int invoke(Pointer pDevice, HNObject hCaptureInfo, int impressionType, int position, Pointer arMissingPositions, 
				int missingPositionCount, boolean automatic, int timeoutMilliseconds, Pointer pArhObjects, 
				int objectCount, Pointer pArhImages, int imagesLength, IntByReference rImageCount, IntByReference rStatus, 
				NDMInterfaceV1.NDMPreviewFScannerProc pPreview, Pointer pParam);
	}
	/**
	 * Wraps every native argument in a Java object, runs intrf.captureFScanner, and copies the
	 * images back into the caller's slots. The nested try blocks release the wrappers in reverse
	 * order of creation, whether the capture succeeds or throws.
	 */
	private NDMInterfaceCaptureFScanner captureFScannerProc = new NDMInterfaceCaptureFScanner() {

		@Override
		public int invoke(Pointer pDevice, HNObject hCaptureInfo, int impressionType, int position, 
				Pointer arMissingPositions, int missingPositionCount, boolean automatic, int timeoutMilliseconds,
				Pointer pArhObjects, int objectCount, Pointer pArhImages, int imagesLength, IntByReference rImageCount, IntByReference rStatus,
				NDMInterfaceV1.NDMPreviewFScannerProc pPreview, Pointer pParam) {
			// The images buffer must exist and hold at least one slot. For example, imagesLength 0
			// is rejected here before any wrapper is created.
			if (pArhImages == null) {
				throw new NullPointerException("pArhImages");
			}
			if (imagesLength < 1) {
				throw new IllegalArgumentException("imagesLength < 1");
			}
			try {
				// The capture-info handle is wrapped as a plain NObject for the call; the wrapper
				// is disposed in the outermost finally.
				NObject ncaptureInfo = NObject.fromHandle(hCaptureInfo, false, false, NObject.class);
				try {

					// Views the caller's attribute handles as NFAttributes objects, objectCount
					// entries long, without copying the memory.
					NObjectArray<NFAttributes> arrObjects = new NObjectArray<NFAttributes>(NFAttributes.class, pArhObjects, objectCount, false, false, false);
					try {
						// Views the caller's image slots as an NImage array of imagesLength
						// entries, so intrf can fill them.
						NObjectArray<NImage> arrImages = new NObjectArray<NImage>(NImage.class, pArhImages, imagesLength, false, false, false);
						try {
							// The Java objects taken from this array are disposed separately from
							// the array wrapper in the finally block further down.
							NFAttributes[] nArObjects = arrObjects.getObjectArray();
							try {
								NImage[] nArrImages = arrImages.getObjectArray();
								// Built even when arMissingPositions is null. In that case the
								// call below passes null instead of asking this wrapper for its
								// contents.
								NEnumArray<NFPosition> nArMissingPositions = new NEnumArray<NFPosition>(NFPosition.class, arMissingPositions, missingPositionCount);
								try {
									// Converts the raw impression-type and position ints to their
									// enum forms. The native preview function is wrapped in
									// NDMInterfaceV1.FScannerPreview so intrf can report progress
									// through it.
									NBiometricStatus status = intrf.captureFScanner(pDevice, ncaptureInfo, NFImpressionType.get(impressionType), 
											NFPosition.get(position), arMissingPositions == null ? null : nArMissingPositions.getObjectArray(), 
											automatic, timeoutMilliseconds, nArObjects, nArrImages, imagesLength, new NDMInterfaceV1.FScannerPreview(pPreview), pParam);
									// Writes back whatever intrf placed in the Java image array,
									// so new images end up in the caller's slots.
									arrImages.setObjectArray(nArrImages);
									// rImageCount (the images handed out) and rStatus are set only
									// when the capture returns normally. On an exception only the
									// error code is reported.
									int imageCount = 0;
									// Counts filled slots rather than using imagesLength. For
									// example, with imagesLength 3 and images only in slots 0 and
									// 2, rImageCount is set to 2.
									for (NImage image : nArrImages) {
										if (image != null) {
											imageCount++;
										}
									}
									rImageCount.setValue(imageCount);
									rStatus.setValue(status.getValue());
								} finally {
									// Disposes the Java image wrappers after their handles have
									// been written back, then releases the missing-positions
									// wrapper.
									NObject.disposeArray(nArrImages);
									nArMissingPositions.dispose();
								}
							} finally {
								// Releases the attribute objects obtained from arrObjects; this
								// runs even when the capture threw.
								NObject.disposeArray(nArObjects);
							}
						} finally {
							// Releases the view over the caller's image slots. The handles already
							// stored there stay with the caller.
							arrImages.dispose();
						}
					} finally {
						arrObjects.dispose();
					}
				} finally {
					// Runs last, after every inner wrapper has been released.
					ncaptureInfo.dispose();
				}
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceGetIrisScannerSupportedPositions extends NCallback {
		int invoke(Pointer pDevice, Pointer pArValue, int valueLength);
	}
	/**
	 * Same buffer-filling pattern as the fingerprint position callback, but for NEPosition values.
	 */
	private NDMInterfaceGetIrisScannerSupportedPositions getIrisScannerSupportedPositionsProc = new NDMInterfaceGetIrisScannerSupportedPositions() {

		@Override
		public int invoke(Pointer pDevice, Pointer pArValue, int valueLength) {
			try {
				NEnumArray<NEPosition> nArPositions = new NEnumArray<NEPosition>(NEPosition.class, pArValue, valueLength, false);
				try {
					return nArPositions.setObjectArray(intrf.getIrisScannerSupportedPositions(pDevice));
				} finally {
					nArPositions.dispose();
				}
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceCaptureIrisScanner extends NCallback {
		int invoke(Pointer pDevice, HNObject hCaptureInfo, int position, Pointer arMissingPositions, 
				int missingPositionCount, boolean automatic, int timeoutMilliseconds, Pointer pArhObjects, 
				int objectCount, Pointer pArhImages, int imagesLength, IntByReference rImageCount, IntByReference rStatus, 
				NDMInterfaceV1.NDMPreviewIrisScannerProc pPreview, Pointer pParam);
	}
	/**
	 * Follows the same wrapping and release order as captureFScannerProc, with NEAttributes, no
	 * impression type, and an IrisScannerPreview wrapper.
	 */
	private NDMInterfaceCaptureIrisScanner captureIrisScannerProc = new NDMInterfaceCaptureIrisScanner() {

		@Override
		public int invoke(Pointer pDevice, HNObject hCaptureInfo, int position, Pointer arMissingPositions, 
				int missingPositionCount, boolean automatic, int timeoutMilliseconds, Pointer pArhObjects,
				int objectCount, Pointer pArhImages, int imagesLength, IntByReference rImageCount, IntByReference rStatus,
				NDMInterfaceV1.NDMPreviewIrisScannerProc pPreview, Pointer pParam) {
			if (pArhImages == null) {
				throw new NullPointerException("pArhImages");
			}
			if (imagesLength < 1) {
				throw new IllegalArgumentException("imagesLength < 1");
			}
			try {
				NObject ncaptureInfo = NObject.fromHandle(hCaptureInfo, false, false, NObject.class);
				try {

					NObjectArray<NEAttributes> arrObjects = new NObjectArray<NEAttributes>(NEAttributes.class, pArhObjects, objectCount, false, false, false);
					try {
						NObjectArray<NImage> arrImages = new NObjectArray<NImage>(NImage.class, pArhImages, imagesLength, false, false, false);
						try {
							NEAttributes[] nArObjects = arrObjects.getObjectArray();
							try {
								NImage[] nArrImages = arrImages.getObjectArray();
								NEnumArray<NEPosition> nArMissingPositions = new NEnumArray<NEPosition>(NEPosition.class, arMissingPositions, missingPositionCount);
								try {
									// Unlike the fingerprint path, rImageCount goes straight to
									// intrf, so the Java implementation is responsible for setting
									// the image count.
									NBiometricStatus status = intrf.captureIrisScanner(pDevice, ncaptureInfo, NEPosition.get(position), 
											arMissingPositions == null ? null : nArMissingPositions.getObjectArray(), automatic, 
											timeoutMilliseconds, nArObjects, nArrImages, imagesLength, rImageCount, 
											new NDMInterfaceV1.IrisScannerPreview(pPreview), pParam);
									// Copies the images back into the caller's slots before the
									// status is written; an exception from either step skips
									// rStatus.
									arrImages.setObjectArray(nArrImages);
									rStatus.setValue(status.getValue());
								} finally {
									NObject.disposeArray(nArrImages);
									nArMissingPositions.dispose();
								}
							} finally {
								NObject.disposeArray(nArObjects);
							}
						} finally {
							arrImages.dispose();
						}
					} finally {
						arrObjects.dispose();
					}
				} finally {
					ncaptureInfo.dispose();
				}
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceGetCaptureDeviceMediaType extends NCallback {
		int invoke(Pointer pDevice, IntByReference rValue);
	}
	/**
	 * If intrf returns null, calling getValue throws inside the try, and the native caller then
	 * gets an error code instead of a media type.
	 */
	private NDMInterfaceGetCaptureDeviceMediaType getCaptureDeviceMediaTypeProc = new NDMInterfaceGetCaptureDeviceMediaType() {

		@Override
		public int invoke(Pointer pDevice, IntByReference rValue) {
			try {
				rValue.setValue(intrf.getCaptureDeviceMediaType(pDevice).getValue());
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceGetCaptureDeviceFormats extends NCallback {
		int invoke(Pointer pDevice, PointerByReference parhFormats, IntByReference pFormatCount);
	}
	/**
	 * Builds a native array from the Java formats and gives it to the caller through parhFormats
	 * and pFormatCount.
	 */
	private NDMInterfaceGetCaptureDeviceFormats getCaptureDeviceFormatsProc = new NDMInterfaceGetCaptureDeviceFormats() {
	
		@Override
		public int invoke(Pointer pDevice, PointerByReference parhFormats, IntByReference pFormatCount) {
			try {
				NMediaFormat[] formats = intrf.getCaptureDeviceFormats(pDevice);
				NObjectArray<NMediaFormat> f = new NObjectArray<NMediaFormat>(NMediaFormat.class, formats);
				try {
					// detach fills both out parameters. The wrapper is disposed in the finally
					// block whether or not detach succeeds.
					f.detach(parhFormats, pFormatCount);
				} finally {
					f.dispose();
				}
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceGetCaptureDeviceCurrentFormat extends NCallback {
		int invoke(Pointer pDevice, HNObjectByReference rhFormat);
	}
	/**
	 * Uses the same ref-then-hand-off pattern as getCameraFrameProc, with the current media format
	 * written to rhFormat.
	 */
	private NDMInterfaceGetCaptureDeviceCurrentFormat getCaptureDeviceCurrentFormatProc = new NDMInterfaceGetCaptureDeviceCurrentFormat() {

		@Override
		public int invoke(Pointer pDevice, HNObjectByReference rhFormat) {
			try {
				NMediaFormat format = intrf.getCaptureDeviceCurrentFormat(pDevice);
				try {
					HNObject hFormat = format == null ? null : format.getHandle();
					// Takes a reference for the caller only when a format exists; a null format
					// yields a null handle and no reference.
					if (format != null) NObject.ref(hFormat);
					try {
						rhFormat.setValue(hFormat);
						hFormat = null;
					} finally {
						NObject.unref(hFormat);
					}
				} finally {
					if (format != null) {
						format.dispose();
					}
				}
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceSetCaptureDeviceCurrentFormat extends NCallback {
		int invoke(Pointer pDevice, HNObject hFormat, Pointer pParam);
	}
	/**
	 * Wraps the incoming handle as an NMediaFormat with NObject.fromHandle and passes it to intrf
	 * along with pParam.
	 */
	private NDMInterfaceSetCaptureDeviceCurrentFormat setCaptureDeviceCurrentFormatProc = new NDMInterfaceSetCaptureDeviceCurrentFormat() {

		@Override
		public int invoke(Pointer pDevice, HNObject hFormat, Pointer pParam) {
			try {
				NMediaFormat format = NObject.fromHandle(hFormat, false, false, NMediaFormat.class);
				intrf.setCaptureDeviceCurrentFormat(pDevice, format, pParam);
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceGetMicrophoneSoundSample extends NCallback {
		int invoke(Pointer pDevice, HNObjectByReference rhSoundBuffer, Pointer pParam);
	}
	/**
	 * Uses the same ref-then-hand-off pattern as getCameraFrameProc, with a sound buffer written
	 * to rhSoundBuffer.
	 */
	private NDMInterfaceGetMicrophoneSoundSample getMicrophoneSoundSampleProc = new NDMInterfaceGetMicrophoneSoundSample() {

		@Override
		public int invoke(Pointer pDevice, HNObjectByReference rhSoundBuffer, Pointer pParam) {
			try {
				NSoundBuffer soundBuffer = intrf.getMicrophoneSoundSample(pDevice, pParam);
				try {
					HNObject hSoundBuffer = soundBuffer == null ? null : soundBuffer.getHandle();
					if (soundBuffer != null) NObject.ref(hSoundBuffer);
					try {
						rhSoundBuffer.setValue(hSoundBuffer);
						hSoundBuffer = null;
					} finally {
						NObject.unref(hSoundBuffer);
					}
				} finally {
					if (soundBuffer != null) {
						soundBuffer.dispose();
					}
				}
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceStartBiometricDeviceSequence extends NCallback {
		int invoke(Pointer pDevice, Pointer pParam);
	}
	/**
	 * Starts a device sequence for pDevice; the matching end call is the next callback.
	 */
	private NDMInterfaceStartBiometricDeviceSequence startBiometricDeviceSequenceProc = new NDMInterfaceStartBiometricDeviceSequence() {

		@Override
		public int invoke(Pointer pDevice, Pointer pParam) {
			try {
				intrf.startBiometricDeviceSequence(pDevice, pParam);
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceEndBiometricDeviceSequence extends NCallback {
		int invoke(Pointer pDevice, Pointer pParam);
	}
	/**
	 * Ends the device sequence started by startBiometricDeviceSequenceProc, with the same
	 * arguments.
	 */
	private NDMInterfaceEndBiometricDeviceSequence endBiometricDeviceSequenceProc = new NDMInterfaceEndBiometricDeviceSequence() {

		@Override
		public int invoke(Pointer pDevice, Pointer pParam) {
			try {
				intrf.endBiometricDeviceSequence(pDevice, pParam);
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceIsConnectToDeviceSupported extends NCallback {
		int invoke(BooleanByReference rValue);
	}
	/**
	 * Device-independent query: it takes no device pointer and reports in rValue whether
	 * connecting to a device is possible.
	 */
	private NDMInterfaceIsConnectToDeviceSupported isConnectToDeviceSupportedProc = new NDMInterfaceIsConnectToDeviceSupported() {

		@Override
		public int invoke(BooleanByReference rValue) {
			try {
				rValue.setValue(intrf.isConnectToDeviceSupported());
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceGetConnectToDeviceParameters extends NCallback {
		int invoke(PointerByReference parhParameters, IntByReference rParameterCount);
	}
	/**
	 * Same detach pattern as getCaptureDeviceFormatsProc, with parameter descriptors written to
	 * parhParameters and rParameterCount.
	 */
	private NDMInterfaceGetConnectToDeviceParameters getConnectToDeviceParametersProc = new NDMInterfaceGetConnectToDeviceParameters() {

		@Override
		public int invoke(PointerByReference parhParameters, IntByReference rParameterCount) {
			try {
				NParameterDescriptor[] arr = intrf.getConnectToDeviceParameters();
				NObjectArray<NParameterDescriptor> p = new NObjectArray<NParameterDescriptor>(NParameterDescriptor.class, arr);
				try {
					p.detach(parhParameters, rParameterCount);
				} finally {
					p.dispose();
				}
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceConnectToDevice extends NCallback {
		int invoke(HNObject hParameters, PointerByReference phDevice, Pointer pParam);
	}
	/**
	 * Wraps the parameter handle as an NPropertyBag and asks intrf to connect. The resulting
	 * device handle, or null, goes to phDevice.
	 */
	private NDMInterfaceConnectToDevice connectToDeviceProc = new NDMInterfaceConnectToDevice() {

		@Override
		public int invoke(HNObject hParameters, PointerByReference phDevice, Pointer pParam) {
			try {
				NPropertyBag propertyBag = NObject.fromHandle(hParameters, false, false, NPropertyBag.class);
				try {
					NDMDevice device = intrf.connectToDevice(propertyBag, pParam);
					// A null device from intrf gives the caller a null pointer while still
					// returning 0, so success does not guarantee a device.
					phDevice.setValue(device == null ? null : device.getHandle());
					return 0;
				} finally {
					// The property bag wrapper is disposed even when the connect call throws; the
					// null check covers a handle that produced no wrapper.
					if (propertyBag != null) {
						propertyBag.dispose();
					}
				}
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceDisconnectFromDevice extends NCallback {
		int invoke(Pointer pDevice, Pointer pParam);
	}
	/**
	 * Forwards the disconnect request for pDevice with pParam; there is no out value.
	 */
	private NDMInterfaceDisconnectFromDevice disconnectFromDeviceProc = new NDMInterfaceDisconnectFromDevice() {

		@Override
		public int invoke(Pointer pDevice, Pointer pParam) {
			try {
				intrf.disconnectFromDevice(pDevice, pParam);
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceGetDeviceProperties extends NCallback {
		int invoke(Pointer pDevice, PointerByReference parhProperties, IntByReference rPropertyCount);
	}
	/**
	 * Same detach pattern as the format-list callbacks, with property descriptors written to
	 * parhProperties and rPropertyCount.
	 */
	private NDMInterfaceGetDeviceProperties getDevicePropertiesProc = new NDMInterfaceGetDeviceProperties() {

		@Override
		public int invoke(Pointer pDevice, PointerByReference parhProperties, IntByReference rPropertyCount) {
			try {
				NPropertyDescriptor[] arr = intrf.getDeviceProperties(pDevice);
				NObjectArray<NPropertyDescriptor> p = new NObjectArray<NPropertyDescriptor>(NPropertyDescriptor.class, arr);
				try {
					p.detach(parhProperties, rPropertyCount);
				} finally {
					p.dispose();
				}
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceDevicePropertyChanged extends NCallback {
		int invoke(Pointer pDevice, Pointer pPlugin, HNString hPropertyName, Pointer pParam);
	}
	/**
	 * Published only when the constructor receives deviceEventsSupported; otherwise its slot stays
	 * Pointer.NULL.
	 */
	private NDMInterfaceDevicePropertyChanged devicePropertyChangedProc = new NDMInterfaceDevicePropertyChanged() {

		@Override
		public int invoke(Pointer pDevice, Pointer pPlugin, HNString hPropertyName, Pointer pParam) {
			try {
				// Converts the native property name to a Java String before calling intrf; device,
				// plugin and pParam pass through unchanged.
				intrf.devicePropertyChanged(pDevice, pPlugin, NTypes.toString(hPropertyName), pParam);
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceIsCameraFocusSupported extends NCallback {
		int invoke(Pointer pDevice, BooleanByReference rValue);
	}
	/**
	 * Reports whether the camera supports focusing.
	 */
	private NDMInterfaceIsCameraFocusSupported isCameraFocusSupportedProc = new NDMInterfaceIsCameraFocusSupported() {

		@Override
		public int invoke(Pointer pDevice, BooleanByReference rValue) {
			try {
				rValue.setValue(intrf.isCameraFocusSupported(pDevice));
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceIsCameraFocusRegionSupported extends NCallback {
		int invoke(Pointer pDevice, BooleanByReference rValue);
	}
	/**
	 * Reports whether a focus region can be set, separately from general focus support.
	 */
	private NDMInterfaceIsCameraFocusRegionSupported isCameraFocusRegionSupportedProc = new NDMInterfaceIsCameraFocusRegionSupported() {

		@Override
		public int invoke(Pointer pDevice, BooleanByReference rValue) {
			try {
				rValue.setValue(intrf.isCameraFocusRegionSupported(pDevice));
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceGetCameraFocusRegion extends NCallback {
		int invoke(Pointer pDevice, NRectFData pValue, BooleanByReference rHasValue);
	}
	/**
	 * Writes the region into the caller's NRectFData and sets rHasValue to whether one exists.
	 */
	private NDMInterfaceGetCameraFocusRegion getCameraFocusRegionProc = new NDMInterfaceGetCameraFocusRegion() {

		@Override
		public int invoke(Pointer pDevice, NRectFData pValue, BooleanByReference rHasValue) {
			try {
				RectF nValue = intrf.getCameraFocusRegion(pDevice);
				// rHasValue is the only reliable signal. setObject below is still called with a
				// null region, so callers check the flag before reading pValue.
				rHasValue.setValue(nValue != null);
				pValue.setObject(nValue);
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceSetCameraFocusRegion extends NCallback {
		int invoke(Pointer pDevice, NRectFData pValue, Pointer pParam);
	}
	/**
	 * Converts the caller's NRectFData to a RectF with getObject and passes it to intrf with
	 * pParam.
	 */
	private NDMInterfaceSetCameraFocusRegion setCameraFocusRegionProc = new NDMInterfaceSetCameraFocusRegion() {

		@Override
		public int invoke(Pointer pDevice, NRectFData pValue, Pointer pParam) {
			try {
				intrf.setCameraFocusRegion(pDevice, pValue.getObject(), pParam);
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceResetCameraFocus extends NCallback {
		int invoke(Pointer pDevice, Pointer pParam);
	}
	/**
	 * Resets focus on pDevice; the only result is the status code.
	 */
	private NDMInterfaceResetCameraFocus resetCameraFocusProc = new NDMInterfaceResetCameraFocus() {

		@Override
		public int invoke(Pointer pDevice, Pointer pParam) {
			try {
				intrf.resetCameraFocus(pDevice, pParam);
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceFocusCamera extends NCallback {
		int invoke(Pointer pDevice, IntByReference rStatus, Pointer pParam);
	}
	/**
	 * Stores the enum value of intrf's focus result in rStatus; a null result throws inside the
	 * try and is reported as an error code.
	 */
	private NDMInterfaceFocusCamera focusCameraProc = new NDMInterfaceFocusCamera() {

		@Override
		public int invoke(Pointer pDevice, IntByReference rStatus, Pointer pParam) {
			try {
				rStatus.setValue(intrf.focusCamera(pDevice, pParam).getValue());
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceIsCameraStillCaptureSupported extends NCallback {
		int invoke(Pointer pDevice, BooleanByReference rValue);
	}
	/**
	 * Reports whether the camera can capture still images.
	 */
	private NDMInterfaceIsCameraStillCaptureSupported isCameraStillCaptureSupportedProc = new NDMInterfaceIsCameraStillCaptureSupported() {

		@Override
		public int invoke(Pointer pDevice, BooleanByReference rValue) {
			try {
				rValue.setValue(intrf.isCameraStillCaptureSupported(pDevice));
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceGetCameraStillFormats extends NCallback {
		int invoke(Pointer pDevice, PointerByReference parhFormats, IntByReference pFormatCount);
	}
	/**
	 * Same detach pattern as getCaptureDeviceFormatsProc, but with NVideoFormat entries for still
	 * capture.
	 */
	private NDMInterfaceGetCameraStillFormats getCameraStillFormatsProc = new NDMInterfaceGetCameraStillFormats() {

		@Override
		public int invoke(Pointer pDevice, PointerByReference parhFormats, IntByReference pFormatCount) {
			try {
				NVideoFormat[] formats = intrf.getCameraStillFormats(pDevice);
				NObjectArray<NVideoFormat> f = new NObjectArray<NVideoFormat>(NVideoFormat.class, formats);
				try {
					f.detach(parhFormats, pFormatCount);
				} finally {
					f.dispose();
				}
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceGetCameraCurrentStillFormat extends NCallback {
		int invoke(Pointer pDevice, HNObjectByReference rhFormat);
	}
	/**
	 * Uses the same ref-then-hand-off pattern as getCaptureDeviceCurrentFormatProc, with the
	 * current still format.
	 */
	private NDMInterfaceGetCameraCurrentStillFormat getCameraCurrentStillFormatProc = new NDMInterfaceGetCameraCurrentStillFormat() {

		@Override
		public int invoke(Pointer pDevice, HNObjectByReference rhFormat) {
			try {
				NVideoFormat format = intrf.getCameraCurrentStillFormat(pDevice);
				try {
					HNObject hFormat = format == null ? null : format.getHandle();
					if (format != null) NObject.ref(hFormat);
					try {
						rhFormat.setValue(hFormat);
						hFormat = null;
					} finally {
						NObject.unref(hFormat);
					}
				} finally {
					if (format != null) {
						format.dispose();
					}
				}
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceSetCameraCurrentStillFormat extends NCallback {
		int invoke(Pointer pDevice, HNObject hFormat, Pointer pParam);
	}
	/**
	 * Wraps the handle as an NVideoFormat and passes it to intrf as the new still format.
	 */
	private NDMInterfaceSetCameraCurrentStillFormat setCameraCurrentStillFormatProc = new NDMInterfaceSetCameraCurrentStillFormat() {

		@Override
		public int invoke(Pointer pDevice, HNObject hFormat, Pointer pParam) {
			try {
				NVideoFormat format = NObject.fromHandle(hFormat, false, false, NVideoFormat.class);
				intrf.setCameraCurrentStillFormat(pDevice, format, pParam);
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceStartCameraCapturing extends NCallback {
		int invoke(Pointer pDevice, NDMInterfaceV1.NDMIsCaptureDeviceCapturingChangedProc pIsCapturingChanged, NDMInterfaceV1.NDMCameraStillCapturedProc pStillCaptured, Pointer pParam);
	}
	/**
	 * Wraps two native functions before calling intrf: the capturing-changed notifier and the
	 * still-captured notifier. This lets the Java side call back into native code for both.
	 */
	private NDMInterfaceStartCameraCapturing startCameraCapturingProc = new NDMInterfaceStartCameraCapturing() {

		@Override
		public int invoke(Pointer pDevice, NDMInterfaceV1.NDMIsCaptureDeviceCapturingChangedProc pIsCapturingChanged, NDMInterfaceV1.NDMCameraStillCapturedProc pStillCaptured, Pointer pParam) {
			try {
				intrf.startCameraCapturing(pDevice, new NDMInterfaceV1.CaptureDeviceIsCapturingChanged(pIsCapturingChanged), new NDMInterfaceV1.CameraStillCaptured(pStillCaptured), pParam);
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

	private interface NDMInterfaceCaptureCameraStill extends NCallback {
		int invoke(Pointer pDevice, IntByReference rStatus, Pointer pParam);
	}
	/**
	 * Like focusCameraProc, writes the status enum's value into rStatus, and a null result from
	 * intrf is reported as an error code.
	 */
	private NDMInterfaceCaptureCameraStill captureCameraStillProc = new NDMInterfaceCaptureCameraStill() {

		@Override
		public int invoke(Pointer pDevice, IntByReference rStatus, Pointer pParam) {
			try {
				rStatus.setValue(intrf.captureCameraStill(pDevice, pParam).getValue());
				return 0;
			} catch (Throwable th) {
				return NResult.setLastError(th);
			}
		}
	};

    /**
     * Native-visible slots, one per operation. Each starts as Pointer.NULL, and slots the
     * constructor skips keep that value.
     */
    public Pointer pGetSupportedDeviceTypesProc = Pointer.NULL;
    public Pointer pUpdateDeviceListProc = Pointer.NULL;
    public Pointer pCanUseProc = Pointer.NULL;
    public Pointer pDeviceAddedProc = Pointer.NULL;
    public Pointer pDeviceLostProc = Pointer.NULL;
    public Pointer pDeviceRemovedProc = Pointer.NULL;
    public Pointer pGetDeviceTypeProc = Pointer.NULL;
    public Pointer pGetDeviceParentProc = Pointer.NULL;
    public Pointer pGetDeviceIdProc = Pointer.NULL;
    public Pointer pGetDeviceDisplayNameProc = Pointer.NULL;
    public Pointer pGetDeviceMakeProc = Pointer.NULL;
    public Pointer pGetDeviceModelProc = Pointer.NULL;
    public Pointer pGetDeviceSerialNumberProc = Pointer.NULL;
    public Pointer pStartCaptureDeviceCapturingProc = Pointer.NULL;
    public Pointer pGetCameraFrameProc = Pointer.NULL;
    public Pointer pStopCaptureDeviceCapturingProc = Pointer.NULL;
    public Pointer pIsCaptureDeviceCapturingProc = Pointer.NULL;
    public Pointer pGetBiometricDeviceBiometricTypeProc = Pointer.NULL;
    public Pointer pGetBiometricDeviceVendorIdProc = Pointer.NULL;
    public Pointer pGetBiometricDeviceDeviceProductIdProc = Pointer.NULL;
    public Pointer pIsBiometricDeviceSpoofDetectionSupportedProc = Pointer.NULL;
    public Pointer pGetBiometricDeviceSpoofDetectionProc = Pointer.NULL;
    public Pointer pSetBiometricDeviceSpoofDetectionProc = Pointer.NULL;
    public Pointer pCancelBiometricDeviceProc = Pointer.NULL;
    public Pointer pGetFScannerSupportedImpressionTypesProc = Pointer.NULL;
    public Pointer pGetFScannerSupportedPositionsProc = Pointer.NULL;
    public Pointer pCaptureFScannerProc = Pointer.NULL;
    public Pointer pGetIrisScannerSupportedPositionsProc = Pointer.NULL;
    public Pointer pCaptureIrisScannerProc = Pointer.NULL;
    public Pointer pGetCaptureDeviceMediaType = Pointer.NULL;
    public Pointer pGetCaptureDeviceFormats = Pointer.NULL;
    public Pointer pGetCaptureDeviceCurrentFormat = Pointer.NULL;
    public Pointer pSetCaptureDeviceCurrentFormat = Pointer.NULL;
    public Pointer pGetMicrophoneSoundSample = Pointer.NULL;
    public Pointer pStartBiometricDeviceSequence = Pointer.NULL;
    public Pointer pEndBiometricDeviceSequence = Pointer.NULL;
    public Pointer pIsConnectToDeviceSupported = Pointer.NULL;
    public Pointer pGetConnectToDeviceParameters = Pointer.NULL;
    public Pointer pConnectToDevice = Pointer.NULL;
    public Pointer pDisconnectFromDevice = Pointer.NULL;
    public Pointer pGetDeviceProperties = Pointer.NULL;
    public Pointer pDevicePropertyChanged = Pointer.NULL;
    public Pointer pIsCameraFocusSupported = Pointer.NULL;
    public Pointer pIsCameraFocusRegionSupported = Pointer.NULL;
    public Pointer pGetCameraFocusRegion = Pointer.NULL;
    public Pointer pSetCameraFocusRegion = Pointer.NULL;
    public Pointer pResetCameraFocus = Pointer.NULL;
    public Pointer pFocusCamera = Pointer.NULL;
    public Pointer pIsCameraStillCaptureSupported = Pointer.NULL;
    public Pointer pGetCameraStillFormats = Pointer.NULL;
    public Pointer pGetCameraCurrentStillFormat = Pointer.NULL;
    public Pointer pSetCameraCurrentStillFormat = Pointer.NULL;
    public Pointer pStartCameraCapturing = Pointer.NULL;
    public Pointer pCaptureCameraStill = Pointer.NULL;

    /**
     * The two flags decide which event slots are published: devicesEventsSupported controls the
     * added, lost and removed slots, and deviceEventsSupported controls the property-changed slot.
     */
    public NDMInterfaceV1Data(NDMInterfaceV1 value, boolean devicesEventsSupported, boolean deviceEventsSupported) {
    	this.intrf = value;

		// Each assignment turns a callback object into a native function pointer. The callback
		// object stays referenced from its private field.
		pGetSupportedDeviceTypesProc = NTypes.getPointerForCallback(getSupportedDeviceTypesProc);
		pUpdateDeviceListProc = NTypes.getPointerForCallback(updateDeviceListProc);
		pCanUseProc = NTypes.getPointerForCallback(canUseProc);
		// When the flag is false, these three slots remain Pointer.NULL in the native structure.
		if (devicesEventsSupported) {
			pDeviceAddedProc = NTypes.getPointerForCallback(deviceAddedProc);
			pDeviceLostProc = NTypes.getPointerForCallback(deviceLostProc);
			pDeviceRemovedProc = NTypes.getPointerForCallback(deviceRemovedProc);
		}

		pGetDeviceTypeProc = NTypes.getPointerForCallback(getDeviceTypeProc);
		pGetDeviceParentProc = NTypes.getPointerForCallback(getDeviceParentProc);
		pGetDeviceIdProc = NTypes.getPointerForCallback(getDeviceIdProc);
		pGetDeviceDisplayNameProc = NTypes.getPointerForCallback(getDeviceDisplayNameProc);
		pGetDeviceMakeProc = NTypes.getPointerForCallback(getDeviceMakeProc);
		pGetDeviceModelProc = NTypes.getPointerForCallback(getDeviceModelProc);
		pGetDeviceSerialNumberProc = NTypes.getPointerForCallback(getDeviceSerialNumberProc);
		pStartCaptureDeviceCapturingProc = NTypes.getPointerForCallback(startCaptureDeviceCapturingProc);
		pGetCameraFrameProc = NTypes.getPointerForCallback(getCameraFrameProc);
		pStopCaptureDeviceCapturingProc = NTypes.getPointerForCallback(stopCaptureDeviceCapturingProc);
		pIsCaptureDeviceCapturingProc = NTypes.getPointerForCallback(isCaptureDeviceCapturingProc);
		pGetBiometricDeviceBiometricTypeProc = NTypes.getPointerForCallback(getBiometricDeviceBiometricTypeProc);
		pGetBiometricDeviceVendorIdProc = NTypes.getPointerForCallback(getBiometricDeviceVendorIdProc);
		pGetBiometricDeviceDeviceProductIdProc = NTypes.getPointerForCallback(getBiometricDeviceDeviceProductIdProc);
		pIsBiometricDeviceSpoofDetectionSupportedProc = NTypes.getPointerForCallback(isBiometricDeviceSpoofDetectionSupportedProc);
		pGetBiometricDeviceSpoofDetectionProc = NTypes.getPointerForCallback(getBiometricDeviceSpoofDetectionProc);
		pSetBiometricDeviceSpoofDetectionProc = NTypes.getPointerForCallback(setBiometricDeviceSpoofDetectionProc);
		pCancelBiometricDeviceProc = NTypes.getPointerForCallback(cancelBiometricDeviceProc);
		pGetFScannerSupportedImpressionTypesProc = NTypes.getPointerForCallback(getFScannerSupportedImpressionTypesProc);
		pGetFScannerSupportedPositionsProc = NTypes.getPointerForCallback(getFScannerSupportedPositionsProc);
		pCaptureFScannerProc = NTypes.getPointerForCallback(captureFScannerProc);
		pGetIrisScannerSupportedPositionsProc = NTypes.getPointerForCallback(getIrisScannerSupportedPositionsProc);
		pCaptureIrisScannerProc = NTypes.getPointerForCallback(captureIrisScannerProc);
		pGetCaptureDeviceMediaType = NTypes.getPointerForCallback(getCaptureDeviceMediaTypeProc);
		pGetCaptureDeviceFormats = NTypes.getPointerForCallback(getCaptureDeviceFormatsProc);
		pGetCaptureDeviceCurrentFormat = NTypes.getPointerForCallback(getCaptureDeviceCurrentFormatProc);
		pSetCaptureDeviceCurrentFormat = NTypes.getPointerForCallback(setCaptureDeviceCurrentFormatProc);
		pGetMicrophoneSoundSample = NTypes.getPointerForCallback(getMicrophoneSoundSampleProc);
		pStartBiometricDeviceSequence = NTypes.getPointerForCallback(startBiometricDeviceSequenceProc);
		pEndBiometricDeviceSequence = NTypes.getPointerForCallback(endBiometricDeviceSequenceProc);
		pIsConnectToDeviceSupported = NTypes.getPointerForCallback(isConnectToDeviceSupportedProc);
		pGetConnectToDeviceParameters = NTypes.getPointerForCallback(getConnectToDeviceParametersProc);
		pConnectToDevice = NTypes.getPointerForCallback(connectToDeviceProc);
		pDisconnectFromDevice = NTypes.getPointerForCallback(disconnectFromDeviceProc);
		pGetDeviceProperties = NTypes.getPointerForCallback(getDevicePropertiesProc);
		// When the flag is false, pDevicePropertyChanged remains Pointer.NULL.
		if (deviceEventsSupported) {
			pDevicePropertyChanged = NTypes.getPointerForCallback(devicePropertyChangedProc);
		}
		pIsCameraFocusSupported = NTypes.getPointerForCallback(isCameraFocusSupportedProc);
		pIsCameraFocusRegionSupported = NTypes.getPointerForCallback(isCameraFocusRegionSupportedProc);
		pGetCameraFocusRegion = NTypes.getPointerForCallback(getCameraFocusRegionProc);
		pSetCameraFocusRegion = NTypes.getPointerForCallback(setCameraFocusRegionProc);
		pResetCameraFocus = NTypes.getPointerForCallback(resetCameraFocusProc);
		pFocusCamera = NTypes.getPointerForCallback(focusCameraProc);
		pIsCameraStillCaptureSupported = NTypes.getPointerForCallback(isCameraStillCaptureSupportedProc);
		pGetCameraStillFormats = NTypes.getPointerForCallback(getCameraStillFormatsProc);
		pGetCameraCurrentStillFormat = NTypes.getPointerForCallback(getCameraCurrentStillFormatProc);
		pSetCameraCurrentStillFormat = NTypes.getPointerForCallback(setCameraCurrentStillFormatProc);
		pStartCameraCapturing = NTypes.getPointerForCallback(startCameraCapturingProc);
		pCaptureCameraStill = NTypes.getPointerForCallback(captureCameraStillProc);
		// Copies all assigned Java field values into the structure's native memory. It must come
		// after the assignments, or the native side would read the earlier Pointer.NULL values.
		write();
    }

	/**
	 * Calls super.finalize() first, then reads intrf and every pointer field through getClass().
	 * The results are discarded, and no field is changed.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();

		intrf.getClass();
		pGetSupportedDeviceTypesProc.getClass();
		pUpdateDeviceListProc.getClass();
		pCanUseProc.getClass();
		pDeviceAddedProc.getClass();
		pDeviceLostProc.getClass();
		pDeviceRemovedProc.getClass();
		pGetDeviceTypeProc.getClass();
		pGetDeviceParentProc.getClass();
		pGetDeviceIdProc.getClass();
		pGetDeviceDisplayNameProc.getClass();
		pGetDeviceMakeProc.getClass();
		pGetDeviceModelProc.getClass();
		pGetDeviceSerialNumberProc.getClass();
		pStartCaptureDeviceCapturingProc.getClass();
		pGetCameraFrameProc.getClass();
		pStopCaptureDeviceCapturingProc.getClass();
		pIsCaptureDeviceCapturingProc.getClass();
		pGetBiometricDeviceBiometricTypeProc.getClass();
		pGetBiometricDeviceVendorIdProc.getClass();
		pGetBiometricDeviceDeviceProductIdProc.getClass();
		pIsBiometricDeviceSpoofDetectionSupportedProc.getClass();
		pGetBiometricDeviceSpoofDetectionProc.getClass();
		pSetBiometricDeviceSpoofDetectionProc.getClass();
		pCancelBiometricDeviceProc.getClass();
		pGetFScannerSupportedImpressionTypesProc.getClass();
		pGetFScannerSupportedPositionsProc.getClass();
		pCaptureFScannerProc.getClass();
		pGetIrisScannerSupportedPositionsProc.getClass();
		pCaptureIrisScannerProc.getClass();
		pGetCaptureDeviceMediaType.getClass();
		pGetCaptureDeviceFormats.getClass();
		pGetCaptureDeviceCurrentFormat.getClass();
		pSetCaptureDeviceCurrentFormat.getClass();
		pGetMicrophoneSoundSample.getClass();
		pStartBiometricDeviceSequence.getClass();
		pEndBiometricDeviceSequence.getClass();
		pIsConnectToDeviceSupported.getClass();
		pGetConnectToDeviceParameters.getClass();
		pConnectToDevice.getClass();
		pDisconnectFromDevice.getClass();
		pGetDeviceProperties.getClass();
		pDevicePropertyChanged.getClass();
		pIsCameraFocusSupported.getClass();
		pIsCameraFocusRegionSupported.getClass();
		pGetCameraFocusRegion.getClass();
		pSetCameraFocusRegion.getClass();
		pResetCameraFocus.getClass();
		pFocusCamera.getClass();
		pIsCameraStillCaptureSupported.getClass();
		pGetCameraStillFormats.getClass();
		pGetCameraCurrentStillFormat.getClass();
		pSetCameraCurrentStillFormat.getClass();
		pStartCameraCapturing.getClass();
		pCaptureCameraStill.getClass();
	}

	/**
	 * JNA lays out the structure in this order, so each name must match a public field exactly and
	 * its position sets the field's offset. For example, pCanUseProc is third, so it sits two
	 * pointer sizes in: 16 bytes on a 64-bit JVM.
	 */
	@Override
	protected List<String> getFieldOrder() {
		return Arrays.asList(new String[] {
				"pGetSupportedDeviceTypesProc",
				"pUpdateDeviceListProc",
				"pCanUseProc",
				"pDeviceAddedProc",
				"pDeviceLostProc",
				"pDeviceRemovedProc",
				"pGetDeviceTypeProc",
				"pGetDeviceParentProc",
				"pGetDeviceIdProc",
				"pGetDeviceDisplayNameProc",
				"pGetDeviceMakeProc",
				"pGetDeviceModelProc",
				"pGetDeviceSerialNumberProc",
				"pStartCaptureDeviceCapturingProc",
				"pGetCameraFrameProc",
				"pStopCaptureDeviceCapturingProc",
				"pIsCaptureDeviceCapturingProc",
				"pGetBiometricDeviceBiometricTypeProc",
				"pGetBiometricDeviceVendorIdProc",
				"pGetBiometricDeviceDeviceProductIdProc",
				"pIsBiometricDeviceSpoofDetectionSupportedProc",
				"pGetBiometricDeviceSpoofDetectionProc",
				"pSetBiometricDeviceSpoofDetectionProc",
				"pCancelBiometricDeviceProc",
				"pGetFScannerSupportedImpressionTypesProc",
				"pGetFScannerSupportedPositionsProc",
				"pCaptureFScannerProc",
				"pGetIrisScannerSupportedPositionsProc",
				"pCaptureIrisScannerProc",
				"pGetCaptureDeviceMediaType",
				"pGetCaptureDeviceFormats",
				"pGetCaptureDeviceCurrentFormat",
				"pSetCaptureDeviceCurrentFormat",
				"pGetMicrophoneSoundSample",
				"pStartBiometricDeviceSequence",
				"pEndBiometricDeviceSequence",
				"pIsConnectToDeviceSupported",
				"pGetConnectToDeviceParameters",
				"pConnectToDevice",
				"pDisconnectFromDevice",
				"pGetDeviceProperties",
				"pDevicePropertyChanged",
				"pIsCameraFocusSupported",
				"pIsCameraFocusRegionSupported",
				"pGetCameraFocusRegion",
				"pSetCameraFocusRegion",
				"pResetCameraFocus",
				"pFocusCamera",
				"pIsCameraStillCaptureSupported",
				"pGetCameraStillFormats",
				"pGetCameraCurrentStillFormat",
				"pSetCameraCurrentStillFormat",
				"pStartCameraCapturing",
				"pCaptureCameraStill"
					});
	}
}
