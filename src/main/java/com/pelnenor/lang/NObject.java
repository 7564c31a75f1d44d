package com.pelnenor.lang;

import com.pelnenor.jna.HNObject;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of every object that crosses native calls. One process-wide registry maps each handle to
 * its object, its type, the runtime's record behind it and its reference count; at count zero
 * the entry goes. A wrapper that owns references releases one on each dispose.
 */
public class NObject {

	/**
	 * Builds the Java wrapper of a handle whose type maps to a class.
	 */
	public interface FromHandle {
		NObject fromHandle(HNObject hObject);
	}

	private static final class Entry {
		final Memory block;
		NObject object;
		NType type;
		Object target;
		Runnable release;
		int refs = 1;

		Entry(Memory block) {
			this.block = block;
		}
	}

	private static final Map<Pointer, Entry> REGISTRY = new HashMap<Pointer, Entry>();

	private final HNObject handle;
	private int ownedRefs;
	private final Map<String, Object> properties = new HashMap<String, Object>();

	/**
	 * Wraps an existing handle. The wrapper becomes the handle's registered object when it has
	 * none yet.
	 */
	protected NObject(HNObject handle, boolean hasOwnership) {
		if (handle == null) {
			throw new NullPointerException("handle");
		}
		this.handle = handle;
		this.ownedRefs = hasOwnership ? 1 : 0;
		synchronized (REGISTRY) {
			Entry entry = REGISTRY.get(handle.getPointer());
			if (entry != null && entry.object == null) {
				entry.object = this;
			}
		}
	}

	/**
	 * Creates a pure-Java object: it gets its own handle, registers itself and owns one reference.
	 */
	protected NObject() {
		this.handle = createHandle(null, null, null);
		this.ownedRefs = 1;
		synchronized (REGISTRY) {
			REGISTRY.get(handle.getPointer()).object = this;
		}
	}

	/**
	 * Allocates a handle for a runtime object: the target is the runtime's record, the type tells
	 * which wrapper fromHandle builds and release runs when the last reference goes. The caller
	 * owns the one reference.
	 */
	public static HNObject createHandle(Object target, NType type, Runnable release) {
		Memory block = new Memory(Native.POINTER_SIZE);
		block.clear();
		Entry entry = new Entry(block);
		entry.target = target;
		entry.type = type;
		entry.release = release;
		synchronized (REGISTRY) {
			REGISTRY.put(block, entry);
		}
		return new HNObject(block);
	}

	private static Entry entryOf(HNObject handle) {
		Entry entry = REGISTRY.get(handle.getPointer());
		if (entry == null) {
			throw new IllegalArgumentException("Invalid handle " + handle.getPointer());
		}
		return entry;
	}

	/**
	 * The runtime's record behind a handle.
	 */
	public static Object getTarget(HNObject handle) {
		synchronized (REGISTRY) {
			return entryOf(handle).target;
		}
	}

	public static boolean isAlive(HNObject handle) {
		synchronized (REGISTRY) {
			return handle != null && REGISTRY.containsKey(handle.getPointer());
		}
	}

	public static void ref(HNObject handle) {
		if (handle == null) {
			return;
		}
		synchronized (REGISTRY) {
			entryOf(handle).refs++;
		}
	}

	public static void unref(HNObject handle) {
		if (handle == null) {
			return;
		}
		Runnable release = null;
		synchronized (REGISTRY) {
			Entry entry = entryOf(handle);
			if (--entry.refs == 0) {
				REGISTRY.remove(handle.getPointer());
				release = entry.release;
			}
		}
		if (release != null) {
			release.run();
		}
	}

	public static int getRefCount(HNObject handle) {
		synchronized (REGISTRY) {
			Entry entry = REGISTRY.get(handle.getPointer());
			return entry == null ? 0 : entry.refs;
		}
	}

	/**
	 * Releases every handle of a native handle array, then the array itself.
	 */
	public static void unrefArray(Pointer arhValues, int count) {
		if (arhValues == null) {
			return;
		}
		for (int i = 0; i < count; i++) {
			Pointer p = arhValues.getPointer((long) i * Native.POINTER_SIZE);
			if (p != null) {
				unref(new HNObject(p));
			}
		}
		NTypes.free(arhValues);
	}

	public static void disposeArray(NObject[] objects) {
		if (objects == null) {
			return;
		}
		for (NObject object : objects) {
			if (object != null) {
				object.dispose();
			}
		}
	}

	public static HNObject toHandle(NObject object) {
		return object == null ? null : object.getHandle();
	}

	public static <T extends NObject> T fromHandle(HNObject handle, Class<T> cls) {
		return fromHandle(handle, true, true, cls);
	}

	/**
	 * Returns the handle's registered object, or builds its wrapper through NTypeMap: from the
	 * handle's own type when typed is true, else from cls. With ownsHandle the caller's reference
	 * moves to the returned object, which releases it on dispose.
	 */
	public static <T extends NObject> T fromHandle(HNObject handle, boolean ownsHandle, boolean typed, Class<T> cls) {
		if (handle == null) {
			return null;
		}
		NObject object;
		NType type;
		synchronized (REGISTRY) {
			Entry entry = entryOf(handle);
			object = entry.object;
			type = entry.type;
		}
		if (object == null) {
			FromHandle factory = typed && type != null ? NTypeMap.getFromHandle(type) : null;
			if (factory == null) {
				factory = NTypeMap.getFromHandle(cls);
			}
			if (factory == null) {
				throw new IllegalArgumentException("No wrapper for " + (type == null ? cls.getName() : type.getName()));
			}
			factory.fromHandle(handle);
			synchronized (REGISTRY) {
				object = entryOf(handle).object;
			}
		}
		T value = cls.cast(object);
		if (ownsHandle) {
			synchronized (REGISTRY) {
				((NObject) value).ownedRefs++;
			}
		}
		return value;
	}

	public HNObject getHandle() {
		return handle;
	}

	public void setProperty(String name, Object value) {
		synchronized (properties) {
			properties.put(name, value);
		}
	}

	public Object getProperty(String name) {
		synchronized (properties) {
			return properties.get(name);
		}
	}

	/**
	 * Releases one reference that this wrapper owns.
	 */
	public void dispose() {
		synchronized (REGISTRY) {
			if (ownedRefs == 0) {
				return;
			}
			ownedRefs--;
		}
		unref(handle);
	}

}
