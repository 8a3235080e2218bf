/*
 * Handles the /mgb command: onCommand dispatches on the first argument to a ban lookup, a usage
 * box or a plugin reload. Every malformed or unknown input falls back to sendInfo. lookup turns a
 * player name into a UUID with UUIDConverter, loads that player's DbPlayer record and prints its
 * bans. Most messages are built two ways: as chat components when the server version string
 * contains "1.12", and as legacy color-coded strings otherwise.
 */
package ch.galdano.MGB.spigot.command;

import ch.galdano.MGB.shared.Shared;
import ch.galdano.MGB.shared.db.object.DbBan;
import ch.galdano.MGB.shared.db.object.DbPlayer;
import ch.galdano.MGB.shared.thirdparty.UUIDConverter;

import java.util.ArrayList;
import java.util.UUID;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.ComponentBuilder;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class MGBCommand implements CommandExecutor {
	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		// A bare "/mgb" has no subcommand to dispatch, so it shows the usage box.
		if (args.length < 1) return sendInfo(sender);
		
		// Subcommands match case-sensitively, so "/mgb Lookup" is unknown and reaches the usage
		// fallback at the end.
		switch (args[0]) {
			case "lookup":
				// The argument count is checked before the permission, so "/mgb lookup" with no
				// name shows usage even to a sender lacking mgb.lookup.
				if (args.length < 2) return sendInfo(sender);
				if (sender.hasPermission("mgb.lookup")) {
					// Without a mode argument, the lookup uses the shared Shared.isOnline flag as
					// its default mode.
					if (args.length < 3) return lookup(sender, args, Shared.isOnline);
					
					// Only the exact lowercase words are accepted; "/mgb lookup Steve Online"
					// matches neither case and ends at the usage box below.
					switch (args[2]) {
						case "online":
							return lookup(sender, args, true);
							
						case "offline":
							return lookup(sender, args, false);
					}
					
					return sendInfo(sender);
				} else {
					// A version string containing "1.12" selects the component API; any other
					// version gets a plain string with an embedded color code.
					if (ch.galdano.MGB.spigot.Shared.version.contains("1.12")) {
		    			sender.spigot().sendMessage(
		    					new ComponentBuilder("You don't have the permission to do that !")
		    					.color(ChatColor.RED).create());
		    		} else {
		    			sender.sendMessage(ChatColor.RED + "You don't have the permission to do that !");
		    		}
					return false;
				}
			
			case "info":
				return sendInfo(sender);
			
			case "reload":
				if (sender.hasPermission("mgb.reload")) {
					// The reload runs the plugin's own shutdown method and then its startup method
					// on the same instance, in that order.
					ch.galdano.MGB.spigot.Shared.instance.onDisable();
					ch.galdano.MGB.spigot.Shared.instance.onEnable();
					
					// This confirmation is sent as a legacy string on every server version.
					sender.sendMessage(ChatColor.DARK_GREEN + "Minecraft Global Ban reloaded !");
					return true;
				} else {
					if (ch.galdano.MGB.spigot.Shared.version.contains("1.12")) {
		    			sender.spigot().sendMessage(
		    					new ComponentBuilder("You don't have the permission to do that !")
		    					.color(ChatColor.RED).create());
		    		} else {
		    			sender.sendMessage(ChatColor.RED + "You don't have the permission to do that !");
		    		}
					return false;
				}
		}
		
		return sendInfo(sender);
	}
	
	/**
	 * Always returns true, including for unknown users and players with no bans, so a lookup that
	 * gets this far is never reported to Bukkit as a failed command.
	 */
	private boolean lookup(CommandSender sender, String[] args, boolean online) {
		UUID uuid = null;
		
		// If the converter returns null, calling getUUID on it throws NullPointerException, and
		// the catch reports that case as an unknown user.
		try {
			uuid = UUIDConverter.getUUIDFromNameAsUUID(args[1], online).getUUID();
		} catch (NullPointerException exception) {
			if (ch.galdano.MGB.spigot.Shared.version.contains("1.12")) {
    			sender.spigot().sendMessage(
    					new ComponentBuilder("The user does not exist !")
    					.color(ChatColor.RED).create());
    		} else {
    			sender.sendMessage(ChatColor.RED + "The user does not exist !");
    		}
			return true;
		}
		
		// Covers a converter result whose UUID itself is null.
		if (uuid == null) {
			if (ch.galdano.MGB.spigot.Shared.version.contains("1.12")) {
    			sender.spigot().sendMessage(
    					new ComponentBuilder("The user does not exist !")
    					.color(ChatColor.RED).create());
    		} else {
    			sender.sendMessage(ChatColor.RED + "The user does not exist !");
    		}
			return true;
		}
		
		// The same mode flag drives both the name resolution and the record load.
		DbPlayer p = DbPlayer.getFromUUID(uuid, online);
		ArrayList<DbBan> bans = p.getBans();
		
		if (ch.galdano.MGB.spigot.Shared.version.contains("1.12")) {
			// An empty ban list sends only the green notice, with no header or footer.
			if (bans.size() == 0) {
				sender.spigot().sendMessage(
    					new ComponentBuilder("The user hasn't been ban yet.")
    					.color(ChatColor.GREEN).create());
				return true;
			}
			
    		// Each color call styles the part appended just before it. So the header is dark
    		// green, the labels are dark purple, the name is light purple, the UUID is yellow, and
    		// "Yes" or "No" is green or red, matching the legacy branch.
    		ComponentBuilder cb = new ComponentBuilder("================= Minecraft Global Ban =================\n");
    		cb.color(ChatColor.DARK_GREEN);
    		cb.append("Username: ");
    		cb.color(ChatColor.DARK_PURPLE);
    		cb.append(p.getPlayerName() + "\n");
    		cb.color(ChatColor.LIGHT_PURPLE);
    	    cb.append("UUID: ");
    	    cb.color(ChatColor.DARK_PURPLE);
    	    cb.append(p.getPlayerUUID() + "\n");
    	    cb.color(ChatColor.YELLOW);
    	    cb.append("Online mode: ");
    	    cb.color(ChatColor.DARK_PURPLE);
    	    
    	    if (online) {
    	    	cb.append("Yes\n");
    	    	cb.color(ChatColor.GREEN);
    	    } else {
    	    	cb.append("No\n");
    	    	cb.color(ChatColor.RED);
    	    }
    	    
    	    // Each ban is appended as one more part, formatted with the time zone from the plugin
    	    // config.
    	    for (DbBan dbBan : bans)
    	    	cb.append(dbBan.newFormat(ch.galdano.MGB.spigot.Shared.config.timeZone));
    	    cb.append("=====================================================");
    	    cb.color(ChatColor.DARK_GREEN);
    	    
    	    sender.spigot().sendMessage(cb.create());
    	    return true;
    	} else {
			// The legacy branch sends the header block as one message, then each ban in its own
			// message, then the footer.
			if (bans.size() == 0) {
	    		sender.sendMessage(ChatColor.GREEN + "The user hasn't been ban yet.");
				return true;
			}
			
			String msg = ChatColor.DARK_GREEN + "================= Minecraft Global Ban =================\n";
			msg += ChatColor.DARK_PURPLE + "Username: " + ChatColor.LIGHT_PURPLE    + p.getPlayerName() + "\n";
			msg += ChatColor.DARK_PURPLE + "UUID: "     + ChatColor.YELLOW + p.getPlayerUUID() + "\n";
			// For example, with online set to true, this line reads "Online mode: " followed by a
			// green "Yes".
			msg += ChatColor.DARK_PURPLE + "Online mode: " + (online ? ChatColor.GREEN + "Yes" : ChatColor.RED + "No") + "\n";
			sender.sendMessage(msg);

    	    for (DbBan dbBan : bans)
    	    	sender.sendMessage(dbBan.oldFormat(ch.galdano.MGB.spigot.Shared.config.timeZone));
    	    sender.sendMessage(ChatColor.DARK_GREEN + "=====================================================");
    	    return true;
    	}
	}
	
	/**
	 * Prints usage only to senders holding mgb.info. Without it, nothing is sent and false is
	 * returned, and onCommand passes that return value straight back to Bukkit.
	 */
	private boolean sendInfo(CommandSender sender) {
		if (sender.hasPermission("mgb.info")) {
    		if (ch.galdano.MGB.spigot.Shared.version.contains("1.12")) {
    			sender.spigot().sendMessage(new ComponentBuilder("Usage :")
    					.color(ChatColor.GOLD).create());
    			sender.spigot().sendMessage(new ComponentBuilder("/mgb info ")
    					.color(ChatColor.GOLD).append("Show this info box")
    					.color(ChatColor.DARK_GREEN).create());
    			sender.spigot().sendMessage(new ComponentBuilder("/mgb lookup <player> [online ❘ offline] ")
    					.color(ChatColor.GOLD).append("Show the ban of the player from other servers")
    					.color(ChatColor.DARK_GREEN).create());
    			sender.spigot().sendMessage(new ComponentBuilder("/mgb reload ")
    					.color(ChatColor.GOLD).append("Reload the configs")
    					.color(ChatColor.DARK_GREEN).create());
    		} else {
    			sender.sendMessage(ChatColor.GOLD + "Usage :");
    			sender.sendMessage(ChatColor.GOLD + "/mgb info " + ChatColor.DARK_GREEN + "Show this info box");
    			sender.sendMessage(ChatColor.GOLD + "/mgb lookup <player> [online ❘ offline] " + ChatColor.DARK_GREEN + "Show the ban of the player from other servers");
    			sender.sendMessage(ChatColor.GOLD + "/mgb reload " + ChatColor.DARK_GREEN + "Reload the config");
    		}
			return true;
    	} else return false;
	}
}
