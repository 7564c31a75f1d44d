/*
 * Holds one parameter's description: the constructor rejects a null name or type, copies the
 * attributes and unwraps the default from its NValue, and getValueClass resolves the type's class
 * name to a Java class. NParameterBag matches names case-insensitively against getName, parses
 * strings by getValueClass, maps names through getStdValues and falls back to getDefaultValue.
 */
package com.pelnenor.beans;

import com.pelnenor.lang.NAttribute;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NValue;

import java.util.EnumSet;
import java.util.Map;

/**
 * Describes a named parameter: its type, attributes, default and standard values.
 */
public class NParameterDescriptor extends NObject {

	private final String name;
	private final NType type;
	private final EnumSet<NAttribute> attributes;
	private final Object defaultValue;
	private final Map.Entry<String, Object>[] stdValues;

	protected NParameterDescriptor(String name, NType type, EnumSet<NAttribute> attributes, NValue defaultValue, Map.Entry<String, Object>[] stdValues) {
		super();
		if (name == null) {
			throw new NullPointerException("name");
		}
		if (type == null) {
			throw new NullPointerException("type");
		}
		this.name = name;
		this.type = type;
		// A null set becomes empty; otherwise a copy is kept, so later changes to the caller's set
		// do not reach the descriptor, and getAttributes copies again on the way out.
		this.attributes = attributes == null ? EnumSet.noneOf(NAttribute.class) : EnumSet.copyOf(attributes);
		// Kept as the plain Java value from NValue.getValue, so NParameterBag.get returns no
		// NValue wrapper; a null default stays null.
		this.defaultValue = defaultValue == null ? null : defaultValue.getValue();
		this.stdValues = stdValues;
	}

	public String getName() {
		return name;
	}

	public EnumSet<NAttribute> getAttributes() {
		return EnumSet.copyOf(attributes);
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	public Map.Entry<String, Object>[] getStdValues() {
		return stdValues;
	}

	/**
	 * The Java class of the parameter's values.
	 */
	public Class<?> getValueClass() {
		try {
			// Loads the class without initializing it (false), through this class's loader; a
			// missing class becomes IllegalStateException.
			return Class.forName(type.getClassName(), false, NParameterDescriptor.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

}
