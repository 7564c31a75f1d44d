/*
 * Reserves one pointer-sized native slot, cleared to null, for a native call to fill with a string
 * handle; getValue wraps a non-null pointer in a new HNString on each call.
 */
package com.pelnenor.jna.ptr;

import com.pelnenor.jna.HNString;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.ByReference;

/**
 * A string handle passed by reference, as an out-parameter.
 */
public final class HNStringByReference extends ByReference {

	public HNStringByReference() {
		super(Native.POINTER_SIZE);
		setValue(null);
	}

	public void setValue(HNString value) {
		getPointer().setPointer(0, value == null ? null : value.getPointer());
	}

	public HNString getValue() {
		Pointer p = getPointer().getPointer(0);
		return p == null ? null : new HNString(p);
	}

}
