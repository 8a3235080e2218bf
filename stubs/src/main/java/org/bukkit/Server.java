/* Stand-in for Bukkit's Server: the members the plugin calls, served by standin.MinecraftServer. */
package org.bukkit;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
	String getVersion();

	BukkitScheduler getScheduler();

	boolean getOnlineMode();

	PluginManager getPluginManager();

	Player getPlayer(String name);

	ConsoleCommandSender getConsoleSender();
}
