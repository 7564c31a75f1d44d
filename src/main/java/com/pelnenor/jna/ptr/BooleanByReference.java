package com.pelnenor.jna.ptr;

import com.sun.jna.ptr.ByReference;

/**
 * A native boolean (a 32-bit int, nonzero for true) passed by reference.
 */
public final class BooleanByReference extends ByReference {

	public BooleanByReference() {
		this(false);
	}

	public BooleanByReference(boolean value) {
		super(4);
		setValue(value);
	}

	public void setValue(boolean value) {
		getPointer().setInt(0, value ? 1 : 0);
	}

	public boolean getValue() {
		return getPointer().getInt(0) != 0;
	}

}
