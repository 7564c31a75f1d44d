package com.pelnenor.plugins;

import com.pelnenor.lang.NObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the plug-ins of one kind of host.
 */
public final class NPluginManager extends NObject {

	/**
	 * The plug-ins, in the order they were added.
	 */
	public final class PluginCollection {

		private final List<NPlugin> plugins = new ArrayList<NPlugin>();

		private PluginCollection() {
		}

		/**
		 * Adds the module's plug-in; a module whose plug-in name is taken is refused.
		 */
		public synchronized NPlugin add(NPluginModule module, String fileName) {
			if (module == null) {
				throw new NullPointerException("module");
			}
			if (get(module.getPluginName()) != null) {
				throw new IllegalArgumentException("Plug-in " + module.getPluginName() + " is already added");
			}
			NPlugin plugin = new NPlugin(module);
			plugins.add(plugin);
			return plugin;
		}

		/**
		 * The plug-in of this name, or null.
		 */
		public synchronized NPlugin get(String name) {
			for (NPlugin plugin : plugins) {
				if (plugin.getName().equalsIgnoreCase(name)) {
					return plugin;
				}
			}
			return null;
		}

		public synchronized List<NPlugin> toList() {
			return new ArrayList<NPlugin>(plugins);
		}

	}

	private final PluginCollection plugins = new PluginCollection();

	public NPluginManager() {
		super();
	}

	public PluginCollection getPlugins() {
		return plugins;
	}

}
