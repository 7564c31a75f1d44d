/*
 * Keeps named values in insertion order and finds keys without regard to case by scanning for a
 * matching existing key. A later add under another case therefore overwrites the value but keeps
 * the first spelling of the name.
 */
package com.pelnenor.util;

import com.pelnenor.lang.NObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named values, in the order they were added. Names are matched without regard to case.
 */
public class NPropertyBag extends NObject {

	private final Map<String, Object> values = new LinkedHashMap<String, Object>();

	public NPropertyBag() {
		super();
	}

	/**
	 * Parses "Name=Value;Name=Value" into a bag of string values.
	 */
	public static NPropertyBag parse(String value) {
		NPropertyBag bag = new NPropertyBag();
		if (value != null) {
			for (String pair : value.split(";")) {
				if (pair.trim().isEmpty()) {
					continue;
				}
				int i = pair.indexOf('=');
				// A pair with no '=' or with '=' first rejects the whole string, after the partly
				// filled bag is disposed. Example: "a=1;=2" throws on "=2". Only the first '='
				// splits, so "a=b=c" stores "b=c".
				if (i <= 0) {
					bag.dispose();
					throw new IllegalArgumentException("Invalid parameter \"" + pair + "\": Name=Value expected");
				}
				bag.add(pair.substring(0, i).trim(), pair.substring(i + 1).trim());
			}
		}
		return bag;
	}

	private String key(String name) {
		for (String key : values.keySet()) {
			if (key.equalsIgnoreCase(name)) {
				return key;
			}
		}
		return name;
	}

	public synchronized void add(String name, Object value) {
		if (name == null) {
			throw new NullPointerException("name");
		}
		values.put(key(name), value);
	}

	public synchronized Object get(String name) {
		return values.get(key(name));
	}

	public synchronized Map<String, Object> toMap() {
		return new LinkedHashMap<String, Object>(values);
	}

}
