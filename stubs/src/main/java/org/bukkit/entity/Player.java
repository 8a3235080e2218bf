/* Stand-in for Bukkit's Player. */
package org.bukkit.entity;

import java.net.InetSocketAddress;

import org.bukkit.command.CommandSender;

/**
 * Only getAddress is added; Bukkit's Player declares many more methods.
 */
public interface Player extends CommandSender {
	InetSocketAddress getAddress();
}
