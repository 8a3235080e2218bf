/* Stand-in for Bukkit's CommandSender, with Spigot's chat component sending. */
package org.bukkit.command;

import net.md_5.bungee.api.chat.BaseComponent;

public interface CommandSender {
	void sendMessage(String message);

	boolean hasPermission(String permission);

	Spigot spigot();

	interface Spigot {
		void sendMessage(BaseComponent... components);
	}
}
