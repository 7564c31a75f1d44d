package com.pelnenor.media;

import com.pelnenor.lang.NObject;

/**
 * The format of a capture device's media.
 */
public abstract class NMediaFormat extends NObject {

	private int mediaSubtype;

	protected NMediaFormat() {
		super();
	}

	/**
	 * The sample layout as a four-character code, such as 0x3132564E ("NV21").
	 */
	public int getMediaSubtype() {
		return mediaSubtype;
	}

	public void setMediaSubtype(int value) {
		mediaSubtype = value;
	}

	/**
	 * A new format object (with its own handle) equal to this one.
	 */
	@Override
	public abstract NMediaFormat clone() throws CloneNotSupportedException;

}
