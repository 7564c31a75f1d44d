package com.pelnenor.jna;

import com.sun.jna.Pointer;
import com.sun.jna.PointerType;

/**
 * Handle of an object: the address of the small native block that the runtime keeps while the
 * object lives.
 */
public class HNObject extends PointerType {

	public HNObject() {
		super();
	}

	public HNObject(Pointer p) {
		super(p);
	}

}
