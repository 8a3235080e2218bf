/* Stand-in for Bukkit's JavaPlugin: standin.MinecraftServer fills it in through init before onEnable. */
package org.bukkit.plugin.java;

import java.io.File;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
	private Server server;
	private File dataFolder;
	private Logger logger;
	private Map<String, PluginCommand> commands;

	public final void init(Server server, File dataFolder, Logger logger, Map<String, PluginCommand> commands) {
		this.server = server;
		this.dataFolder = dataFolder;
		this.logger = logger;
		this.commands = commands;
	}

	public void onEnable() {
	}

	public void onDisable() {
	}

	public Server getServer() {
		return server;
	}

	@Override
	public File getDataFolder() {
		return dataFolder;
	}

	public Logger getLogger() {
		return logger;
	}

	/**
	 * Looks the name up exactly, unlike Bukkit, which lowercases it and also tries the
	 * plugin-prefixed name.
	 */
	public PluginCommand getCommand(String name) {
		return commands.get(name);
	}
}
