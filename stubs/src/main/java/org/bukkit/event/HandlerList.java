/* Stand-in for Bukkit's HandlerList: the registered listeners with their plugins, which standin.MinecraftServer calls for each event. */
package org.bukkit.event;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;

public class HandlerList {
	/**
	 * One list for all events, unlike Bukkit, which keeps a HandlerList per event class.
	 */
	private static final List<Map.Entry<Listener, Plugin>> registered = new CopyOnWriteArrayList<Map.Entry<Listener, Plugin>>();

	public static void register(Listener listener, Plugin plugin) {
		registered.add(new SimpleEntry<Listener, Plugin>(listener, plugin));
	}

	public static List<Listener> getListeners() {
		List<Listener> listeners = new ArrayList<Listener>();
		for (Map.Entry<Listener, Plugin> entry : registered)
			listeners.add(entry.getKey());
		return listeners;
	}

	public static void unregisterAll() {
		registered.clear();
	}

	public static void unregisterAll(Plugin plugin) {
		registered.removeIf(entry -> entry.getValue() == plugin);
	}
}
