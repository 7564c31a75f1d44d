package com.pelnenor.jna;

import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NTypes;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import java.lang.reflect.Array;

/**
 * An array of object handles in native memory. ownsArray frees the memory on dispose,
 * ownsElements releases the handles still held on dispose, and claimElements moves each element's
 * reference to the wrapper that getObjectArray builds for it.
 */
public final class NObjectArray<T extends NObject> {

	private final Class<T> cls;
	private Pointer pointer;
	private final int length;
	private boolean ownsArray;
	private boolean ownsElements;
	private final boolean claimElements;

	/**
	 * Takes over a native array and the references of its handles.
	 */
	public NObjectArray(Class<T> cls, Pointer pointer, int length) {
		this(cls, pointer, length, true, true, true);
	}

	public NObjectArray(Class<T> cls, Pointer pointer, int length, boolean ownsArray, boolean ownsElements, boolean claimElements) {
		if (cls == null) {
			throw new NullPointerException("cls");
		}
		if (length < 0) {
			throw new IllegalArgumentException("length < 0");
		}
		this.cls = cls;
		this.pointer = pointer;
		this.length = pointer == null ? 0 : length;
		this.ownsArray = ownsArray;
		this.ownsElements = ownsElements;
		this.claimElements = claimElements;
	}

	/**
	 * A new native array holding a reference to each object.
	 */
	public NObjectArray(Class<T> cls, T[] objects) {
		this(cls, NTypes.alloc((long) Native.POINTER_SIZE * (objects == null ? 0 : objects.length)), objects == null ? 0 : objects.length, true, true, true);
		setObjectArray(objects);
	}

	private HNObject get(int index) {
		Pointer p = pointer.getPointer((long) index * Native.POINTER_SIZE);
		return p == null ? null : new HNObject(p);
	}

	@SuppressWarnings("unchecked")
	public T[] getObjectArray() {
		T[] result = (T[]) Array.newInstance(cls, length);
		for (int i = 0; i < length; i++) {
			result[i] = NObject.fromHandle(get(i), claimElements, true, cls);
		}
		if (claimElements) {
			ownsElements = false;
		}
		return result;
	}

	/**
	 * Writes the objects' handles into the array; each written handle gets its own reference when
	 * the array owns its elements, otherwise the caller's reference goes with it.
	 */
	public void setObjectArray(T[] objects) {
		int count = objects == null ? 0 : Math.min(objects.length, length);
		for (int i = 0; i < count; i++) {
			HNObject handle = NObject.toHandle(objects[i]);
			if (ownsElements) {
				NObject.unref(get(i));
				NObject.ref(handle);
			}
			pointer.setPointer((long) i * Native.POINTER_SIZE, handle == null ? null : handle.getPointer());
		}
	}

	/**
	 * Hands the native array and its references to the caller.
	 */
	public void detach(PointerByReference rarhValues, IntByReference rCount) {
		rarhValues.setValue(pointer);
		rCount.setValue(length);
		ownsArray = false;
		ownsElements = false;
	}

	public void dispose() {
		if (pointer == null) {
			return;
		}
		if (ownsElements) {
			for (int i = 0; i < length; i++) {
				NObject.unref(get(i));
			}
		}
		if (ownsArray) {
			NTypes.free(pointer);
		}
		pointer = null;
	}

}
