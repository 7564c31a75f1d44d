package com.pelnenor.jna;

import com.pelnenor.lang.NEnum;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Pointer;
import com.sun.jna.PointerType;

import java.lang.reflect.Array;

/**
 * An array of enum values (32-bit ints) in native memory, passed to native functions as its
 * address.
 */
public final class NEnumArray<E extends Enum<E>> extends PointerType {

	private final Class<E> cls;
	private final int length;
	private final boolean ownsMemory;

	/**
	 * The empty array that JNA's type mapping instantiates.
	 */
	public NEnumArray() {
		super();
		this.cls = null;
		this.length = 0;
		this.ownsMemory = false;
	}

	/**
	 * A new array of the given length, freed on dispose.
	 */
	public NEnumArray(Class<E> cls, int length) {
		this(cls, length == 0 ? null : NTypes.alloc(4L * length), length, true);
	}

	public NEnumArray(Class<E> cls, Pointer pointer, int length) {
		this(cls, pointer, length, false);
	}

	public NEnumArray(Class<E> cls, Pointer pointer, int length, boolean ownsMemory) {
		super(pointer);
		if (cls == null) {
			throw new NullPointerException("cls");
		}
		if (length < 0) {
			throw new IllegalArgumentException("length < 0");
		}
		this.cls = cls;
		this.length = pointer == null ? 0 : length;
		this.ownsMemory = ownsMemory;
	}

	public int length() {
		return length;
	}

	public E[] getObjectArray() {
		return getObjectArray(length);
	}

	/**
	 * The first count values.
	 */
	@SuppressWarnings("unchecked")
	public E[] getObjectArray(int count) {
		if (count < 0 || count > length) {
			throw new IndexOutOfBoundsException("count " + count + " of " + length);
		}
		E[] result = (E[]) Array.newInstance(cls, count);
		for (int i = 0; i < count; i++) {
			result[i] = NTypes.getEnum(cls, getPointer().getInt(4L * i));
		}
		return result;
	}

	/**
	 * Writes as many values as fit and returns how many there are in all, so that a call with no
	 * room tells the size to allocate.
	 */
	public int setObjectArray(E[] values) {
		int count = values == null ? 0 : values.length;
		for (int i = 0; i < Math.min(count, length); i++) {
			getPointer().setInt(4L * i, ((NEnum) values[i]).getValue());
		}
		return count;
	}

	public void dispose() {
		if (ownsMemory) {
			NTypes.free(getPointer());
		}
	}

}
