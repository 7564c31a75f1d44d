package com.pelnenor.lang;

import com.pelnenor.jna.HNObject;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * A type of the object model: a name, the Java class that stands for it and its parent type.
 * One instance per name lives for the whole process.
 */
public final class NType extends NObject {

	private static final Map<String, NType> TYPES = new HashMap<String, NType>();

	private final String name;
	private final String className;
	private final NType parent;

	private NType(String name, String className, NType parent) {
		super();
		this.name = name;
		this.className = className;
		this.parent = parent;
	}

	/**
	 * The process-wide type of the given name, created on first use.
	 */
	public static NType get(String name, String className, NType parent) {
		synchronized (TYPES) {
			NType type = TYPES.get(name);
			if (type == null) {
				type = new NType(name, className, parent);
				TYPES.put(name, type);
			}
			return type;
		}
	}

	public static NType of(Class<?> cls) {
		return get(cls.getName(), cls.getName(), null);
	}

	/**
	 * Hands out a new reference to this type through rhValue, as the runtime's TypeOf functions do.
	 */
	public HNObject newReference() {
		NObject.ref(getHandle());
		return getHandle();
	}

	/**
	 * The type of a value class, owned by the caller, who disposes it.
	 */
	public static NType toNativeType(Class<?> cls, EnumSet<NAttribute> attributes, boolean isArray) {
		if (cls == null) {
			throw new NullPointerException("cls");
		}
		NType type = of(isArray ? java.lang.reflect.Array.newInstance(cls, 0).getClass() : cls);
		return NObject.fromHandle(type.newReference(), true, false, NType.class);
	}

	public String getName() {
		return name;
	}

	public NType getParent() {
		return parent;
	}

	public String getClassName() {
		return className;
	}

	@Override
	public String toString() {
		return name;
	}

}
