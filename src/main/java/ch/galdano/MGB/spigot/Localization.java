/*
 * Holds user-facing messages in a YAML file whose name the caller chooses, under the plugin's data
 * folder. Yamler fills the lang map, and the two defaults apply until the file overrides them.
 */
package ch.galdano.MGB.spigot;

import java.io.File;
import java.util.HashMap;

import net.cubespace.Yamler.Config.YamlConfig;

import org.bukkit.plugin.Plugin;

/**
 * This configuration is used to display text to the users.
 */
public class Localization extends YamlConfig {
    public Localization() {}

    public Localization(final Plugin plugin, final String file) {
        CONFIG_HEADER = new String[] { "Language file" };
        CONFIG_FILE = new File(plugin.getDataFolder(), file);
    }

    public HashMap<String, String> lang = new HashMap<String, String>() {{
        put("muted", "You are muted !");
        put("banned", "You are banned from the server ! Reason : ");
    }};

}
