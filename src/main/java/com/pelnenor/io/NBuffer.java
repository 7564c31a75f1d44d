package com.pelnenor.io;

import com.pelnenor.lang.NObject;

import java.nio.ByteBuffer;

/**
 * A block of bytes. A buffer made from an array shares the array; it does not copy it.
 */
public final class NBuffer extends NObject {

	private final byte[] array;
	private final int offset;
	private final int size;

	public NBuffer(byte[] array) {
		this(array, 0, array.length);
	}

	public NBuffer(byte[] array, int offset, int size) {
		super();
		if (array == null) {
			throw new NullPointerException("array");
		}
		if (offset < 0 || size < 0 || offset + size > array.length) {
			throw new IndexOutOfBoundsException("offset " + offset + ", size " + size + " of " + array.length);
		}
		this.array = array;
		this.offset = offset;
		this.size = size;
	}

	public static NBuffer fromArray(byte[] array) {
		return new NBuffer(array);
	}

	/**
	 * Shares the buffer's backing array when it has one, else copies its remaining bytes.
	 */
	public static NBuffer fromByteBuffer(ByteBuffer buffer) {
		if (buffer.hasArray()) {
			return new NBuffer(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining());
		}
		byte[] bytes = new byte[buffer.remaining()];
		buffer.duplicate().get(bytes);
		return new NBuffer(bytes);
	}

	public byte[] getArray() {
		return array;
	}

	public int getOffset() {
		return offset;
	}

	public int getSize() {
		return size;
	}

	public ByteBuffer toByteBuffer() {
		return ByteBuffer.wrap(array, offset, size).slice();
	}

}
