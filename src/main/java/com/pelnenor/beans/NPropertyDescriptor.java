/*
 * Describes an object's property as a public, extendable NParameterDescriptor; the constructor
 * passes every argument unchanged to the protected base constructor, which rejects a null name or
 * type.
 */
package com.pelnenor.beans;

import com.pelnenor.lang.NAttribute;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NValue;

import java.util.EnumSet;
import java.util.Map;

/**
 * Describes a property of an object.
 */
public class NPropertyDescriptor extends NParameterDescriptor {

	public NPropertyDescriptor(String name, NType type, EnumSet<NAttribute> attributes, NValue defaultValue, Map.Entry<String, Object>[] stdValues) {
		super(name, type, attributes, defaultValue, stdValues);
	}

}
