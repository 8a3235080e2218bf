/*
 * Represents one ban with its player, server, reason and date, and renders it as chat text either
 * as colored components or as one legacy color-coded string. Both renderers share a static offset
 * formatter and the global Shared.dateFormat, which must be set before rendering.
 */
package ch.galdano.MGB.shared.db.object;

import ch.galdano.MGB.shared.Shared;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

public class DbBan {
	int banId;
	private DbPlayer banPlayer;
	private DbServer banServer;
	private String banReason;
	private Date banDate;
	/**
	 * Pattern XXX yields only the UTC offset, e.g. "+02:00", or "Z" when the offset is zero; one
	 * instance is shared by all bans and retargeted to the requested zone on each render.
	 */
	private static SimpleDateFormat onlyDiff = new SimpleDateFormat("XXX");
	/**
	 * Lookup table consulted by createDbBan, keyed by ban id.
	 */
	private static HashMap<Integer, DbBan> bans = new HashMap<Integer, DbBan>();
	
	private DbBan(int banId, DbPlayer banPlayer, DbServer banServer, String banReason, Date banDate) {
		this.banId = banId;
		this.banPlayer = banPlayer;
		this.banServer = banServer;
		this.banReason = banReason;
		this.banDate = banDate;
	}
	
	/**
	 * Returns the instance already held under banId if there is one, ignoring the other arguments;
	 * otherwise builds a new ban.
	 */
	public static DbBan createDbBan(int banId, DbPlayer banPlayer, DbServer banServer, String banReason, Date banDate) {
		if(bans.containsKey(banId)) return bans.get(banId);
		return new DbBan(banId, banPlayer, banServer, banReason, banDate);
	}
	
	public DbPlayer getBanPlayer() {
		return banPlayer;
	}
	
	public DbServer getBanServer() {
		return banServer;
	}
	
	public String getBanReason() {
		return banReason;
	}
	
	public Date getBanDate() {
		return banDate;
	}
	
	public BaseComponent[] newFormat(String timeZone) {
		BaseComponent[] bc = new BaseComponent[4];
		// An unrecognized zone id falls back to GMT, giving "Z" and so a bare "GMT" suffix.
		onlyDiff.setTimeZone(TimeZone.getTimeZone(timeZone));
		String tzString = onlyDiff.format(banDate);
		// These steps rewrite the stored reason itself: a null reason becomes the placeholder for
		// good, and each render indents continuation lines by one more space.
		if(banReason == null) banReason = "(No reason provided)";
		banReason = banReason.replaceAll("\r", "");
		banReason = banReason.replaceAll("\n", "\n ");
		if(tzString.equals("Z")) tzString = "";
		String serverName = banServer.getServerName();
		String serverIp = banServer.getServerIp();
		// Example: a zone at +02:00 gives "... GMT+02:00", while UTC gives "... GMT".
		String date = Shared.dateFormat.format(banDate) + " GMT" + tzString;
		bc[0] = new TextComponent("-----------------------------------------------------\n");
		bc[0].setColor(ChatColor.GOLD);
		bc[1] = new TextComponent(serverName + " (" + serverIp + ")\n");
		bc[1].setColor(ChatColor.AQUA);
		bc[2] = new TextComponent("Reason : " + banReason + "\n");
		bc[2].setColor(ChatColor.RED);
		bc[3] = new TextComponent(date + "\n");
		bc[3].setColor(ChatColor.BLUE);
		return bc;
	}
	
	/**
	 * Produces the same four lines as newFormat, but as one string with legacy color codes.
	 */
	public String oldFormat(String timeZone) {
		onlyDiff.setTimeZone(TimeZone.getTimeZone(timeZone));
		String tzString = onlyDiff.format(banDate);
		if(banReason == null) banReason = "(No reason provided)";
		banReason = banReason.replaceAll("\r", "");
		banReason = banReason.replaceAll("\n", "\n ");
		if(tzString.equals("Z")) tzString = "";
		String serverName = banServer.getServerName();
		String serverIp = banServer.getServerIp();
		String date = Shared.dateFormat.format(banDate) + " GMT" + tzString;
		String out = ChatColor.GOLD + "-----------------------------------------------------\n";
		out += ChatColor.AQUA + serverName + " (" + serverIp + ")\n";
		out += ChatColor.RED + "Reason : " + banReason + "\n";
		out += ChatColor.BLUE + date + "\n";
		return out;
	}
}
