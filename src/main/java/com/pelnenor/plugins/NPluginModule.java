package com.pelnenor.plugins;

import com.pelnenor.lang.NModule;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

/**
 * A module that holds a plug-in: its names and the entry a host plugs it through.
 */
public final class NPluginModule extends NModule {

	/**
	 * Plugging hands the plug-in the host's interface block and its directory and gets back the
	 * plug-in's interface table, which a host may also read before plugging.
	 */
	public interface Entry {
		Structure getInterface();

		Structure plug(Pointer pHost, String directory);

		void unplug();
	}

	private final String pluginName;
	private final Entry entry;

	public NPluginModule(String name, String pluginName, Entry entry) {
		super(name);
		if (entry == null) {
			throw new NullPointerException("entry");
		}
		this.pluginName = pluginName;
		this.entry = entry;
	}

	public String getPluginName() {
		return pluginName;
	}

	public Entry getEntry() {
		return entry;
	}

}
