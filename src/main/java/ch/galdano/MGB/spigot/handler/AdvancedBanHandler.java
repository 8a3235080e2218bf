/*
 * Watches player and console commands for AdvancedBan-style ban commands (/ban, /ipban, /tempban,
 * /tempipban) and re-parses each one on an asynchronous task. Matching bans go to the inherited
 * prepareBan as the target name, an IP string (empty when the target is offline) and a reason. The
 * player path first requires mgb.sendban and the matching ab.* permission, while the console path
 * checks no sender permission. Targets holding the matching exempt permission are not forwarded.
 */
package ch.galdano.MGB.spigot.handler;

import ch.galdano.MGB.shared.db.NewBan;
import ch.galdano.MGB.spigot.Shared;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.server.ServerCommandEvent;

public class AdvancedBanHandler extends NewBan implements Listener {
	@EventHandler
	public void onPreCommand(PlayerCommandPreprocessEvent event) {
		// The handler returns at once without cancelling or changing the event. Parsing and every
		// prepareBan call happen on a scheduler thread.
		Bukkit.getScheduler().runTaskAsynchronously(Shared.instance, new Runnable() {
			public void run() {
				Player p = event.getPlayer();
				// Without mgb.sendban, the command is left entirely to the ban plugin and nothing
				// is forwarded.
				if (!p.hasPermission("mgb.sendban")) return;
				// Tokens split on single spaces, and args[0] keeps its slash and case, so "/BAN
				// Steve" matches no case.
				String[] args = event.getMessage().split(" ");
				
				switch (args[0]) {
					case "/ban":
						// Only the permanent-ban permission is checked here.
						if (!p.hasPermission("ab.ban.perma")) return;
						if (args.length < 2) return;
						String reason = "";
						
						// Skips any "-s" token and keeps a trailing space. For example, "/ban
						// Steve -s griefing spawn" gives the reason "griefing spawn ".
						for (int i = 2; i < args.length; ++i)
							if (!args[i].equalsIgnoreCase("-s"))
								reason += args[i] + " ";
	
						// getPlayer finds only online players. An offline target is forwarded with
						// an empty IP, while an online target is forwarded with its connection
						// address unless it is exempt.
						Player player = Shared.instance.getServer().getPlayer(args[1]);
						if (player == null)
							prepareBan(args[1], "", reason);
						else if (!player.hasPermission("ab.ban.exempt"))
							prepareBan(args[1], player.getAddress().getAddress().getHostAddress(), reason);
						break;
						
					case "/ipban":
						if (!p.hasPermission("ab.ipban.perma")) return;
						if (args.length < 2) return;
						reason = "";
						
						for (int i = 2; i < args.length; ++i)
							if (!args[i].equalsIgnoreCase("-s"))
								reason += args[i] + " ";
	
						try {
							// The target resolves as an address, not a player name
							InetAddress.getByName(args[1]);
							// An address target leaves the switch here without any call to
							// prepareBan.
							break;
						} catch (UnknownHostException exception) {
							// getByName also resolves host names, so a name that resolves is
							// skipped too. Otherwise only an online, non-exempt player is
							// forwarded; an offline name is dropped, unlike with /ban.
							player = Shared.instance.getServer().getPlayer(args[1]);
							
							if (player != null && !player.hasPermission("ab.ipban.exempt"))
								prepareBan(args[1], player.getAddress().getAddress().getHostAddress(), reason);
		            	}
						break;
						
					case "/tempban":
						if (!p.hasPermission("ab.ban.temp")) return;
						// Temporary bans need a duration in args[2]. That token is neither passed
						// on nor part of the reason, so "/tempban Steve 1d spam" gives the reason
						// "spam ".
						if (args.length < 3) return;
						reason = "";
						
						for (int i = 3; i < args.length; ++i)
							if (!args[i].equalsIgnoreCase("-s"))
								reason += args[i] + " ";
	
						player = Shared.instance.getServer().getPlayer(args[1]);
						if (player == null)
							prepareBan(args[1], "", reason);
						else if (!player.hasPermission("ab.tempban.exempt"))
								prepareBan(args[1], player.getAddress().getAddress().getHostAddress(), reason);
						break;
						
					case "/tempipban":
						if (!p.hasPermission("ab.ipban.temp")) return;
						if (args.length < 3) return;
						reason = "";
						
						for (int i = 3; i < args.length; ++i)
							if (!args[i].equalsIgnoreCase("-s"))
								reason += args[i] + " ";
	
						try {
							// The target resolves as an address, not a player name
							InetAddress.getByName(args[1]);
							break;
						} catch (UnknownHostException exception) {
							player = Shared.instance.getServer().getPlayer(args[1]);
							
							if (player != null && !player.hasPermission("ab.tempipban.exempt"))
								prepareBan(args[1], player.getAddress().getAddress().getHostAddress(), reason);
		            	}
						break;
				}
			}
		});
    }
	
