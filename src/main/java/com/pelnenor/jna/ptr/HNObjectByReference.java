/*
 * Reserves one pointer-sized native slot, cleared to null, for a native call to fill with an
 * object handle; getValue wraps a non-null pointer in a new HNObject on each call.
 */
package com.pelnenor.jna.ptr;

import com.pelnenor.jna.HNObject;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.ByReference;

/**
 * An object handle passed by reference, as an out-parameter.
 */
public final class HNObjectByReference extends ByReference {

	public HNObjectByReference() {
		super(Native.POINTER_SIZE);
		setValue(null);
	}

	public void setValue(HNObject value) {
		getPointer().setPointer(0, value == null ? null : value.getPointer());
	}

	public HNObject getValue() {
		Pointer p = getPointer().getPointer(0);
		return p == null ? null : new HNObject(p);
	}

}
