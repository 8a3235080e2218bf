/*
 * Plugin entry point. It wires the shared static state, loads the config, sets up date formatting,
 * and validates the optional server key. It then hooks the first installed ban plugin, and
 * registers metrics and the /mgb command. Two classes named Shared are in play: plain Shared is
 * this package's, and the fully qualified one is cross-platform state.
 */
package ch.galdano.MGB.spigot;

import ch.galdano.MGB.shared.db.Http;
import ch.galdano.MGB.spigot.command.MGBCommand;
import ch.galdano.MGB.spigot.thirdparty.Metrics;

import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.java.JavaPlugin;

public class MGB extends JavaPlugin
{

	public static final String PREFIX = "[MGB] ";


	Metrics metrics;


	@Override
	public void onEnable()
	{
		Shared.instance = this;
		Shared.config = new Configuration(this);
		ch.galdano.MGB.shared.Shared.isOnline = this.getServer().getOnlineMode();
		ch.galdano.MGB.shared.Shared.db = new Http();
		Shared.version = Bukkit.getVersion();
		// Must be set before anything touches UUIDConverter, whose static cache file is built from
		// this folder.
		ch.galdano.MGB.shared.Shared.pluginFolder = this.getDataFolder();
		
		// Loading config
		try
		{
			Shared.config.init();
		}
		catch(Exception e)
		{
			this.getLogger().log(Level.SEVERE, "Your config YML is wrong !");
			e.printStackTrace();
			// Enabling stops here, so neither the command nor the listeners are registered. db
			// still exists, so onDisable can close it.
			return;
		}

		// Date format in the configured time zone
		ch.galdano.MGB.shared.Shared.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		ch.galdano.MGB.shared.Shared.dateFormat.setTimeZone(TimeZone.getTimeZone(Shared.config.timeZone));
		
		if(!Shared.config.serverKey.equals("")) {
			ch.galdano.MGB.shared.Shared.currentServer = ch.galdano.MGB.shared.Shared.db.getServer(UUID.fromString(Shared.config.serverKey));
			
			if(ch.galdano.MGB.shared.Shared.currentServer.getServerId() == 0)
				throw new RuntimeException("Server key invalid !");

			//Checks for compatible ban plugins
			boolean loaded = false;
			for(Shared.Handler h : Shared.banPluginHandlers)
			{
				if(this.getServer().getPluginManager().getPlugin(h.name) != null)
				{
					this.getServer().getPluginManager().registerEvents(h.listener, this);
					this.getLogger().info("Hooked up to " + h.name );
					loaded = true;
					// Only the first installed plugin in banPluginHandlers order gets hooked.
					break;
				}
			}
			if(!loaded)
				this.getServer().getConsoleSender().sendMessage(ChatColor.RED + "[MinecraftGlobalBan] No ban plugin found ! If you have one, be sure you run the latest version of Minecraft Global Ban. " +
					"If you're running the latest version of Minecraft Global Ban and still see this error, ask for adding support to the ban plugin you're using at : " +
					"\nhttps://portal.example/nbps.php");
		}
				
		// bStats metrics
		if(Shared.config.bStats)
			this.metrics = new Metrics(this);
		
		this.getCommand("mgb").setExecutor(new MGBCommand());
		
		this.getLogger().info("LOADED !");
	}
	
	@Override
	public void onDisable()
	{
		HandlerList.unregisterAll(this);
		ch.galdano.MGB.shared.Shared.db.close();
	}
}
