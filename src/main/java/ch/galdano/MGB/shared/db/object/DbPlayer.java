/*
 * Holds a player's backend id, UUID, name and IP, with static per-mode caches so repeated lookups
 * by UUID skip another backend request.
 */
package ch.galdano.MGB.shared.db.object;

import ch.galdano.MGB.shared.Shared;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class DbPlayer {
	private int playerId;
	private UUID playerUUID;
	private String playerIp;
	private String playerName;
	private ArrayList<DbBan> bans = new ArrayList<DbBan>();
	/**
	 * Online and offline lookups are cached separately because the backend is queried with the
	 * mode as a parameter.
	 */
	private static HashMap<UUID, DbPlayer> playersOnline = new HashMap<UUID, DbPlayer>();
	private static HashMap<UUID, DbPlayer> playersOffline = new HashMap<UUID, DbPlayer>();
	
	public DbPlayer(int playerId, String playerName, UUID playerUUID, String playerIp) {
		this.playerId = playerId;
		this.playerName = playerName;
		this.playerUUID = playerUUID;
		this.playerIp = playerIp;
	}
	
	public int getPlayerId() {
		return playerId;
	}
	
	public UUID getPlayerUUID() {
		return playerUUID;
	}
	
	public String getPlayerIp() {
		return playerIp;
	}
	
	public String getPlayerName() {
		return playerName;
	}
	
	public void setPlayerIp(String ip) {
		playerIp = ip;
	}
	
	/**
	 * Only found players (id not 0) are cached, so an unknown UUID goes to Shared.db again on
	 * every call.
	 */
	public static DbPlayer getFromUUID(UUID uuid, boolean online) {
		DbPlayer p;
		if(online) {
			if(playersOnline.containsKey(uuid)) return playersOnline.get(uuid);
			p = Shared.db.getPlayer(uuid, online);
			if(p.playerId != 0) {
				playersOnline.put(uuid, p);
			}
		} else {
			if(playersOffline.containsKey(uuid)) return playersOffline.get(uuid);
			p = Shared.db.getPlayer(uuid, online);
			if(p.playerId != 0) {
				playersOffline.put(uuid, p);
			}
		}
		return p;
	}

	/**
	 * Always refetches from Shared.db and replaces the held list, so a failed request yields an
	 * empty list.
	 */
	public ArrayList<DbBan> getBans() {
		bans = Shared.db.getBan(this);
		return bans;
	}
	
	public void addBan(DbBan ban) {}
	
	public void save() {}
}
