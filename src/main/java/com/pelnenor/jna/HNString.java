package com.pelnenor.jna;

import com.sun.jna.Pointer;
import com.sun.jna.PointerType;

/**
 * Handle of a native string: the address of its NUL-terminated UTF-8 text.
 */
public class HNString extends PointerType {

	public HNString() {
		super();
	}

	public HNString(Pointer p) {
		super(p);
	}

}