	@EventHandler
    public void onServerCommand(ServerCommandEvent event) {
		Bukkit.getScheduler().runTaskAsynchronously(Shared.instance, new Runnable() {
			public void run() {
				// Console commands usually arrive without a slash. This regex ensures exactly one
				// leading slash, so "ban Steve" and "/ban Steve" both become "/ban Steve" and
				// match the same cases.
				String[] args = event.getCommand().replaceFirst("^/?", "/").split(" ");
				
				// The cases below mirror the player handler but skip every sender permission
				// check; target exemptions still apply.
				switch (args[0]) {
					case "/ban":
						if (args.length < 2) return;
						String reason = "";
						
						for (int i = 2; i < args.length; ++i)
							if (!args[i].equalsIgnoreCase("-s"))
								reason += args[i] + " ";
	
						Player player = Shared.instance.getServer().getPlayer(args[1]);
						if (player == null)
							prepareBan(args[1], "", reason);
						else if (!player.hasPermission("ab.ban.exempt"))
							prepareBan(args[1], player.getAddress().getAddress().getHostAddress(), reason);
						break;
						
					case "/ipban":
						if (args.length < 2) return;
						reason = "";
						
						for (int i = 2; i < args.length; ++i)
							if (!args[i].equalsIgnoreCase("-s"))
								reason += args[i] + " ";
	
						try {
							// The target resolves as an address, not a player name
							InetAddress.getByName(args[1]);
							break;
						} catch (UnknownHostException exception) {
							player = Shared.instance.getServer().getPlayer(args[1]);
							
							if (player != null && !player.hasPermission("ab.ipban.exempt"))
								prepareBan(args[1], player.getAddress().getAddress().getHostAddress(), reason);
		            	}
						break;
						
					case "/tempban":
						if (args.length < 3) return;
						reason = "";
						
						for (int i = 3; i < args.length; ++i)
							if (!args[i].equalsIgnoreCase("-s"))
								reason += args[i] + " ";
	
						player = Shared.instance.getServer().getPlayer(args[1]);
						if (player == null)
							prepareBan(args[1], "", reason);
						else if (!player.hasPermission("ab.tempban.exempt"))
								prepareBan(args[1], player.getAddress().getAddress().getHostAddress(), reason);
						break;
						
					case "/tempipban":
						if (args.length < 3) return;
						reason = "";
						
						for (int i = 3; i < args.length; ++i)
							if (!args[i].equalsIgnoreCase("-s"))
								reason += args[i] + " ";
	
						try {
							// The target resolves as an address, not a player name
							InetAddress.getByName(args[1]);
							break;
						} catch (UnknownHostException exception) {
							player = Shared.instance.getServer().getPlayer(args[1]);
							
							if (player != null && !player.hasPermission("ab.tempipban.exempt"))
								prepareBan(args[1], player.getAddress().getAddress().getHostAddress(), reason);
		            	}
						break;
				}
			}
		});
    }	
}
