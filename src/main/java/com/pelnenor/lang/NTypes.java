package com.pelnenor.lang;

import com.pelnenor.jna.HNString;
import com.sun.jna.Callback;
import com.sun.jna.CallbackReference;
import com.sun.jna.CallbackThreadInitializer;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Conversions between Java values and the shapes that cross native calls.
 */
public final class NTypes {

	/**
	 * Turns the object that owns a collection into the collection.
	 */
	public interface TargetTransform {
		Object transform(NObject target);
	}

	/**
	 * Native memory handed out by the runtime, kept reachable until it is freed.
	 */
	private static final Map<Pointer, Memory> BLOCKS = new HashMap<Pointer, Memory>();

	private NTypes() {
	}

	public static Pointer alloc(long size) {
		Memory memory = new Memory(Math.max(size, 1));
		memory.clear();
		synchronized (BLOCKS) {
			BLOCKS.put(memory, memory);
		}
		return memory;
	}

	public static void free(Pointer p) {
		if (p != null) {
			synchronized (BLOCKS) {
				BLOCKS.remove(p);
			}
		}
	}

	public static HNString toNativeString(String value) {
		if (value == null) {
			return null;
		}
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		Pointer p = alloc(bytes.length + 1);
		p.write(0, bytes, 0, bytes.length);
		p.setByte(bytes.length, (byte) 0);
		return new HNString(p);
	}

	public static void free(HNString value) {
		if (value != null) {
			free(value.getPointer());
		}
	}

	public static String toString(HNString value) {
		return value == null || value.getPointer() == null ? null : value.getPointer().getString(0, "UTF-8");
	}

	public static Pointer getPointerForCallback(Callback callback) {
		return callback == null ? null : CallbackReference.getFunctionPointer(callback);
	}

	/**
	 * Callbacks called from native threads attach them as daemon threads.
	 */
	public static void setCallbackThreadInitializer(Callback callback) {
		if (callback != null) {
			Native.setCallbackThreadInitializer(callback, new CallbackThreadInitializer(true, false));
		}
	}

	/**
	 * The flags of a set, OR-ed into one native value.
	 */
	public static <E extends Enum<E> & NEnum> int getValue(EnumSet<E> value) {
		int result = 0;
		for (E e : value) {
			result |= e.getValue();
		}
		return result;
	}

	/**
	 * Native durations and time stamps are in 100-nanosecond ticks; Java gets milliseconds.
	 */
	public static long toDuration(long value) {
		return value / 10000;
	}

	public static <E extends Enum<E> & NEnum> Map<Integer, E> getEnumMap(Class<E> cls) {
		Map<Integer, E> map = new HashMap<Integer, E>();
		for (E e : cls.getEnumConstants()) {
			map.put(e.getValue(), e);
		}
		return map;
	}

	public static <E> E getEnum(int value, Map<Integer, E> map) {
		E e = map.get(value);
		if (e == null) {
			throw new IllegalArgumentException("Unknown value " + value);
		}
		return e;
	}

	/**
	 * The constant of an NEnum class that has the given value.
	 */
	public static <E extends Enum<E>> E getEnum(Class<E> cls, int value) {
		for (E e : cls.getEnumConstants()) {
			if (((NEnum) e).getValue() == value) {
				return e;
			}
		}
		throw new IllegalArgumentException("Unknown " + cls.getSimpleName() + " value " + value);
	}

}
