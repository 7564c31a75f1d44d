package com.pelnenor.biometrics;

import com.pelnenor.lang.NObject;

/**
 * One eye asked of a capture.
 */
public final class NEAttributes extends NObject {

	public NEAttributes() {
		super();
	}

}
