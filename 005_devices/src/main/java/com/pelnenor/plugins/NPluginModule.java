package com.pelnenor.plugins;

import com.pelnenor.lang.NModule;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

/**
 * A module that holds a plug-in: its names, versions and the entry a host plugs it through.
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
	private final String componentCategory;
	private final Entry entry;

	public NPluginModule(String name, int versionMajor, int versionMinor, int versionBuild, int versionRevision, String copyrightYears,
			String pluginName, String componentCategory, Entry entry) {
		super(name, versionMajor, versionMinor, versionBuild, versionRevision, copyrightYears);
		if (entry == null) {
			throw new NullPointerException("entry");
		}
		this.pluginName = pluginName;
		this.componentCategory = componentCategory;
		this.entry = entry;
	}

	public String getPluginName() {
		return pluginName;
	}

	public String getComponentCategory() {
		return componentCategory;
	}

	public Entry getEntry() {
		return entry;
	}

}
