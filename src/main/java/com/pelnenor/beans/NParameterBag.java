package com.pelnenor.beans;

import com.pelnenor.lang.NValue;
import com.pelnenor.util.NPropertyBag;

import java.util.HashMap;
import java.util.Map;

/**
 * Values for a set of described parameters. A parameter that is not given has its default value.
 */
public final class NParameterBag implements AutoCloseable {

	private final NParameterDescriptor[] descriptors;
	private final Map<String, Object> values = new HashMap<String, Object>();

	public NParameterBag(NParameterDescriptor[] descriptors) {
		if (descriptors == null) {
			throw new NullPointerException("descriptors");
		}
		this.descriptors = descriptors;
	}

	private NParameterDescriptor find(String name) {
		for (NParameterDescriptor descriptor : descriptors) {
			if (descriptor.getName().equalsIgnoreCase(name)) {
				return descriptor;
			}
		}
		return null;
	}

	/**
	 * Takes the bag's values, converting strings to each parameter's type. A name that no
	 * parameter has is an error unless ignoreUnknown.
	 */
	public void apply(NPropertyBag bag, boolean ignoreUnknown) {
		for (Map.Entry<String, Object> entry : bag.toMap().entrySet()) {
			NParameterDescriptor descriptor = find(entry.getKey());
			if (descriptor == null) {
				if (!ignoreUnknown) {
					throw new IllegalArgumentException("Unknown parameter " + entry.getKey());
				}
				continue;
			}
			values.put(descriptor.getName(), convert(descriptor, entry.getValue()));
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object convert(NParameterDescriptor descriptor, Object value) {
		Class<?> cls = descriptor.getValueClass();
		if (!(value instanceof String) || cls == String.class) {
			return value;
		}
		String s = (String) value;
		// A standard value's name stands for its value.
		if (descriptor.getStdValues() != null) {
			for (Map.Entry<String, Object> std : descriptor.getStdValues()) {
				if (std.getKey().equalsIgnoreCase(s)) {
					return std.getValue() instanceof NValue ? ((NValue) std.getValue()).getValue() : std.getValue();
				}
			}
		}
		if (cls == Integer.class) {
			return Integer.decode(s);
		} else if (cls == Boolean.class) {
			return Boolean.parseBoolean(s);
		} else if (cls == Long.class) {
			return Long.decode(s);
		} else if (cls == Float.class) {
			return Float.parseFloat(s);
		} else if (cls == Double.class) {
			return Double.parseDouble(s);
		} else if (cls.isEnum()) {
			for (Object constant : cls.getEnumConstants()) {
				if (((Enum) constant).name().equalsIgnoreCase(s)) {
					return constant;
				}
			}
			throw new IllegalArgumentException("Invalid " + descriptor.getName() + " value " + s);
		}
		throw new IllegalArgumentException("Can not convert " + descriptor.getName() + " from a string");
	}

	/**
	 * The given value, else the parameter's default.
	 */
	public Object get(String name) {
		NParameterDescriptor descriptor = find(name);
		if (descriptor == null) {
			throw new IllegalArgumentException("Unknown parameter " + name);
		}
		Object value = values.get(descriptor.getName());
		return value != null ? value : descriptor.getDefaultValue();
	}

	/**
	 * Forgets the values; the descriptors stay with their owner.
	 */
	@Override
	public void close() {
		values.clear();
	}

}
