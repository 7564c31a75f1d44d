package com.pelnenor.lang;

import java.util.EnumSet;

/**
 * A boxed value with its type.
 */
public final class NValue extends NObject {

	private final Object value;

	private NValue(Object value) {
		super();
		this.value = value;
	}

	/**
	 * The value of the given class, or null for a null value.
	 */
	public static <E> NValue fromClass(Class<E> cls, E value, EnumSet<NAttribute> attributes) {
		if (cls == null) {
			throw new NullPointerException("cls");
		}
		return value == null ? null : new NValue(cls.cast(value));
	}

	public Object getValue() {
		return value;
	}

}
