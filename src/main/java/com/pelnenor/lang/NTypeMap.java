package com.pelnenor.lang;

import com.pelnenor.jna.ptr.HNObjectByReference;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps native types to the Java classes that wrap their handles.
 */
public final class NTypeMap {

	private static final Map<NType, NObject.FromHandle> BY_TYPE = new HashMap<NType, NObject.FromHandle>();
	private static final Map<Class<?>, NObject.FromHandle> BY_CLASS = new HashMap<Class<?>, NObject.FromHandle>();

	private NTypeMap() {
	}

	/**
	 * Asks typeOf for the native type, then maps it to cls. The dependencies are initialized so
	 * that their own types are mapped too.
	 */
	public static void add(NCore.NativeTypeOf typeOf, Class<?> cls, NObject.FromHandle fromHandle, Class<?>[] dependencies) {
		HNObjectByReference rhType = new HNObjectByReference();
		NResult.check(typeOf.typeOf(rhType));
		NType type = NObject.fromHandle(rhType.getValue(), true, false, NType.class);
		synchronized (BY_TYPE) {
			BY_TYPE.put(type, fromHandle);
			BY_CLASS.put(cls, fromHandle);
		}
		if (dependencies != null) {
			for (Class<?> dependency : dependencies) {
				initialize(dependency.getName());
			}
		}
	}

	private static void initialize(String className) {
		try {
			Class.forName(className, true, NTypeMap.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			// The type has no Java class here: its parent's wrapper stands in
		}
	}

	/**
	 * The wrapper factory of the type, else of its nearest parent that has one. A type's class is
	 * initialized first, so that its static block maps it.
	 */
	public static NObject.FromHandle getFromHandle(NType type) {
		for (NType t = type; t != null; t = t.getParent()) {
			if (t.getClassName() != null) {
				initialize(t.getClassName());
			}
			synchronized (BY_TYPE) {
				NObject.FromHandle fromHandle = BY_TYPE.get(t);
				if (fromHandle != null) {
					return fromHandle;
				}
			}
		}
		return null;
	}

	public static NObject.FromHandle getFromHandle(Class<?> cls) {
		initialize(cls.getName());
		synchronized (BY_TYPE) {
			return BY_CLASS.get(cls);
		}
	}

}
