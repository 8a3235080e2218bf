/*
 * Plugin settings loaded by Yamler from config.yml in the plugin's data folder. Yamler maps each
 * public field to a YAML key, using @Path where the key differs from the field name, and writes
 * the @Comment text above each key. Defaults here are used when a key is absent.
 */
package ch.galdano.MGB.spigot;

import java.io.File;

import net.cubespace.Yamler.Config.Comment;
import net.cubespace.Yamler.Config.Comments;
import net.cubespace.Yamler.Config.Path;
import net.cubespace.Yamler.Config.YamlConfig;

import org.bukkit.plugin.Plugin;

public class Configuration extends YamlConfig {
    public Configuration(Plugin plugin) {
        CONFIG_HEADER = new String[] { "Configuration" };
        CONFIG_FILE = new File(plugin.getDataFolder(), "config.yml");
    }

    /**
     * This is needed for loading the config.
     */
    public Configuration() {}

    /*
     * Configuration used to display text to the users
     */
    @Comment("Language file")
    public String language = "en.yml";

    @Comment("Enable or disable bStats (please keep it enabled)")
    public boolean bStats = true;

    @Comments({
            "Time zone",
            "Format :",
            "America/Dawson_Creek",
            "Europe/London",
            "Europe/Zurich",
            "etc.",
            "Full list on https://portal.example/timezones.php"
    })
    @Path("time-zone")
    public String timeZone = "America/Los_Angeles";

    @Comments({
            "",
            "###########################################################################################################",
            "# These params are only used if you have a key for your server (more info on https://portal.example/ ) #",
            "###########################################################################################################",
            "",
            "Server key you got on https://portal.example/getServerKey.php",
            "If you don't have one, DON'T PUT A RANDOM KEY OR THE PLUGIN WON'T WORK !"
    })
    @Path("server-key")
    public String serverKey = "";
}
