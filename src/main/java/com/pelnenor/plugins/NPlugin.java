package com.pelnenor.plugins;

import com.pelnenor.lang.NObject;

/**
 * A plug-in known to a plug-in manager, held in its module.
 */
public final class NPlugin extends NObject {

	private final NPluginModule module;

	NPlugin(NPluginModule module) {
		super();
		this.module = module;
	}

	public NPluginModule getModule() {
		return module;
	}

	public String getName() {
		return module.getPluginName();
	}

	@Override
	public String toString() {
		return getName();
	}

}
