package com.pelnenor.io;

import com.pelnenor.lang.NObject;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * A readable stream over bytes in memory.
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

	public byte[] toByteArray() {
		return buffer.clone();
	}

	public InputStream getInputStream() {
		return new ByteArrayInputStream(buffer);
	}

}
