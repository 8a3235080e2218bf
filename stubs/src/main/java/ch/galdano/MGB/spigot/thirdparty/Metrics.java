/*
 * Stand-in for the one-class bStats metrics client, whose server can't be reached here: it takes
 * the plugin, says so on the console, and sends nothing. The stand-in server jar provides it.
 */
package ch.galdano.MGB.spigot.thirdparty;

import org.bukkit.plugin.Plugin;

public class Metrics {
	public Metrics(Plugin plugin) {
		System.out.println("[bStats stand-in] metrics created for " + plugin.getDataFolder().getName() + ", nothing is sent");
	}
}
