package com.pelnenor.jna;

import com.sun.jna.Pointer;
import com.sun.jna.PointerType;

/**
 * Handle of a native callback: the address of its function.
 */
public class HNCallback extends PointerType {

	public HNCallback() {
		super();
	}

	public HNCallback(Pointer p) {
		super(p);
	}

}
