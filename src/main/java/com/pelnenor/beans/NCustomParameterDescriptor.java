/*
 * A final NParameterDescriptor with a public constructor for plug-ins; the name, type, attributes,
 * default and standard values go to the base constructor, which checks and stores them.
 */
package com.pelnenor.beans;

import com.pelnenor.lang.NAttribute;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NValue;
import com.pelnenor.util.NPropertyBag;

import java.util.EnumSet;
import java.util.Map;

/**
 * A parameter descriptor built by a plug-in.
 */
public final class NCustomParameterDescriptor extends NParameterDescriptor {

	/**
	 * A null name or type is rejected by the base constructor with NullPointerException, and a
	 * null attribute set becomes empty.
	 */
	public NCustomParameterDescriptor(String name, NType type, EnumSet<NAttribute> attributes, String displayName, NValue defaultValue,
			NValue minValue, NValue maxValue, Map.Entry<String, Object>[] stdValues, NPropertyBag properties) {
		super(name, type, attributes, defaultValue, stdValues);
	}

}
