/*
 * Static state for the Bukkit side, filled in by MGB.onEnable and read elsewhere.
 * banPluginHandlers lists the supported ban plugins in priority order. Each entry pairs a plugin
 * name with the listener to register when that plugin is installed.
 */
package ch.galdano.MGB.spigot;

import ch.galdano.MGB.spigot.handler.AdvancedBanHandler;
import ch.galdano.MGB.spigot.handler.EssentialsHandler;

import java.util.ArrayList;

import org.bukkit.event.Listener;

public class Shared
{

    public static Configuration config;
    public static Localization loc;
    public static MGB instance;
    public static String version;

    public static class Handler
	{
		public Listener listener;
		public String name;
		public Handler(String name, Listener listener)
		{
			this.listener = listener;
			this.name = name;
		}
	}

    public static ArrayList<Handler> banPluginHandlers = new ArrayList<Handler>(){{
        add(new Handler("AdvancedBan", new AdvancedBanHandler()));
        add(new Handler("Essentials", new EssentialsHandler()));
	}};

}
