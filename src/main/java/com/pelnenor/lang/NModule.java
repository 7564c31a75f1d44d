package com.pelnenor.lang;

/**
 * A loadable module: its name.
 */
public class NModule extends NObject {

	private final String name;

	protected NModule(String name) {
		super();
		this.name = name;
	}

	public String getName() {
		return name;
	}

}
