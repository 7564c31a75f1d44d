/*
 * Wraps a native iris scanner, adding to the biometric device base a query for the positions the
 * device supports. Loading the class binds its native functions and registers it with NTypeMap so
 * handles of this type can be wrapped; instances come only from that factory, since the
 * constructor is private.
 */
package com.pelnenor.devices;

import com.pelnenor.biometrics.NEPosition;
import com.pelnenor.images.NImage;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.NEnumArray;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.sun.jna.Native;

public final class NIrisScanner extends NBiometricDevice {
	
	static {
		Native.register(NIrisScanner.class, NDevices.NATIVE_LIBRARY);
		NTypeMap.add(new NCore.NativeTypeOf() {
			public int typeOf(HNObjectByReference rhType) {
				return NIrisScannerTypeOf(rhType);
			}
		}, NIrisScanner.class, new NObject.FromHandle() {
			public NObject fromHandle(HNObject hObject) {
				return new NIrisScanner(hObject, false);
			}
		}, new Class<?>[] {NImage.class});
	}
	
	private static native int NIrisScannerTypeOf(HNObjectByReference rhType);
	
	private static native int NIrisScannerGetSupportedPositions(HNObject handle, NEnumArray<NEPosition> positions, int positionsLength);
		
	public static NType nativeTypeOf() {
		HNObjectByReference rhType = new HNObjectByReference();
		NResult.check(NIrisScannerTypeOf(rhType));
		HNObject hType = rhType.getValue();
		try {
			NType value = NObject.fromHandle(hType, true, true, NType.class);
			hType = null;
			return value;
		} finally {
			unref(hType);
		}
	}
	
	private NIrisScanner(HNObject handle, boolean hasOwnership) {
		super(handle, hasOwnership);
	}
	
	public final NEPosition[] getSupportedPositions() {
		// First call queries the count, second call fills the array
		NEnumArray<NEPosition> naValues = new NEnumArray<NEPosition>(NEPosition.class, NResult.check(NIrisScannerGetSupportedPositions(getHandle(), null, 0)));
		try {
			// The count returned by the fill call limits how many entries are converted; for
			// example a first result of 2 sizes the array to 2, and a second result of 2 returns
			// both. The native array is disposed even when conversion throws.
			return naValues.getObjectArray(NResult.check(NIrisScannerGetSupportedPositions(getHandle(), naValues, naValues.length())));
		} finally {
			naValues.dispose();
		}
	}	

}
