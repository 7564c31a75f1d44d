package com.pelnenor.biometrics;

import com.pelnenor.lang.NObject;

/**
 * One finger asked of a capture: its position and status.
 */
public final class NFAttributes extends NObject {

	private final NFPosition position;
	private volatile NBiometricStatus status = NBiometricStatus.NONE;

	public NFAttributes(NFPosition position) {
		super();
		this.position = position;
	}

	public NFPosition getPosition() {
		return position;
	}

	public NBiometricStatus getStatus() {
		return status;
	}

}
