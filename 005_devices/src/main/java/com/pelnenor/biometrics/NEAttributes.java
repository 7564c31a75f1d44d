package com.pelnenor.biometrics;

import com.pelnenor.lang.NObject;

/**
 * One eye asked of a capture: its position.
 */
public final class NEAttributes extends NObject {

	private final NEPosition position;

	public NEAttributes(NEPosition position) {
		super();
		this.position = position;
	}

	public NEPosition getPosition() {
		return position;
	}

}
