/*
 * Wraps the caller's byte array without copying it, so later writes to that array show through.
 */
package com.pelnenor.io;

import com.pelnenor.lang.NObject;

/**
 * Bytes in memory.
 */
public final class NMemoryStream extends NObject {

	private final byte[] buffer;

	public NMemoryStream(byte[] buffer) {
		super();
		if (buffer == null) {
			throw new NullPointerException("buffer");
		}
		this.buffer = buffer;
	}

	/**
	 * A fresh copy on each call; writes to it leave the stream's bytes unchanged.
	 */
	public byte[] toByteArray() {
		return buffer.clone();
	}

}
