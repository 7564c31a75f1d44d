package com.pelnenor.jna;

import com.pelnenor.lang.NTypes;

/**
 * Holds a native copy of a Java string for the length of a native call.
 */
public final class NStringWrapper {

	private HNString handle;

	public NStringWrapper(String value) {
		handle = NTypes.toNativeString(value);
	}

	public HNString getHandle() {
		return handle;
	}

	public void dispose() {
		NTypes.free(handle);
		handle = null;
	}

}
